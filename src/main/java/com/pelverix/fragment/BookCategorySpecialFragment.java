/*
 * Two-tab screen switched by a RadioGroup. The category tab fills grids of categories, adverts and
 * up to four ranks, each through its own async task. The special tab shows a paged pull-to-refresh
 * list of specials. updateTab sets which layout is visible and decides whether to load. One
 * onItemClick handles every grid and the list by checking which view was clicked. The page and
 * loading fields are shared by loadSpecials and the list's refresh callbacks. The retry view
 * appears when a load leaves the category or special adapter empty, and it reloads the current
 * tab.
 */
package com.pelverix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookListActivity;
import com.pelverix.adapter.CategoryListAdapter;
import com.pelverix.adapter.FragmentAdvertLocationItemAdapter;
import com.pelverix.adapter.RankListAdapter;
import com.pelverix.adapter.SpecialListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.holder.CategoryStatus;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Category;
import com.pelverix.model.Rank;
import com.pelverix.model.Special;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.CategoryLoadTask;
import com.pelverix.task.GetRankListTask;
import com.pelverix.task.SpecialListLoadTask;

import java.util.List;

import roboguice.inject.InjectView;

public class BookCategorySpecialFragment extends SuperFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
		PullToRefreshListView.OnRefreshListener {

	@InjectView(R.id.fg_category_child_list_sgv)
	ScrollbarGridView categoryGrid;
	@InjectView(R.id.fg_category_child_list_advert_sgv)
	ScrollbarGridView advertGrid;
	FragmentAdvertLocationItemAdapter advertAdapter;
	@InjectView(R.id.fg_category_child_list_tag_sgv)
	ScrollbarGridView rankGrid;
	RankListAdapter rankAdapter;
	@InjectView(R.id.fg_category_special_septor_line)
	View separatorLine;
	@InjectView(R.id.fg_book_list_all_retry)
	View retryView;

	@InjectView(R.id.fg_category_special_rb_group)
	RadioGroup tabGroup;
	@InjectView(R.id.fg_category_special_layout_category)
	View categoryLayout;
	@InjectView(R.id.fg_category_special_layout_special)
	View specialLayout;
	@InjectView(R.id.fg_category_special_lv_special)
	PullToRefreshListView specialListView;

	CategoryListAdapter categoryAdapter = null;
	SpecialListAdapter specialAdapter = null;

	/**
	 * Last page whose specials were added to the list. Bottom pulls request the page after it.
	 */
	private int page = 1;
	/**
	 * Set and cleared around each specials request; loadSpecials drops calls while it is true.
	 */
	volatile boolean loading = false;

	@Override
	protected int getContentView() {
		return R.layout.fg_category_special_new;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		categoryAdapter = new CategoryListAdapter(getActivity());
		categoryGrid.setAdapter(categoryAdapter);
		categoryGrid.setOnItemClickListener(this);

		retryView.setOnClickListener(this);
		stretchActionBarTitle();

		// ----------广告位--------------
		advertAdapter = new FragmentAdvertLocationItemAdapter(getActivity());
		advertGrid.setAdapter(advertAdapter);
		advertGrid.setOnItemClickListener(this);

		// ----------排行--------------
		rankAdapter = new RankListAdapter(getActivity());
		rankGrid.setAdapter(rankAdapter);
		rankGrid.setOnItemClickListener(this);

		tabGroup.setOnCheckedChangeListener(this);
		// -------------专题列表--------------
		specialAdapter = new SpecialListAdapter(getActivity());
		specialListView.setAdapter(specialAdapter);
		specialListView.setOnRefreshListener(this);
		specialListView.setOnItemClickListener(this);

		// Fragment fields outlive the view, so without this reset a recreated view would load from
		// the old page number.
		page = 1;
		// needLoadData is true here, so whichever tab starts checked loads fresh data.
		updateTab(tabGroup.getCheckedRadioButtonId(), true);
	}

	private void updateTab(int checkedId, boolean needLoadData) {
		if (checkedId == R.id.fg_category_special_rb_category) {
			categoryLayout.setVisibility(View.VISIBLE);
			specialLayout.setVisibility(View.GONE);
			// Only the category adapter's count is checked, so adverts and ranks are reloaded
			// whenever the categories are.
			if (categoryAdapter.getCount() == 0 || needLoadData)
			{
				loadCategories();
				loadAdverts();
				loadRanks();
			}
		}
		else {
			if (checkedId == R.id.fg_category_special_rb_special) {
				categoryLayout.setVisibility(View.GONE);
				specialLayout.setVisibility(View.VISIBLE);
				if (specialAdapter.getCount() == 0 || needLoadData)
				{
					// Asks for the stored page, which is 1 right after the view is created.
					loadSpecials(false, page);
				}
			}
		}
	}

	@Override
	protected ActionBarMenu onActionBarCreate() {
		return new ActionBarMenu("分类&专题");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (parent == categoryGrid) {
			Category category = categoryAdapter.getItem(position).getData();
			Intent intent = BookListActivity.createCategoryIntent(getActivity(), category);
			startActivity(intent);
		} else {
			if (parent == advertGrid) {
				AdvertLocationItem advertItem = advertAdapter.getItem(position).getData();
				AdvertFragment.handleAdvertClick(advertItem, getActivity());
			} else {
				if (parent == rankGrid) {
					Rank rank = rankAdapter.getItem(position).getData();
					Intent intent = BookListActivity.createRankIntent(getActivity(), rank);
					startActivity(intent);
				} else {
					if (parent == specialListView) {
						// List positions count header views; subtracting them gives the adapter
						// index, e.g. with one header, position 1 is item 0.
						Special special = specialAdapter.getItem(position - specialListView.getHeaderViewsCount()).getData();
						Intent intent = BookListActivity.createSpecialIntent(getActivity(), special);
						startActivity(intent);
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == retryView) {
			retryView.setVisibility(View.GONE);
			// The retry view hides itself and forces a reload; the load's onFinally shows it again
			// if the adapter is still empty.
			updateTab(tabGroup.getCheckedRadioButtonId(), true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching tabs loads only when the chosen tab's adapter is empty, so tab toggling keeps
		// already loaded data.
		updateTab(checkedId, false);
	}

	@Override
	public void onTopRefresh() {
		// Page 1 makes applySpecials clear the list before adding, so a top pull replaces the
		// list.
		this.loadSpecials(false, 1);
	}

	@Override
	public boolean onBottomRefresh() {
		this.loadSpecials(false, page + 1);
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		categoryAdapter.destory();
		rankAdapter.destory();
		specialAdapter.destory();
	}

	/**
	 * 加载分类列表
	 */
	private void loadCategories()
	{
		// Closed in the task's onFinally.
		showProgressDialog("加载中...");
		new CategoryLoadTask(getActivity()) {

			protected void onSuccess(Object t) throws Exception {
				@SuppressWarnings("unchecked")
				List<Category> categories = (List<Category>) t;
				applyCategories(categories);
			};

			protected void applyCategories(List<Category> categories)
					throws Exception {
				// A null or empty result keeps the old items; onFinally then shows retry only if
				// none are left.
				if (categories != null && categories.size() != 0) {
					if (categoryAdapter != null) {
						categoryAdapter.clearItems();
						for (Category c : categories) {
							categoryAdapter.addItem(c, new CategoryStatus());
						}
						categoryAdapter.notifyDataSetChanged();
					}
				}
			}

			protected void onFinally() throws RuntimeException {
				if (categoryAdapter != null) {
					if (categoryAdapter.getCount() <= 0) {
						retryView.setVisibility(View.VISIBLE);
					} else {
						retryView.setVisibility(View.GONE);
					}
				}
				closeProgressDialog();
			}
		}.execute();
	}

	/**
	 * 加载广告位广告列表
	 */
	private void loadAdverts() {
		new AdvertLocationLoadTask(getActivity()) {
			@Override
			protected void onSuccess(Object t) throws Exception {
				applyAdverts((AdvertLocation) t);
			}

			protected void applyAdverts(AdvertLocation al) throws Exception {
				// A null result changes nothing, while an empty category list hides the grid and
				// its separator line.
				if (al != null) {
					List<AdvertLocationItem> items = al.getCategory();

					if (items != null && items.size() != 0) {

						advertGrid.setVisibility(View.VISIBLE);
						separatorLine.setVisibility(View.VISIBLE);

						advertAdapter.clearItems();
						for (AdvertLocationItem item : items) {
							advertAdapter.addItem(item, null);
						}
						advertAdapter.notifyDataSetChanged();
					} else {
						advertGrid.setVisibility(View.GONE);
						separatorLine.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	/**
	 * 加载排行榜，最多显示4个
	 */
	private void loadRanks() {
		new GetRankListTask(getActivity()) {
			@Override
			protected void onSuccess(Object t) throws Exception {
				@SuppressWarnings("unchecked")
				List<Rank> ranks = (List<Rank>) t;
				applyRanks(ranks);
			}

			protected void applyRanks(List<Rank> ranks) throws Exception {
				if (ranks != null && ranks.size() != 0) {

					rankGrid.setVisibility(View.VISIBLE);
					rankAdapter.clearItems();

					// Counts the ranks added and stops at four: with 10 ranks, only the first 4
					// are shown.
					int size = 0;
					for (Rank r : ranks) {
						rankAdapter.addItem(r, null);
						size++;
						if (size >= 4)
							break;
					}
					rankAdapter.notifyDataSetChanged();

				} else {

					rankGrid.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * 加载专题列表
	 */
	private void loadSpecials(boolean isPage, int page) {
		// Allows one specials request at a time. Refresh calls made while one is running are
		// dropped, and their pull indicator is ended.
		if (loading) {
			// A page above 1 means a bottom pull started this call, so that indicator is ended;
			// otherwise the top one is.
			if (page > 1) {
				specialListView.setBottomRefreshComplete();
			} else {
				specialListView.setTopRefreshComplete();
			}
			return;
		}
		loading = true;

		// isPage only controls the progress dialog and whether onFinally ends the top indicator;
		// every call in this class passes false.
		if (isPage) {
			showProgressDialog("加载中...");
		}

		new SpecialListLoadTask(getActivity(), page) {
			@Override
			protected void onSuccess(Object t) throws Exception {
				applySpecials((List<Special>) t);
			}

			protected void applySpecials(List<Special> specials)
					throws Exception {
				// An empty page does not advance page: if page 3 comes back empty after page 2,
				// the next bottom pull asks for page 3 again.
				if (specials == null || specials.size() == 0) {
					return;
				}

				if (specialAdapter == null)
					return;

				// Page 1 replaces the list; later pages are appended to it.
				if (getPage() == 1) {
					specialAdapter.clearItems();
				}

				// Moves page to the page this task loaded, only once results arrived.
				BookCategorySpecialFragment.this.page = getPage();

				for (Special special : specials) {
					specialAdapter.addItem(special, null);
				}
				specialAdapter.notifyDataSetChanged();
			}

			protected void onFinally() throws RuntimeException {
				if (specialAdapter != null) {
					if (specialAdapter.getCount() <= 0) {
						retryView.setVisibility(View.VISIBLE);
					} else {
						retryView.setVisibility(View.GONE);
					}
				}
				// Cleared here so that a failed request does not block later refreshes.
				loading = false;
				closeProgressDialog();
				// getPage() is the page this task requested, so the indicator of the pull that
				// started it is the one ended.
				if (getPage() > 1) {
					specialListView.setBottomRefreshComplete();
				} else {
					if (getPage() == 1 && !isPage) {
						specialListView.setTopRefreshComplete();
					}
				}
			}
		}.execute();
	}
}
