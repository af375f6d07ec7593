/*
 * Lists and downloads files from a HyperDeck recorder over FTP. Each public call opens its own
 * passive, binary connection with four-second timeouts and closes it in a finally block. listFiles
 * scans each top-level directory and returns a HyperDeckFile for every name the regex fully
 * matches, with that directory stored as its path. downloadFile later uses that path and name to
 * change into the directory and stream the file to the local destination. Progress and outcome go
 * to an HSCallBack, which receives onStart before anything else.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.MathUtils;
import fr.fenvavio.common.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class HyperDeckStudioFTPClient {


	String _ip = "192.168.10.10";
	int _port = 21;
	/**
	 * Private and assigned nowhere else, so every connection logs in with these anonymous
	 * credentials.
	 */
	private String _user = "anonymous";
	private String _pass = "anonymous";
	/**
	 * Either a directory, into which files keep their remote names, or a single file path that
	 * each download overwrites.
	 */
	private String _localDestination = "";
	/**
	 * Matched with Matcher.matches, so the expression must cover the whole file name, not just
	 * part of it.
	 */
	String _filesToDownloadRegex = "";

	private long donwloadedFileTimestamp = 0;

	public HyperDeckStudioFTPClient(String ip, int port, String localDestination, String filesToDownloadRegex) throws SocketException, UnknownHostException {
		_ip = ip;
		_port = port;
		_localDestination = localDestination;
		_filesToDownloadRegex = filesToDownloadRegex;

	}

	public static void main(String[] args) throws IOException {
		System.out.println("start");

		// Host and port come from the hyperdeck.ip and hyperdeck.port system properties when they
		// are set; the pattern .* accepts every file.
		HyperDeckStudioFTPClient hdfc = new HyperDeckStudioFTPClient(System.getProperty("hyperdeck.ip", "192.168.10.11"), Integer.getInteger("hyperdeck.port", 21), "./", ".*");
		for (HyperDeckFile f : hdfc.listFiles()) {
			System.out.println("->" + f.getName() + "<-");
		}

		System.out.println("done");

	}

	public List<HyperDeckFile> listFiles() throws IOException {
		List<HyperDeckFile> retour = new ArrayList<>();
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.setConnectTimeout(4000);
			ftpClient.setDataTimeout(Duration.ofSeconds(4));
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.connect(_ip, _port);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.setSoTimeout(4000);

			ftpClient.login(_user, _pass);
			ftpClient.enterLocalPassiveMode();

			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			Pattern p = Pattern.compile(_filesToDownloadRegex);

			// Only directories directly under the login directory are scanned; files at that level
			// and deeper folders are not listed.
			for (FTPFile d : ftpClient.listDirectories()) {
				// A directory that cannot be entered is logged and skipped rather than aborting
				// the listing.
				if (ftpClient.changeWorkingDirectory(d.getName()) == false) {
					System.err.println("Can't change to dir " + d.getName());
				} else {
					FTPFile[] list = ftpClient.listFiles();
					for (FTPFile f : list) {
						Matcher m = p.matcher(f.getName());
						if (m.matches()) {
							HyperDeckFile hdf = new HyperDeckFile();
							hdf.setHyperDeckAddress(_ip);
							hdf.setName(f.getName());
							hdf.setSize(f.getSize());
							hdf.setPath(d.getName());
							retour.add(hdf);
						}
					}
					// Returns to the parent so the next relative changeWorkingDirectory resolves
					// from the same starting point; without it the second directory would be
					// looked up inside the first.
					ftpClient.changeToParentDirectory();
				}
			}

		} finally {
			// logs out and disconnects from server
			try {
				// Connection or listing errors still propagate to the caller as IOException, but
				// only after the connection is closed here.
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return retour;
	}

	public void downloadFile(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> _callback) {
		downloadFile(file, _callback, 4096);
	}

	/**
	 * Reports onStart first, then either onFail or onSuccess; onFail when completePendingCommand
	 * returns false.
	 */
	public void downloadFile(HyperDeckFile file, HSCallBack<HSCallBackResponseBase> _callback, int bufferSize) {
		HSCallBackResponseBase response = new HSCallBackResponseBase(null);
		_callback.onStart(response);
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.setConnectTimeout(4000);
			ftpClient.setDataTimeout(Duration.ofSeconds(4));
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.connect(_ip, _port);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.setSoTimeout(4000);
			ftpClient.login(_user, _pass);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			boolean dirsuccess = ftpClient.changeWorkingDirectory(file.getPath());
			if (dirsuccess == false) {
				throw new Exception("Directory doesn't exist");
			}
			File localFile = new File(_localDestination);
			if (new File(_localDestination).isDirectory()) {
				// resolveInDestination throws if the name escapes the folder, and the catch below
				// turns that into onFail.
				localFile = resolveInDestination(file.getName());
			}

			// Commons Net returns null when the server refuses the transfer; that case reports
			// onFail without throwing.
			InputStream inputStream = ftpClient.retrieveFileStream(file.getName());
			if (inputStream == null) {
				response.setFailReason("Can't retrieve file " + file.getName() + " stream for hyperdeck");
				_callback.onFail(response);
			} else {
				// Both streams close before completePendingCommand runs, because the server's
				// final transfer reply can only be read after the data stream ends.
				try (inputStream; OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
					byte[] bytesArray = new byte[bufferSize];
					long fileSize = file.getSize();
					int bytesRead = -1;
					long totalread = 0;
					double progress = 0;
					long start = System.nanoTime();
					while ((bytesRead = inputStream.read(bytesArray)) != -1) {
						outputStream.write(bytesArray, 0, bytesRead);
						totalread += bytesRead;
						// si on a avancé d'un demi pourcent minimum, on le report au client
						if (((double) totalread * 100.0 / fileSize - progress) >= 0.5) {
							progress = (double) totalread * 100 / fileSize;
							response.setProgress(Math.ceil(progress));
							_callback.onProgress(response);
							// Pauses briefly after each progress report before reading on.
							Thread.sleep(0, 1);
						}
					}
					// Timing starts at the first read, so connection and login time are left out
					// of the printed duration and rate.
					double duration = (System.nanoTime() - start) / 1e9;
					System.out.println("Download ended.");
					System.out.println(" - Size = " + MathUtils.format(fileSize * 1.0) + "b");
					System.out.println(" - Duration = " + duration + "s");
					System.out.println(" - BitRate = " + MathUtils.format(fileSize * 1.0 / duration, 2) + "bps");
				}
				// Reads the server's closing reply for the transfer; false means the server did
				// not confirm it, even though bytes were already written locally.
				boolean success = ftpClient.completePendingCommand();
				if (success) {
					System.out.println("Successfully downloaded " + _localDestination);
					_callback.onSuccess(response);
				} else {
					System.err.println("Download failed for file " + file.getName());
					response.setFailReason("Download failed for file " + file.getName());
					_callback.onFail(response);
				}
			}
		} catch (Exception ex) {
			// Any exception, whether from login, a missing directory or resolveInDestination, ends
			// in one onFail carrying the stack trace text.
			System.out.println("Error: " + ex.getMessage());
			response.setFailReason(Tools.exceptionToString(ex));
			_callback.onFail(response);
		} finally {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Joins destination and name and rejects the result if its canonical path leaves the canonical
	 * destination. With destination /data, the name ../x resolves to /x and throws. The name
	 * ../data2/x also throws, because Path.startsWith compares whole name elements.
	 */
	private File resolveInDestination(String name) throws IOException {
		File base = new File(_localDestination).getCanonicalFile();
		File target = new File(_localDestination + File.separator + name);
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("File " + name + " resolves outside of " + _localDestination);
		}
		return target;
	}

	public long getDonwloadedFileTimestamp() {
		return donwloadedFileTimestamp;
	}

	public void setDonwloadedFileTimestamp(long donwloadedFileTimestamp) {
		this.donwloadedFileTimestamp = donwloadedFileTimestamp;
	}

}
