/*
 * Lists the books whose progress the account has synced, loaded by UpdateProgressParamLoadTask.
 * onSuccess passes the books to showBooks, which refills the adapter. onItemClick reads the Book
 * back from the tapped row, and a cancelled login closes the screen instead of showing an error.
 */
package com.pelverix.activity;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.task.UpdateProgressParamLoadTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 我的同步：the cloud bookshelf, the books whose reading progress the account has synced with the
 * server; a row opens the book's details.
 */
public class BookSyncListActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_book_sync_list_lv)
    ListView listView;

    @InjectView(R.id.act_book_sync_list_empty)
    TextView emptyView;

    /**
     * Created and attached in onCreate before the task starts, so showBooks and onItemClick can
     * always use it.
     */
    BookListAdapter adapter = null;

    public static Intent createIntent(Context context) {
        return new Intent(context, BookSyncListActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_sync_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("我的同步");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        new UpdateProgressParamLoadTask(this) {
            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                showBooks(books);
            }

            @Override
            protected void onException(Exception ex) throws RuntimeException {
                // Backing out of the login closes the screen.
                if (ex instanceof OperationCanceledException) {
                    finish();
                } else {
                    // Any other failure goes to the task's default handling. The screen stays open
                    // and the list is not filled.
                    super.onException(ex);
                }
            }
        }.execute();
    }

    private void showBooks(List<Book> books) {
        // Clearing first means a repeated call replaces the rows instead of adding to them. A null
        // list is treated as empty.
        adapter.clearItems();
        if (books != null) {
            for (Book book : books) {
                adapter.addItem(book, null);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view follows the adapter's count after the update: 0 rows shows it, any row
        // hides it.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's data is the Book passed to addItem in showBooks.
        Book book = adapter.getItem(position).getData();
        startActivity(BookDetailsActivity.buildIntent(this, book));
    }
}
