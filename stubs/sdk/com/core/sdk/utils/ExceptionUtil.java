/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns throwables into text.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/** The full stack trace of a throwable, causes included; "" for null. */
	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
