/*
 * Runs one store search in the background: computeResult returns fetchBooks's list for the key
 * words and page number given at construction. Each further page needs a new task with the next
 * page number.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Searches the store for books matching the key words, one page at a time.
 */
public class BookKeyWorsSearchTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String keyWords;

    private final int page;

    public BookKeyWorsSearchTask(Context context, String keyWords, int page) {
        super(context);
        this.keyWords = keyWords;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        // Key words and page go to the service unchanged; nothing here trims them or checks the
        // range.
        return bookService.searchBooks(keyWords, page);
    }
}
