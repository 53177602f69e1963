/*
 * Fetches one page of a series' books from the injected BookService. The series id and page are
 * fixed at construction, and computeResult returns the list untyped for listeners to cast to
 * List<Book>.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads one page of the books of a special (series).
 */
public class BookSpecialLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String seriesId;

    /**
     * Sent unchanged; the next page needs a new task.
     */
    private final int page;

    public BookSpecialLoadTask(Context context, String seriesId, int page) {
        super(context);
        this.seriesId = seriesId;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getBooksBySpecial(seriesId, page);
    }
}
