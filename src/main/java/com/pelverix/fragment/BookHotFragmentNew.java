/*
 * Builds the hot tab from four independent loads started in onViewCreated: adverts, hot tags, hot
 * books and ranks. Each load is an async task whose onSuccess fills its own view, and it returns
 * without change when the view is already gone (viewDestroyed) or the data is null. Adverts become
 * child fragments, one per page of the ViewFlipper. The tag grid and hotTagIds are filled
 * together, so a tag's position gives its id. Every list sends clicks to onItemClick, which tells
 * them apart by their AdapterView.
 */
package com.pelverix.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.utils.GsonUtil;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.adapter.BookHotListAdapter;
import com.pelverix.adapter.RankListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.Rank;
import com.pelverix.task.AdvertLocationLoadTask;
import com.pelverix.task.BookSearchTask;
import com.pelverix.task.GetRankListTask;
import com.pelverix.task.UmengHotLayoutConfigLoadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 热门 tab: an advert banner (one AdvertFragment page per advert), the hot tags of the online
 * parameter "hot_layout", a grid of the hot books of every category and, below it, the ranks. A
 * book opens its details, a tag or a rank its book list.
 */
public class BookHotFragmentNew extends SuperFragment implements AdapterView.OnItemClickListener {

    /**
     * Given to both the grid and its adapter, so the adapter's rows match the columns shown.
     */
    private static final int COLUMN_COUNT = 3;

    @InjectView(R.id.fg_book_hot_advert_vf)
    ViewFlipper advertFlipper;

    @InjectView(R.id.fg_book_hot_tag_gv)
    ScrollbarGridView tagGrid;

    @InjectView(R.id.fg_book_hot_gv)
    ScrollbarGridView hotGrid;

    @InjectView(R.id.fg_book_hot_rank_lv)
    ScrollbarListView rankListView;

    BookHotListAdapter hotAdapter = null;

    RankListAdapter rankAdapter = null;

    /**
     * Tag ids in the same order as the tag grid's names, so position i in the grid is
     * hotTagIds.get(i); empty until the tags load.
     */
    List<String> hotTagIds = new ArrayList<String>();

    @Override
    protected int getContentView() {
        return R.layout.fg_book_hot;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("热门");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adapters and click listeners are set before the loads start, so any result can go
        // straight into its adapter.
        super.onViewCreated(view, savedInstanceState);
        hotGrid.setNumColumns(COLUMN_COUNT);
        hotAdapter = new BookHotListAdapter(getActivity(), COLUMN_COUNT);
        hotGrid.setAdapter(hotAdapter);
        hotGrid.setOnItemClickListener(this);
        rankAdapter = new RankListAdapter(getActivity());
        rankListView.setAdapter(rankAdapter);
        rankListView.setOnItemClickListener(this);
        tagGrid.setOnItemClickListener(this);
        // The four tasks run independently and may finish in any order; none depends on another.
        loadAdverts();
        loadHotTags();
        loadHotBooks();
        loadRanks();
    }

    private void loadAdverts() {
        new AdvertLocationLoadTask(getActivity()) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                // A missing list of adverts leaves the flipper empty.
                if (viewDestroyed || data == null || ((AdvertLocation) data).getCategory() == null) {
                    return;
                }
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                for (AdvertLocationItem item : ((AdvertLocation) data).getCategory()) {
                    // Each advert needs its own container with a unique generated id, because the
                    // transaction attaches a fragment by container id.
                    FrameLayout page = new FrameLayout(getActivity());
                    page.setId(View.generateViewId());
                    // The container is added to the flipper before commit, so it exists when the
                    // transaction runs.
                    advertFlipper.addView(page);
                    AdvertFragment advert = new AdvertFragment();
                    advert.setAdvertItem(item);
                    ft.add(page.getId(), advert);
                }
                // Allows state loss because onSuccess may arrive after the activity has saved its
                // state.
                ft.commitAllowingStateLoss();
            }
        }.execute();
    }

    /** "hot_layout" holds the hot tags as a JSON object, tag id to tag name, in the order shown. */
    private void loadHotTags() {
        new UmengHotLayoutConfigLoadTask(getActivity()) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                // A raw LinkedHashMap keeps the JSON key order: {"a":"X","b":"Y"} gives ids [a, b]
                // and names [X, Y]. A null string parses to null, so nothing is shown.
                Map<String, String> tags = GsonUtil.getGson().fromJson((String) data, LinkedHashMap.class);
                if (viewDestroyed || tags == null) {
                    return;
                }
                // Ids and names come from the same map, so their positions stay aligned.
                hotTagIds = new ArrayList<String>(tags.keySet());
                tagGrid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                        new ArrayList<String>(tags.values())));
            }
        }.execute();
    }

    private void loadHotBooks() {
        new BookSearchTask(getActivity(), 0, BookSearchTask.BOOK_SEARCH_TYPE._free, 1) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                if (viewDestroyed || data == null) {
                    return;
                }
                // Emptied first, so a second success shows one copy of each book.
                hotAdapter.clearItems();
                for (Book book : (List<Book>) data) {
                    hotAdapter.addItem(book, null);
                }
                hotAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void loadRanks() {
        new GetRankListTask(getActivity()) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                if (viewDestroyed || data == null) {
                    return;
                }
                // Emptied first, so a second success shows one copy of each rank.
                rankAdapter.clearItems();
                for (Rank rank : (List<Rank>) data) {
                    rankAdapter.addItem(rank, null);
                }
                rankAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The AdapterView compared here tells the three lists apart; a tag or a rank opens a book
        // list.
        if (parent == hotGrid) {
            startActivity(BookDetailsActivity.buildIntent(getActivity(), hotAdapter.getItem(position).getData()));
        } else if (parent == tagGrid) {
            // The tag name is read from the grid at the same position as its id.
            startActivity(BookListActivity.createHotTypeIntent(getActivity(), hotTagIds.get(position),
                    (String) parent.getItemAtPosition(position)));
        } else {
            // Any other parent is the rank list, the only other view given this listener.
            startActivity(BookListActivity.createRankIntent(getActivity(), rankAdapter.getItem(position).getData()));
        }
    }
}
