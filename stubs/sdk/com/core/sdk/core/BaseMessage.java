/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.os.Message;

/**
 * A {@link Message} addressed to a location; {@link BaseApplication#sendMessage(BaseMessage)}
 * hands it to {@link MessageHandListener#executeMessage(Message)} on the UI thread.
 */
public class BaseMessage {

	private final Location location;
	private final Message message;

	public BaseMessage(Location location, Message message) {
		this.location = location;
		this.message = message;
	}

	public Location getLocation() {
		return location;
	}

	public Message getMessage() {
		return message;
	}
}
