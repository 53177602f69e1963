package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.adapter.BookHotListAdapter;
import com.pelverix.adapter.RankListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.Book;
import com.pelverix.model.Rank;
import com.pelverix.task.BookSearchTask;
import com.pelverix.task.GetRankListTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 热门 tab: a grid of the hot books of every category and, below it, the ranks. A book opens its
 * details, a rank its book list.
 */
public class BookHotFragmentNew extends SuperFragment implements AdapterView.OnItemClickListener {

    private static final int COLUMN_COUNT = 3;

    @InjectView(R.id.fg_book_hot_gv)
    ScrollbarGridView hotGrid;

    @InjectView(R.id.fg_book_hot_rank_lv)
    ScrollbarListView rankListView;

    BookHotListAdapter hotAdapter = null;

    RankListAdapter rankAdapter = null;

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
        super.onViewCreated(view, savedInstanceState);
        hotGrid.setNumColumns(COLUMN_COUNT);
        hotAdapter = new BookHotListAdapter(getActivity(), COLUMN_COUNT);
        hotGrid.setAdapter(hotAdapter);
        hotGrid.setOnItemClickListener(this);
        rankAdapter = new RankListAdapter(getActivity());
        rankListView.setAdapter(rankAdapter);
        rankListView.setOnItemClickListener(this);
        loadHotBooks();
        loadRanks();
    }

    private void loadHotBooks() {
        new BookSearchTask(getActivity(), 0, BookSearchTask.BOOK_SEARCH_TYPE._free, 1) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                if (viewDestroyed || data == null) {
                    return;
                }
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
        if (parent == hotGrid) {
            startActivity(BookDetailsActivity.buildIntent(getActivity(), hotAdapter.getItem(position).getData()));
        } else {
            startActivity(BookListActivity.createRankIntent(getActivity(), rankAdapter.getItem(position).getData()));
        }
    }
}
