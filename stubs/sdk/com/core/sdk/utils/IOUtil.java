/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: folders, whole-file text, sizes, copy and delete.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * The suffix of the last path segment, dot included (".epub"), or null when it has none.
	 * A query or fragment after the name is ignored.
	 */
	public static String getFileSuffix(String path) {
		if (path == null) {
			return null;
		}
		String p = path;
		int cut = p.indexOf('?');
		if (cut >= 0) {
			p = p.substring(0, cut);
		}
		cut = p.indexOf('#');
		if (cut >= 0) {
			p = p.substring(0, cut);
		}
		String name = p.substring(p.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot);
	}

	/** Creates the folder and its parents; true when it exists afterwards. */
	public static boolean mkDir(String dir) {
		if (dir == null) {
			return false;
		}
		File f = new File(dir);
		return f.isDirectory() || f.mkdirs();
	}

	/** Writes the text as UTF-8, creating the parent folder and replacing the old content. */
	public static boolean saveFileForText(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text == null ? "" : text, StandardCharsets.UTF_8);
		return true;
	}

	/** The whole file as UTF-8 text. */
	public static String getFileForText(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	/** The length of a file in bytes, 0 when it does not exist. */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0;
		}
		File f = new File(path);
		return f.isFile() ? f.length() : 0;
	}

	/** Deletes a file or a folder with its content; true when nothing is left. */
	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		return deleteFile(new File(path));
	}

	/** Deletes a file or a folder with its content; true when nothing is left. */
	public static boolean deleteFile(File f) {
		if (f == null) {
			return false;
		}
		FileUtils.deleteQuietly(f);
		return !f.exists();
	}

	public static boolean fileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Copies a file, creating the target's folder; false when the copy failed. */
	public static boolean copyFile(String from, String to) {
		try {
			FileUtils.copyFile(new File(from), new File(to));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Free space in KB on the storage holding the folder, or -1 when the folder does not exist
	 * (no SD card).
	 */
	public static float getAvailCountForSDCard(String dir) {
		if (dir == null) {
			return -1;
		}
		File f = new File(dir);
		if (!f.exists()) {
			return -1;
		}
		return f.getUsableSpace() / 1024f;
	}
}
