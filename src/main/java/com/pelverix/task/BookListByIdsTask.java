/*
 * Fetches books for a string of ids from the injected BookService; computeResult returns
 * fetchBooks' list as a plain Object.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads books by id; several ids are joined with ",". One id gives the book whose details are
 * shown.
 */
public class BookListByIdsTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    /**
     * It is passed to the service as given, so several ids must already be joined with commas,
     * e.g. "12,15,40"; nothing here splits or checks it.
     */
    private final String bookIds;

    public BookListByIdsTask(Context context, String bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getBooksByIds(bookIds);
    }
}
