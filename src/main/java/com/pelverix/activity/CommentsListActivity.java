/*
 * Shows a book's comments in a list. createIntent puts the book id under the "bookId" extra, and
 * onCreate reads it back and passes it with MAX_COUNT to CommentsListTask. A progress dialog
 * covers the load, and showComments fills the adapter and toggles the empty view.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.CommentsListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Comments;
import com.pelverix.task.CommentsListTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * All comments of a book, newest first, up to {@link #MAX_COUNT}.
 */
public class CommentsListActivity extends SupperActivity {

    /**
     * The upper limit passed to CommentsListTask with every request.
     */
    private static final int MAX_COUNT = 100;

    @InjectView(R.id.act_comments_list_lv)
    ListView listView;

    @InjectView(R.id.act_comments_list_empty)
    TextView emptyView;

    CommentsListAdapter adapter = null;

    public static Intent createIntent(Context context, String bookId) {
        Intent intent = new Intent(context, CommentsListActivity.class);
        // The key must match the getStringExtra call in onCreate; a missing extra reaches the task
        // as null.
        intent.putExtra("bookId", bookId);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_comments_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书籍评论");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached before the task starts, so showComments always has a list to fill.
        adapter = new CommentsListAdapter(this);
        listView.setAdapter(adapter);
        new CommentsListTask(this, getIntent().getStringExtra("bookId"), MAX_COUNT) {
            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(Object data) throws Exception {
                // The task delivers a plain Object, which is cast to List<Comments> without a
                // check.
                showComments((List<Comments>) data);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure, so the dialog never stays open.
                closeProgressDialog();
            }
        }.execute();
    }

    private void showComments(List<Comments> comments) {
        // Clearing first means a repeated load replaces the rows instead of adding to them. A null
        // result is treated as an empty list.
        adapter.clearItems();
        if (comments != null) {
            for (Comments c : comments) {
                adapter.addItem(c, null);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view shows exactly when no comments were added.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
