/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.os.Message;

/**
 * Sender side of the bus: events go to their target location, messages come back to the sender's
 * own location.
 */
public interface MessageSendListener {

	void sendEvent(BaseEvent event);

	void sendMessage(Message message);

	void sendEmptyMessage(int what);

	void sendMessageDelayed(Message message, long delayMillis);

	void sendEmptyMessageDelayed(int what, long delayMillis);
}
