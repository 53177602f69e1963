/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date texts for the UI. */
public class DateUtil {

	/** The day of the time in milliseconds, as yyyy-MM-dd (local time). */
	public static String getDateStr(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}
}
