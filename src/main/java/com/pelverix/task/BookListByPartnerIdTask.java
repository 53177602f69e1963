/*
 * Fetches one page of a partner's books from the injected BookService. The partner id and page are
 * fixed in the constructor, and the list is returned untyped from computeResult, so listeners cast
 * it back to List<Book>.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads one page of the books of a partner (the uploader that supplies them).
 */
public class BookListByPartnerIdTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String partnerId;

    /**
     * Sent as it is with the request; the next page needs a new task.
     */
    private final int page;

    public BookListByPartnerIdTask(Context context, String partnerId, int page) {
        super(context);
        this.partnerId = partnerId;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getBooksByPartner(partnerId, page);
    }
}
