/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.os.Message;

/**
 * Receiver side of the bus. {@link #executeEvent(BaseEvent)} runs on the bus's worker thread,
 * {@link #executeMessage(Message)} on the UI thread.
 */
public interface MessageHandListener {

	void executeEvent(BaseEvent event);

	void executeMessage(Message message);
}
