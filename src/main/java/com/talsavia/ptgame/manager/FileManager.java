package com.talsavia.ptgame.manager;

import java.io.File;
import java.io.IOException;

/**
 * File and folder helpers of the download and install managers.
 */
public class FileManager {

	public static boolean mkDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Creates the file, and its folders, under parent, or at fileName itself when parent is null.
	 * The File is returned even when it could not be created.
	 */
	public static File createFile(String fileName, String parent) {
		File file = parent == null ? new File(fileName) : new File(parent, fileName);
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isFilecanWrite(String path) {
		return path != null && new File(path).canWrite();
	}

	/**
	 * Size in bytes, 0 when the file does not exist.
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		return file.isFile() ? file.length() : 0;
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Probes a folder by creating a file in it, then removes the probe.
	 */
	public static boolean canCreateFile(String dir, String name) {
		File probe = new File(dir, name);
		try {
			boolean created = probe.createNewFile() || probe.exists();
			probe.delete();
			return created;
		} catch (IOException e) {
			return false;
		}
	}
}
