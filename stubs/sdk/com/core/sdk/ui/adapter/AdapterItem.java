/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.adapter;

import android.view.View;

/** One row of a {@link MyBaseAdapter}: its data, its UI state and the listener of state changes. */
public class AdapterItem<T, S> {

	private final T data;
	private final S state;
	private final OnAdapterItemStateChangeListener<T, S> listener;

	public AdapterItem(T data, S state, OnAdapterItemStateChangeListener<T, S> listener) {
		this.data = data;
		this.state = state;
		this.listener = listener;
	}

	public T getData() {
		return data;
	}

	public S getState() {
		return state;
	}

	/** Reports a state change of this row to its listener, if it has one. */
	public void notifyStateChanged(View view, int... state) {
		if (listener != null)
			listener.onStateChanged(this, view, state);
	}
}
