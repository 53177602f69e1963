/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-down refresh and load-more at the bottom. Pulling the top of the list down
 * and letting go calls {@link OnRefreshListener#onTopRefresh()}; a scroll by the user that stops
 * at the last row calls {@link OnRefreshListener#onBottomRefresh()} (false: no more pages). The
 * owner ends each with {@link #setTopRefreshComplete()} / {@link #setBottomRefreshComplete()}.
 * The header counts in {@link #getHeaderViewsCount()}.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onTopRefresh();

		/** Loads the next page; false when there is none. */
		boolean onBottomRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private TextView headerText;
	private TextView footerText;
	private boolean topRefreshing;
	private boolean bottomRefreshing;
	private float downY = -1;
	private final int pullDistance;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		headerText = createText(context, "下拉刷新");
		LinearLayout header = new LinearLayout(context);
		header.addView(headerText);
		addHeaderView(header, null, false);
		footerText = createText(context, "正在加载...");
		LinearLayout footer = new LinearLayout(context);
		footer.addView(footerText);
		addFooterView(footer, null, false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
				if (scrollState == SCROLL_STATE_IDLE && rows > 0 && getLastVisiblePosition() >= getCount() - 1)
					startBottomRefresh();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private static TextView createText(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		tv.setVisibility(View.GONE);
		return tv;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && getFirstVisiblePosition() == 0)
					downY = ev.getY();
				if (downY >= 0 && !topRefreshing && ev.getY() - downY > 0) {
					headerText.setVisibility(View.VISIBLE);
					headerText.setText(ev.getY() - downY >= pullDistance ? "松开刷新" : "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
				if (downY >= 0 && !topRefreshing && ev.getY() - downY >= pullDistance)
					startTopRefresh();
				else if (!topRefreshing)
					headerText.setVisibility(View.GONE);
				downY = -1;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!topRefreshing)
					headerText.setVisibility(View.GONE);
				downY = -1;
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void startTopRefresh() {
		topRefreshing = true;
		headerText.setVisibility(View.VISIBLE);
		headerText.setText("正在刷新...");
		if (onRefreshListener != null)
			onRefreshListener.onTopRefresh();
	}

	private void startBottomRefresh() {
		if (bottomRefreshing || onRefreshListener == null)
			return;
		bottomRefreshing = true;
		footerText.setVisibility(View.VISIBLE);
		if (!onRefreshListener.onBottomRefresh()) {
			bottomRefreshing = false;
			footerText.setVisibility(View.GONE);
		}
	}

	/** Ends the pull-down refresh: the header hides. */
	public void setTopRefreshComplete() {
		topRefreshing = false;
		headerText.setVisibility(View.GONE);
	}

	/** Ends the bottom load: the footer hides and the next scroll to the end may load again. */
	public void setBottomRefreshComplete() {
		bottomRefreshing = false;
		footerText.setVisibility(View.GONE);
	}
}
