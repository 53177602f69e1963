/*
 * Shows the books in BookDao newest saved first and keeps the list current. onViewCreated shows
 * what is saved at once, then starts a task adding the built-in books and reloads when it ends. A
 * BOOK_SHELF_EVENT comes in through executeEvent and is passed on as a message, so the reload runs
 * in executeMessage. A click opens the reader for online books and for books whose file exists,
 * and the details screen for the rest.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookBuildInAddTask;

import roboguice.inject.InjectView;

/**
 * 书架 tab: the books kept on the device. The built-in books are added once; the list is read
 * again on each BOOK_SHELF_EVENT. A book whose file is here (or an online book) opens in its
 * reader, any other its details.
 */
public class BookShelfFragment extends SuperFragment implements AdapterView.OnItemClickListener {

    @InjectView(R.id.fg_book_shelf_lv)
    ListView listView;

    @InjectView(R.id.fg_book_shelf_empty)
    TextView emptyView;

    @Inject
    BookDao bookDao;

    /**
     * Created in onViewCreated; null before that, which executeMessage checks.
     */
    BookListAdapter adapter = null;

    @Override
    protected int getContentView() {
        return R.layout.fg_book_shelf;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书架");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new BookListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The saved books are shown before the built-in task ends, so the shelf does not wait on
        // it.
        loadBooks();
        new BookBuildInAddTask(getActivity()) {
            @Override
            protected boolean shouldShowError() {
                // A failure of the built-in task shows no error; the shelf keeps what is saved.
                return false;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                if (!viewDestroyed) {
                    loadBooks();
                }
            }
        }.execute();
    }

    private void loadBooks() {
        // Rebuilt from the database each time, so removed books disappear and the newest saved
        // stays on top.
        adapter.clearItems();
        for (Book book : bookDao.getAllBooks()) {
            adapter.addItem(book, null);
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when no book is saved.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        // Events come on a worker thread; the list is read again on the UI thread.
        if (event.getWhat() == SettingService.BOOK_SHELF_EVENT) {
            sendEmptyMessage(SettingService.BOOK_SHELF_EVENT);
        }
    }

    @Override
    public void executeMessage(Message message) {
        super.executeMessage(message);
        // Skips the reload when the view is gone or the adapter is not created yet.
        if (message.what == SettingService.BOOK_SHELF_EVENT && !viewDestroyed && adapter != null) {
            loadBooks();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Book book = adapter.getItem(position).getData();
        // An online book needs no local file; a local book opens only when its file exists.
        if (book.getBookType() == Book.BookType.ONLINE || isBookFileHere(book)) {
            BookDetailsActivity.openBook(book, getActivity());
        } else {
            startActivity(BookDetailsActivity.buildIntent(getActivity(), book));
        }
    }

    private static boolean isBookFileHere(Book book) {
        try {
            // An exception from the file check counts as no file, so the book opens its details
            // instead.
            return BookDetailsActivity.isBookFileExists(book);
        } catch (Exception e) {
            // A type without a local file path (PDFV2, unknown)
            return false;
        }
    }
}
