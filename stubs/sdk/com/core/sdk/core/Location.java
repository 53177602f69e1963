/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import java.io.Serializable;

/**
 * Address on the application's event bus. A listener's location is its class name
 * ({@link BaseActivity#findLocation(Class)}); {@link #any} addresses every registered listener.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Broadcast address: an event sent here reaches every registered listener. */
	public static final Location any = new Location("*");

	private final String uri;

	public Location(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Location && String.valueOf(uri).equals(String.valueOf(((Location) o).uri));
	}

	@Override
	public int hashCode() {
		return String.valueOf(uri).hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
