/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number rounding.
 */
public final class NumberUtil {

	private NumberUtil() {
	}

	/** Rounds half up to the given number of decimals, e.g. (3.25f, 1) gives 3.3f. */
	public static float formatNumber(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}
}
