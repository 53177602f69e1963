/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity with a row of tabs at the bottom, each showing one fragment in the content area
 * above. Tabs are added with {@link #addTab(String, int, int, Class)} and chosen with
 * {@link #setTabIndex(int)}; the current index is saved under "tabIndex".
 */
public abstract class TabAcitivty extends BaseActivity {

	/** How the fragments change when another tab is chosen. */
	public enum Fragment_Animation_Type {
		none, fade
	}

	private static final class Tab {
		final String label;
		final Class<? extends Fragment> fragmentClass;
		final TextView view;

		Tab(String label, Class<? extends Fragment> fragmentClass, TextView view) {
			this.label = label;
			this.fragmentClass = fragmentClass;
			this.view = view;
		}
	}

	private final List<Tab> tabs = new ArrayList<Tab>();
	private FrameLayout contentLayout;
	private LinearLayout tabLayout;
	private int tabIndex = -1;

	/** The layout is built in code by this class. */
	@Override
	protected int getContentView() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are made anew by setTabIndex (the subclass restores "tabIndex"): the
		// saved ones would come back before their container exists.
		if (savedInstanceState != null)
			savedInstanceState.remove("android:fragments");
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		contentLayout = new FrameLayout(this);
		contentLayout.setId(View.generateViewId());
		root.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		tabLayout = new LinearLayout(this);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/** Adds a tab at the end of the row: its label under its icon, on the background colour. */
	protected void addTab(String label, int iconRes, int bgColorRes, Class<? extends Fragment> fragmentClass) {
		final int index = tabs.size();
		TextView view = new TextView(this);
		view.setText(label);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		view.setBackgroundResource(bgColorRes);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		view.setPadding(0, pad, 0, pad);
		ColorStateList colors = getTextColorStateList();
		if (colors != null)
			view.setTextColor(colors);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabIndex(index);
			}
		});
		tabLayout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tabs.add(new Tab(label, fragmentClass, view));
	}

	/** Shows the fragment of the tab at the index and marks that tab selected. */
	public void setTabIndex(int index) {
		if (index < 0 || index >= tabs.size() || index == tabIndex)
			return;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (getAnimationType() == Fragment_Animation_Type.fade)
			ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		for (int i = 0; i < tabs.size(); i++) {
			Fragment f = fm.findFragmentByTag(fragmentTag(i));
			if (i == index || f == null)
				continue;
			if (getNeedDestoryOnTabChanged())
				ft.remove(f);
			else if (!f.isHidden())
				ft.hide(f);
		}
		Fragment current = fm.findFragmentByTag(fragmentTag(index));
		if (current == null)
			ft.add(contentLayout.getId(), Fragment.instantiate(this, tabs.get(index).fragmentClass.getName()), fragmentTag(index));
		else
			ft.show(current);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
		for (int i = 0; i < tabs.size(); i++)
			tabs.get(i).view.setSelected(i == index);
		tabIndex = index;
		onTabChanged(tabs.get(index).label);
	}

	private static String fragmentTag(int index) {
		return "tab_" + index;
	}

	/** Called after each change of tab, with the label of the tab now shown. */
	public void onTabChanged(String label) {
	}

	protected Fragment_Animation_Type getAnimationType() {
		return Fragment_Animation_Type.fade;
	}

	/** true: the fragment of the tab left is removed; false: it is kept hidden. */
	protected boolean getNeedDestoryOnTabChanged() {
		return true;
	}

	/** Colours of the tab labels; null keeps the default. */
	protected ColorStateList getTextColorStateList() {
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabIndex", tabIndex);
	}
}
