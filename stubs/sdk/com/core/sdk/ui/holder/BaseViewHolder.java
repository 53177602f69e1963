/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * Holds the views of one row of a {@link com.core.sdk.ui.adapter.MyBaseAdapter}: made once per
 * row view (find the child views in the constructor), then bound to each item shown in it.
 */
public abstract class BaseViewHolder<T, S> {

	protected final View view;
	protected final Context context;

	public BaseViewHolder(View view, Context context) {
		this.view = view;
		this.context = context;
	}

	/** Shows the item at the position in this row. */
	public abstract void bind(AdapterItem<T, S> item, int position);
}
