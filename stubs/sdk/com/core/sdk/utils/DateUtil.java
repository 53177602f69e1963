/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing in the device's time zone.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/** Formats a time in milliseconds with the given pattern, e.g. "yyyy-MM-dd HH:mm:ss". */
	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/** Parses a date text with the given pattern into milliseconds; 0 when it is blank or does not parse. */
	public static long getMillonsByDateStr(String dateStr, String pattern) {
		if (dateStr == null || dateStr.trim().length() == 0) {
			return 0;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateStr.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
