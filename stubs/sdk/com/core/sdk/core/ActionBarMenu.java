/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar an activity or fragment returns from {@code onActionBarCreate()}: a left area
 * (icon and title, the "back" area) and, on the right, the item views given with
 * {@link #setItems(List)}. Its views exist once the owner has built it in its onCreate /
 * onCreateView.
 */
public class ActionBarMenu {

	/** A view shown on the right of the bar; only clickable ones report onActionBarClick. */
	public static class ItemView {
		private final View view;
		private boolean clickable;

		public ItemView(View view) {
			this.view = view;
		}

		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}

		public boolean isClickable() {
			return clickable;
		}

		public View getView() {
			return view;
		}
	}

	private final String title;
	/** Icon resource of the left area; the app never sets one, so 0 (none). */
	private int icon;
	private List<ItemView> items = new ArrayList<ItemView>();

	private FrameLayout viewGroup;
	private LinearLayout leftLayout;
	private ImageView iconView;
	private TextView titleView;

	public ActionBarMenu(String title) {
		this.title = title;
	}

	public void setItems(List<ItemView> items) {
		this.items = items == null ? new ArrayList<ItemView>() : items;
	}

	public int getIcon() {
		return icon;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/** Root of the bar. */
	public ViewGroup getViewGroup() {
		return viewGroup;
	}

	/** The icon-and-title area on the left; a click on it means "go back". */
	public LinearLayout getLeftLayout() {
		return leftLayout;
	}

	public int getChildItemCount() {
		return items.size();
	}

	/** The view given to the i-th ItemView, or null when there is none. */
	public View getChildItemView(int index) {
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index).getView();
	}

	/**
	 * Builds the bar's views. A click on the left area goes to backListener, a click on a
	 * clickable item view to itemListener with that very view.
	 */
	View build(Context context, View.OnClickListener backListener, View.OnClickListener itemListener) {
		float density = context.getResources().getDisplayMetrics().density;
		viewGroup = new FrameLayout(context);
		viewGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		leftLayout = new LinearLayout(context);
		leftLayout.setOrientation(LinearLayout.HORIZONTAL);
		leftLayout.setGravity(Gravity.CENTER_VERTICAL);
		if (backListener != null)
			leftLayout.setOnClickListener(backListener);
		viewGroup.addView(leftLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

		iconView = new ImageView(context);
		if (icon > 0)
			iconView.setImageResource(icon);
		else
			iconView.setVisibility(View.GONE);
		leftLayout.addView(iconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
		leftLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLayout.setGravity(Gravity.CENTER_VERTICAL);
		viewGroup.addView(itemLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
		for (ItemView item : items) {
			View v = item.getView();
			if (item.isClickable())
				v.setOnClickListener(itemListener);
			itemLayout.addView(v);
		}
		return viewGroup;
	}
}
