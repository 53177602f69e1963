/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import java.io.IOException;

/**
 * Reads and writes whole text files (UTF-8).
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** The whole UTF-8 text of a file. */
	public static String getTextByFilePath(String path) throws IOException {
		return IOUtil.getFileForText(path);
	}

	/** Writes the text to the file, creating its folder and replacing what was there. */
	public static void saveTextToFilePath(String path, String text) throws IOException {
		IOUtil.saveFileForText(path, text);
	}
}
