/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

/**
 * Checked exception of the SDK, thrown by {@link BaseApplication#sendEvent(BaseEvent)} for an
 * event that cannot be sent.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
