/*
 * Tests the deck client against a fake FTP server that holds clips at the root, one folder down,
 * inside a folder that can't be entered and under names that match the pattern only in part. Each
 * test gets a fresh server on a free port and its own temporary destination folder. Callbacks are
 * recorded as text lines, and standard output is captured where the client prints. Together the
 * tests pin down which clips are listed, what a download writes and reports, and how each failure
 * reaches the callback.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.sollafen.hippsystems.RecordingCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.mockftpserver.stub.command.RetrCommandHandler;

class HyperDeckStudioFTPClientTest {

	/**
	 * 1000 characters, so each 100 characters is 10 percent of the clip.
	 */
	static final String CLIP = "0123456789".repeat(100);

	FakeFtpServer deck = new FakeFtpServer();

	@TempDir
	File destination;

	@BeforeEach
	void startDeck() {
		UnixFakeFileSystem disks = new UnixFakeFileSystem();
		disks.add(new FileEntry("/Clip0000.mov", "at the root"));
		disks.add(new FileEntry("/ssd1/Clip0001.mov", CLIP));
		disks.add(new FileEntry("/ssd1/notes.txt", "not a clip"));
		disks.add(new FileEntry("/ssd2/old_Clip0002.mov", "matches only in part"));
		disks.add(new FileEntry("/ssd2/Clip0003.mov", "three"));
		DirectoryEntry locked = new DirectoryEntry("/locked");
		// Without the execute bit the folder can't be entered, so its clip must not be listed.
		locked.setPermissionsFromString("rw-rw-rw-");
		disks.add(locked);
		disks.add(new FileEntry("/locked/Clip0004.mov", "can't be reached"));
		deck.setFileSystem(disks);
		deck.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
		// Port 0 lets the server take any free port; the tests read the real one back with
		// getServerControlPort.
		deck.setServerControlPort(0);
		deck.start();
	}

	@AfterEach
	void stopDeck() {
		deck.stop();
	}

	HyperDeckStudioFTPClient client(String localDestination) throws Exception {
		// The pattern must match the whole name: old_Clip0002.mov contains a match but is not
		// listed.
		return new HyperDeckStudioFTPClient("127.0.0.1", deck.getServerControlPort(), localDestination, "Clip.*\\.mov");
	}

	/**
	 * Builds the clip as a listing would describe it, with the size of CLIP whatever the name, so
	 * failure cases reuse it.
	 */
	HyperDeckFile clip(String path, String name) {
		HyperDeckFile file = new HyperDeckFile();
		file.setPath(path);
		file.setName(name);
		file.setSize(CLIP.length());
		return file;
	}

	interface Run {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a buffer and restores it in finally, so a throwing run still leaves the
	 * console in place.
	 */
	static String printed(Run run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	@Test
	void listFilesFindsWholeNameMatchesOneFolderDownInFoldersItCanEnter() throws Exception {
		List<HyperDeckFile> clips = client(destination.getPath()).listFiles();

		// Only two: the root clip is not one folder down, the locked folder can't be entered and
		// notes.txt and old_Clip0002.mov don't match.
		assertEquals(2, clips.size());
		assertEquals("Clip0001.mov", clips.get(0).getName());
		assertEquals("ssd1", clips.get(0).getPath());
		assertEquals(CLIP.length(), clips.get(0).getSize());
		assertEquals("127.0.0.1", clips.get(0).getHyperDeckAddress());
		assertEquals("Clip0003.mov", clips.get(1).getName());
		assertEquals("ssd2", clips.get(1).getPath());
	}

	@Test
	void downloadFileWritesTheClipAndReportsEveryHalfPercent() throws Exception {
		RecordingCallBack callback = new RecordingCallBack();
		// With 100 as the last argument the 1000-character clip is expected to give ten progress
		// steps of 10 percent, between start and success.
		String output = printed(() -> client(destination.getPath()).downloadFile(clip("ssd1", "Clip0001.mov"), callback, 100));

		assertEquals(CLIP, Files.readString(new File(destination, "Clip0001.mov").toPath()));
		assertEquals(12, callback.events.size());
		assertEquals("start", callback.events.get(0));
		assertEquals("progress 10.0", callback.events.get(1));
		assertEquals("progress 100.0", callback.events.get(10));
		assertEquals("success", callback.events.get(11));
		assertFalse(output.contains("Infinity"), output);

		// Here the destination is a file path, not a folder, and the clip must be written under
		// that name.
		File target = new File(destination, "copy.mov");
		client(target.getPath()).downloadFile(clip("ssd1", "Clip0001.mov"), new RecordingCallBack());
		assertEquals(CLIP, Files.readString(target.toPath()));
	}

	@Test
	void downloadFileFailsWithAReason() throws Exception {
		HyperDeckStudioFTPClient client = client(destination.getPath());
		// Each row holds a folder, a name and text the fail reason must contain: missing folder,
		// missing file, and a name that climbs out of the destination.
		String[][] cases = { { "nodisk", "Clip0001.mov", "Directory doesn't exist" }, { "ssd1", "Clip9999.mov", "Can't retrieve file Clip9999.mov" },
				{ "ssd1", "../Clip0001.mov", "resolves outside of" } };
		for (String[] c : cases) {
			RecordingCallBack callback = new RecordingCallBack();
			client.downloadFile(clip(c[0], c[1]), callback);
			assertEquals(2, callback.events.size(), c[2]);
			assertEquals("start", callback.events.get(0));
			assertTrue(callback.events.get(1).startsWith("fail ") && callback.events.get(1).contains(c[2]), callback.events.get(1));
		}
		// The "../" case must not have written anything next to the destination folder.
		assertFalse(new File(destination.getParentFile(), "Clip0001.mov").exists());
	}

	@Test
	void downloadFileFailsWhenTheServerReportsTheTransferFailed() throws Exception {
		// The handler sends the data but ends with reply 451, so the failure is known only after
		// the bytes arrived.
		RetrCommandHandler failing = new RetrCommandHandler(CLIP);
		failing.setFinalReplyCode(451);
		deck.setCommandHandler("RETR", failing);
		RecordingCallBack callback = new RecordingCallBack();

		client(destination.getPath()).downloadFile(clip("ssd1", "Clip0001.mov"), callback);

		assertEquals("fail Download failed for file Clip0001.mov", callback.events.get(callback.events.size() - 1));
		assertFalse(callback.events.contains("success"));
	}

	@Test
	void mainPrintsEachClipOfTheDeck() throws Exception {
		// main takes the deck's address and port from these properties; they are cleared in
		// finally so later tests don't see them.
		System.setProperty("hyperdeck.ip", "127.0.0.1");
		System.setProperty("hyperdeck.port", String.valueOf(deck.getServerControlPort()));
		try {
			String output = printed(() -> HyperDeckStudioFTPClient.main(new String[0]));
			// main prints every file of ssd1 and ssd2, unfiltered, but nothing from the root or
			// the locked folder.
			assertEquals("start\n->Clip0001.mov<-\n->notes.txt<-\n->old_Clip0002.mov<-\n->Clip0003.mov<-\ndone\n", output);
		} finally {
			System.clearProperty("hyperdeck.ip");
			System.clearProperty("hyperdeck.port");
		}
	}

}
