// Stand-in for the fenvavio common library's FileUtils, which can't be had here: only the members
// that this project calls.
package fr.fenvavio.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

	/**
	 * @return the files of the folder, sorted by name
	 * @throws FileNotFoundException when the folder does not exist
	 */
	public static List<File> getFileListing(File folder) throws FileNotFoundException {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			throw new FileNotFoundException("Folder " + folder + " doesn't exist");
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public static void createFolderIfNotExist(String folder) {
		new File(folder).mkdirs();
	}

}
