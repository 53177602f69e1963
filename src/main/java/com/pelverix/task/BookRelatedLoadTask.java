/*
 * Fetches the books related to one book id from the injected BookService; computeResult returns
 * the list as a plain Object, so listeners cast it to List<Book>.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads the books that readers of a book also like.
 */
public class BookRelatedLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    /**
     * No page number is sent, so each task makes a single request.
     */
    private final String bookId;

    public BookRelatedLoadTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getRelatedBooks(bookId);
    }
}
