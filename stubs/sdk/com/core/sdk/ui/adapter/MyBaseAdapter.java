/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.core.sdk.ui.holder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over {@link AdapterItem}s (data T with UI state S). Subclasses register one row
 * layout per data class in {@link #onInitViewType()} with {@link #addViewType(Class, int)}, and
 * make the holder of a new row view in {@link #onCreateViewHolder(View, Context)}.
 */
public abstract class MyBaseAdapter<T, S> extends BaseAdapter {

	protected final Context context;
	private final LayoutInflater inflater;
	private final List<Class<?>> typeClasses = new ArrayList<Class<?>>();
	private final List<Integer> typeLayouts = new ArrayList<Integer>();
	private final ArrayList<AdapterItem<T, S>> items = new ArrayList<AdapterItem<T, S>>();

	public MyBaseAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		onInitViewType();
	}

	/** Registers the row layouts with {@link #addViewType(Class, int)}. */
	protected abstract void onInitViewType();

	/** Releases what the subclass holds; called by {@link #destory()}. */
	protected abstract void onDestory();

	protected abstract BaseViewHolder<T, S> onCreateViewHolder(View view, Context context);

	/** Rows whose data is of dataClass (or a subclass) use layoutRes. */
	protected void addViewType(Class<?> dataClass, int layoutRes) {
		typeClasses.add(dataClass);
		typeLayouts.add(layoutRes);
	}

	public void addItem(T data, S state) {
		items.add(new AdapterItem<T, S>(data, state, null));
	}

	public void addItem(T data, S state, OnAdapterItemStateChangeListener<T, S> listener) {
		items.add(new AdapterItem<T, S>(data, state, listener));
	}

	/** Adds an entity whose type is this adapter's data type. */
	@SuppressWarnings("unchecked")
	public void addItem(AdapterEntity data, S state, OnAdapterItemStateChangeListener<T, S> listener) {
		addItem((T) data, state, listener);
	}

	public void delItem(AdapterItem<T, S> item) {
		items.remove(item);
	}

	public void clearItems() {
		items.clear();
	}

	/** A copy of the item list (the items themselves are shared), safe to iterate while deleting. */
	public ArrayList<AdapterItem<T, S>> getItems() {
		return new ArrayList<AdapterItem<T, S>>(items);
	}

	/** Clears the items and lets the subclass release what it holds. */
	public void destory() {
		items.clear();
		onDestory();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AdapterItem<T, S> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, typeClasses.size());
	}

	@Override
	public int getItemViewType(int position) {
		Object data = items.get(position).getData();
		for (int i = 0; i < typeClasses.size(); i++) {
			if (typeClasses.get(i).isInstance(data))
				return i;
		}
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder<T, S> holder;
		if (convertView == null) {
			convertView = inflater.inflate(typeLayouts.get(getItemViewType(position)), parent, false);
			holder = onCreateViewHolder(convertView, context);
			convertView.setTag(holder);
		} else {
			holder = (BaseViewHolder<T, S>) convertView.getTag();
		}
		holder.bind(items.get(position), position);
		return convertView;
	}
}
