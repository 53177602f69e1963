/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import java.util.Map;

/**
 * An event on the application's bus: sent with {@link MessageSendListener#sendEvent(BaseEvent)},
 * delivered to {@link MessageHandListener#executeEvent(BaseEvent)} of the listeners registered at
 * {@link #getTo()}.
 */
public class BaseEvent {

	private Location from;
	private final Location to;
	private int what;
	private Map<String, ?> extra;

	/** An event for the receiver {@code to} with the code {@code what}; the sender fills in from. */
	public BaseEvent(Location to, int what) {
		this.to = to;
		this.what = what;
	}

	public BaseEvent(Location from, Location to) {
		this.from = from;
		this.to = to;
	}

	public Location getFrom() {
		return from;
	}

	public void setFrom(Location from) {
		this.from = from;
	}

	public Location getTo() {
		return to;
	}

	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public Map<String, ?> getExtra() {
		return extra;
	}

	public void setExtra(Map<String, ?> extra) {
		this.extra = extra;
	}
}
