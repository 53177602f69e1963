/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import com.google.gson.Gson;

/**
 * The shared Gson instance used for the app's JSON files and server replies.
 */
public final class GsonUtil {

	private static final Gson gson = new Gson();

	private GsonUtil() {
	}

	public static Gson getGson() {
		return gson;
	}
}
