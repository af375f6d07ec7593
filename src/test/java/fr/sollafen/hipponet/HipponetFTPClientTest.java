/*
 * Tests the feed client against a fake FTP server holding a day folder named after today, and
 * tests main against that server and a GreenMail SMTP server. The client runs as a Runnable on its
 * own thread; each test waits for it and then checks the files written, the recorded callback
 * lines and the timestamp the client keeps. Files older than a cutoff or not matching the pattern
 * must be skipped, a missing day folder or a failing file must be reported, and only successful
 * downloads may move the timestamp past the cutoff. The last test checks the whole text of the
 * mail that main builds from tomorrow's meeting files.
 */
package fr.sollafen.hipponet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.sollafen.hippsystems.RecordingCallBack;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.mockftpserver.stub.command.RetrCommandHandler;

class HipponetFTPClientTest {

	/**
	 * The SMTP server listens on a free port and knows the account that main is expected to log in
	 * with.
	 */
	@RegisterExtension
	static GreenMailExtension mailServer = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("no-reply@mailer.example", "no-reply", "PASSWORD"));

	/**
	 * Eight digits, year then month then day, which names the day folder and prefixes each meeting
	 * file.
	 */
	static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

	/**
	 * Start of 2021 in UTC; files modified before it must be skipped.
	 */
	static final long CUTOFF = Instant.parse("2021-01-01T00:00:00Z").toEpochMilli();

	/**
	 * Now rounded down to a whole minute, then one hour back: 10:37:42 gives 09:37:00. The first
	 * test expects the client to report exactly this value.
	 */
	final long fresh = System.currentTimeMillis() / 60000 * 60000 - 3600000;

	FakeFtpServer feed = new FakeFtpServer();

	UnixFakeFileSystem files = new UnixFakeFileSystem();

	@TempDir
	File destination;

	@BeforeEach
	void startFeed() {
		add("/" + TODAY + "/" + TODAY + "_R1.json", "{}", fresh);
		add("/" + TODAY + "/" + TODAY + "_R2.json", "{}", fresh);
		// Matches the pattern but dates from 2020, before the cutoff, so it must not be
		// downloaded.
		add("/" + TODAY + "/" + TODAY + "_R0.json", "{}", Instant.parse("2020-01-01T12:00:00Z").toEpochMilli());
		add("/" + TODAY + "/notes.txt", "not a meeting", fresh);
		feed.setFileSystem(files);
		feed.addUserAccount(new UserAccount("USERNAME", "PASSWORD", "/"));
		feed.setServerControlPort(0);
		feed.start();
	}

	@AfterEach
	void stopFeed() {
		feed.stop();
	}

	void add(String path, String content, long time) {
		FileEntry file = new FileEntry(path, content);
		file.setLastModified(new Date(time));
		files.add(file);
	}

	/**
	 * Waits at most 20 seconds and returns the client whether or not the thread has finished.
	 */
	HipponetFTPClient run(HipponetFTPClient client) throws Exception {
		Thread thread = new Thread(client);
		thread.start();
		thread.join(20000);
		return client;
	}

	@Test
	void runDownloadsTodaysMatchingFilesNewerThanTheCutoff() throws Exception {
		RecordingCallBack callback = new RecordingCallBack();
		HipponetFTPClient client = run(new HipponetFTPClient("127.0.0.1", feed.getServerControlPort(), "USERNAME", "PASSWORD", destination.getPath(), TODAY + ".*\\.json", CUTOFF, callback));

		String[] downloaded = destination.list();
		Arrays.sort(downloaded);
		assertArrayEquals(new String[] { TODAY + "_R1.json", TODAY + "_R2.json" }, downloaded);
		// No start lines: each downloaded file reports 100 percent once, then the run reports
		// success once.
		assertEquals(List.of("progress 100.0", "progress 100.0", "success"), callback.events);
		assertEquals(fresh, client.getDonwloadedFileTimestamp());
	}

	@Test
	void runReportsAMissingDayFolderAndGoesOnAfterAFailedFile() throws Exception {
		RecordingCallBack callback = new RecordingCallBack();
		// Here the day folder is given apart from the pattern; 19990101 does not exist on the
		// server.
		HipponetFTPClient client = run(new HipponetFTPClient("127.0.0.1", feed.getServerControlPort(), "USERNAME", "PASSWORD", destination.getPath(), "19990101", ".*", CUTOFF, callback));
		assertEquals(1, callback.events.size());
		assertTrue(callback.events.get(0).contains("Day directory doesn't exist"), callback.events.get(0));
		// Nothing was downloaded, so the timestamp stays at the cutoff.
		assertEquals(CUTOFF, client.getDonwloadedFileTimestamp());

		String refused = "/" + TODAY + "/" + TODAY + "_R1.json";
		((FileEntry) files.getEntry(refused)).setPermissionsFromString("---------");
		callback = new RecordingCallBack();
		run(new HipponetFTPClient("127.0.0.1", feed.getServerControlPort(), "USERNAME", "PASSWORD", destination.getPath(), TODAY, TODAY + ".*\\.json", CUTOFF, callback));
		// Sorted so the check does not depend on which file is handled first.
		assertEquals(List.of("fail Can't retrieve file " + TODAY + "_R1.json stream", "progress 100.0", "success"), callback.events.stream().sorted().toList());
		assertArrayEquals(new String[] { TODAY + "_R2.json" }, destination.list());
		((FileEntry) files.getEntry(refused)).setPermissionsFromString("rw-rw-rw-");

		RetrCommandHandler failing = new RetrCommandHandler("{}");
		failing.setFinalReplyCode(451);
		feed.setCommandHandler("RETR", failing);
		callback = new RecordingCallBack();
		// Both files fail after the data is sent; the five lines include one fail per file and end
		// with success.
		client = run(new HipponetFTPClient("127.0.0.1", feed.getServerControlPort(), "USERNAME", "PASSWORD", destination.getPath(), TODAY, TODAY + ".*\\.json", CUTOFF, callback));
		assertEquals(5, callback.events.size());
		assertTrue(callback.events.containsAll(List.of("fail Downloading " + TODAY + "_R1.json Fail", "fail Downloading " + TODAY + "_R2.json Fail")), callback.events.toString());
		assertEquals("success", callback.events.get(4));
		// Failed downloads must not move the timestamp past the cutoff.
		assertEquals(CUTOFF, client.getDonwloadedFileTimestamp());
	}

	@Test
	void mainMailsTomorrowsMeetingsAndRaces(@TempDir Path localDir) throws Exception {
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		String folder = tomorrow.format(DateTimeFormatter.BASIC_ISO_DATE);
		for (String meeting : new String[] { "R1.json", "R2.json", "R3.json" }) {
			// The stub meetings carry a fixed date, replaced by tomorrow so main treats them as
			// tomorrow's.
			String json = Files.readString(Path.of("stubs/hipponet", meeting)).replace("2026-01-01", tomorrow.toString());
			add("/" + folder + "/" + folder + "_" + meeting, json, fresh);
		}
		// A local file that must not show up in the mail: STALE is absent from the expected body.
		Files.writeString(localDir.resolve("stale.json"), "{\"meeting\": {\"trackName\": \"STALE\"}}");
		System.setProperty("hipponet.ftp.host", "127.0.0.1");
		System.setProperty("hipponet.ftp.port", String.valueOf(feed.getServerControlPort()));
		System.setProperty("hipponet.localDir", localDir.toString());
		System.setProperty("hipponet.smtp.host", "127.0.0.1");
		System.setProperty("hipponet.smtp.port", String.valueOf(mailServer.getSmtp().getPort()));
		try {
			HipponetFTPClient.main(new String[0]);
			// Waits up to 20 seconds for exactly one mail.
			assertTrue(mailServer.waitForIncomingEmail(20000, 1));
		} finally {
			for (String key : new String[] { "ftp.host", "ftp.port", "localDir", "smtp.host", "smtp.port" }) {
				System.clearProperty("hipponet." + key);
			}
		}

		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("Les réunions de demain", mail.getSubject());
		// First one line per meeting with start time and track, in file order rather than by time,
		// then per meeting a heading and one line per race with its code, specialty, discipline,
		// distance and short name; R3 has no races.
		assertEquals("13:50:00\tVINCENNES\n11:15:00\tCHANTILLY\n16:00:00\tPAU\n\n\n"
				+ "R1 - VINCENNES " + tomorrow + "T13:50:00Z\n\tR1C1\tTROT_ATTELE\tATTELE\t2700\tPRIX DE LYON\n\tR1C2\tTROT_MONTE\tMONTE\t2175\tPRIX DE CAEN\n\n"
				+ "R2 - CHANTILLY " + tomorrow + "T11:15:00Z\n\tR2C1\tGALOP\tPLAT\t1600\tPRIX DU LOUVRE\n\n"
				+ "R3 - PAU " + tomorrow + "T16:00:00Z", mail.getContent().toString().replace("\r\n", "\n").strip());
	}

}
