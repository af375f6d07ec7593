/*
 * Fetches one day's JSON files from an FTP feed and reports each step to an HSCallBack, running as
 * a Runnable so it can work on its own thread. run logs in and enters the day directory. It then
 * downloads each file whose name fully matches the regex and whose server timestamp is later than
 * fileNotOlderThan, writing it into the local destination. The day directory is either given to
 * the constructor or taken from today's date. main fetches tomorrow's files, then parses each
 * downloaded meeting with Gson and mails a summary of its races.
 */
package fr.sollafen.hipponet;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class HipponetFTPClient implements Runnable {
	/**
	 * Gets onProgress and onFail for single files, plus one onSuccess or onFail for the whole run;
	 * run itself calls no onStart.
	 */
	private HSCallBack<HSCallBackResponseBase> _callback;

	String _ip = "192.168.10.10";
	int _port = 21;
	String _user = "anonymous";
	String _pass = "anonymous";
	String _localDestination = "";
	String _filesToDownloadRegex = "";
	String _directory;

	/**
	 * Starts at fileNotOlderThan and is overwritten after each confirmed download. After run it
	 * holds the timestamp of the last successful file in listing order, or the threshold if none
	 * succeeded.
	 */
	private long donwloadedFileTimestamp = 0;

	/**
	 * Milliseconds since the epoch, compared strictly: with a threshold of 1000, a file stamped
	 * 1000 is skipped and one stamped 1001 is fetched; 0 admits any file with a positive
	 * timestamp.
	 */
	private long _fileNotOlderThan = 0;

	public HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, String ftpFolder, String filesToDownloadRegex, long fileNotOlderThan,
			HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
		_ip = ip;
		_port = port;
		_user = user;
		_pass = pass;
		_localDestination = localDestination;
		_filesToDownloadRegex = filesToDownloadRegex;
		_callback = callback;
		_fileNotOlderThan = fileNotOlderThan;
		_directory = ftpFolder;
		donwloadedFileTimestamp = fileNotOlderThan;

	}
	public HipponetFTPClient(String ip, int port, String user, String pass, String localDestination, String filesToDownloadRegex, long fileNotOlderThan,
			HSCallBack<HSCallBackResponseBase> callback) throws SocketException, UnknownHostException {
		_ip = ip;
		_port = port;
		_user = user;
		_pass = pass;
		_localDestination = localDestination;
		_filesToDownloadRegex = filesToDownloadRegex;
		_callback = callback;
		_fileNotOlderThan = fileNotOlderThan;
		LocalDateTime now = LocalDateTime.now();
		// Eight digits of the current local date, year then month then day, formatted to match the
		// server's day folder names.
		_directory = now.format(directoryDTF);
		donwloadedFileTimestamp = fileNotOlderThan;

	}

	public static void main(String[] args) throws SocketException, UnknownHostException {
		// One day ahead, so both the folder and the date stripped from meeting times below refer
		// to tomorrow.
		LocalDateTime now = LocalDateTime.now().plusDays(1);
		String directory = now.format(directoryDTF);

		String localDir = System.getProperty("hipponet.localDir", "/Users/someuser/Developments/HipponetData/");
		try {
			// Deletes each file FileUtils lists under the folder before downloading, clearing old
			// files out of the folder that onSuccess reads back.
			for (File file : FileUtils.getFileListing(new File(localDir))) {
				file.delete();
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// The folder is created if absent before the thread starts. The regex passed below accepts
		// names that begin with the day's folder name and end in .json, and the threshold 0
		// fetches them regardless of age.
		FileUtils.createFolderIfNotExist(localDir);
		(new Thread(new HipponetFTPClient(System.getProperty("hipponet.ftp.host", "ftp.feed-provider.example"), Integer.getInteger("hipponet.ftp.port", 21), "USERNAME", "PASSWORD", localDir, directory, directory + ".*\\.json", 0, new HSCallBack<HSCallBackResponseBase>() {

			@Override
			public void onSuccess(HSCallBackResponseBase response) {
				System.out.println("############ Success FTP Download ");
				try {
					String shortoutput = "";
					String output = "";
					for (File file : FileUtils.getFileListing(new File(localDir))) {
						// An IOException for one file is printed and the loop moves on. A Gson
						// parse error is unchecked, so it escapes to the outer catch and no mail
						// is sent.
						try (Reader reader = new FileReader(file)) {
							Gson gson = new Gson();
							HipponetModelJSON model = gson.fromJson(reader, HipponetModelJSON.class);
							// Removes tomorrow's yyyy-MM-dd date and every Z or T from dateTime,
							// so an ISO timestamp falling on that day reduces to its time of day.
							shortoutput += model.getMeeting().getDateTime().replaceAll(now.format(dateDTF), "").replaceAll("Z|T", "") + "\t" + model.getMeeting().getTrackName()
									+ "\n";
							output += "R" + model.getMeeting().getNumber() + " - " + model.getMeeting().getTrackName() + " " + model.getMeeting().getDateTime() + "\n";
							for (HipponetRace r : model.getMeeting().getRaces()) {
								output += "\tR" + model.getMeeting().getNumber() + "C" + r.getNumber() + "\t" + r.getSpecialty() + "\t" + r.getDiscipline() + "\t" + r.getDistance()
										+ "\t" + r.getShortName() + "\n";

							}
							output += "\n";
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					// The body puts the short time-and-track list first, then the detailed meeting
					// and race lines.
					SendMail.sendMail("no-reply@mailer.example", "recipient@mailer.example", "Les réunions de demain", shortoutput + "\n\n" + output, System.getProperty("hipponet.smtp.host", "mail.mailer.example"), System.getProperty("hipponet.smtp.port", "587"), "no-reply", "PASSWORD",
							null, null);

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(HSCallBackResponseBase response) {
				System.out.println("############ FAIL FTP Download");

			}

			@Override
			public void onProgress(HSCallBackResponseBase response) {
				System.out.println("CallBack Progress : " + response.getProgress());

			}

			@Override
			public void onStart(HSCallBackResponseBase response) {

				System.out.println("############ Success FTP Start");

			}
		}))).start();
	}

	/**
	 * Static fields are initialised when the class loads, before main runs, so main can use them
	 * although they appear later.
	 */
	static private DateTimeFormatter directoryDTF = DateTimeFormatter.ofPattern("yyyyMMdd");
	static private DateTimeFormatter dateDTF = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	@Override
	public void run() {
		// One response object is reused for every callback of the run, so a fail reason set for
		// one file is still present in later progress and success calls.
		HSCallBackResponseBase response = new HSCallBackResponseBase(this);
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.setConnectTimeout(4000);
			ftpClient.setDataTimeout(Duration.ofSeconds(4));
			ftpClient.connect(_ip, _port);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.setSoTimeout(4000);
			ftpClient.login(_user, _pass);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			Pattern p = Pattern.compile(_filesToDownloadRegex);

			// The directory is relative to the login directory; if it is missing, the exception
			// below reaches the single onFail in the catch.
			boolean dirsuccess = ftpClient.changeWorkingDirectory(_directory);
			if (dirsuccess == false) {
				throw new Exception("Day directory doesn't exist");
			} else {
				FTPFile[] list = ftpClient.listFiles();
				for (FTPFile f : list) {
					Matcher m = p.matcher(f.getName());
					if (m.matches()) {
						if (f.getTimestamp().getTimeInMillis() > _fileNotOlderThan) {
							File localFile = new File(_localDestination);
							// If the destination is not a directory, every matching file is
							// written to that one path, each overwriting the last.
							if (new File(_localDestination).isDirectory()) {
								localFile = resolveInDestination(f.getName());
							}

							// Commons Net returns null when the transfer is refused. The file is
							// then reported through onFail and skipped, without calling
							// completePendingCommand, since no transfer is pending.
							InputStream inputStream = ftpClient.retrieveFileStream(f.getName());
							if (inputStream == null) {
								response.setFailReason("Can't retrieve file " + f.getName() + " stream");
								_callback.onFail(response);
								continue;
							}
							// The streams close before completePendingCommand so the server's
							// end-of-transfer reply can be read. A read stalled past the
							// four-second data timeout throws and aborts the remaining files.
							try (inputStream; OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
								byte[] bytesArray = new byte[4096];
								long fileSize = f.getSize();
								int bytesRead = -1;
								long totalread = 0;
								// Progress restarts at zero for each file, so callbacks show
								// per-file percentages, reported in steps of at least half a
								// percent and rounded up.
								double progress = 0;
								while ((bytesRead = inputStream.read(bytesArray)) != -1) {
									outputStream.write(bytesArray, 0, bytesRead);
									totalread += bytesRead;
									if (((double) totalread * 100.0 / fileSize - progress) >= 0.5) {
										progress = (double) totalread * 100 / fileSize;
										response.setProgress(Math.ceil(progress));
										_callback.onProgress(response);
									}
								}
							}
							boolean success = ftpClient.completePendingCommand();
							if (success) {
								// Advanced only on a confirmed transfer, so a failed file leaves
								// the previous value in place.
								setDonwloadedFileTimestamp(f.getTimestamp().getTimeInMillis());

								System.out.println("Successfully downloaded " + _localDestination);
							} else {
								response.setFailReason("Downloading "+ f.getName()+" Fail");
								_callback.onFail(response);
							}
						}
					}
				}
				// Reached after the loop even when some files reported onFail, so a caller may see
				// several onFail calls followed by onSuccess.
				_callback.onSuccess(response);
			}

		} catch (Exception ex) {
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
	 * Rejects any name whose canonical path falls outside the canonical destination. With
	 * destination /data, the name ../x resolves to /x and throws, which ends the whole run through
	 * the outer catch.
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
