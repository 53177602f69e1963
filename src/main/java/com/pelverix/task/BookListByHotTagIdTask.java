/*
 * Fetches one page of books under a hot tag id from the injected BookService. The tag id and page
 * are fixed at construction, and the list comes back untyped through computeResult, so listeners
 * cast it to List<Book>.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads one page of the books under a hot tag.
 */
public class BookListByHotTagIdTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String hotTagId;

    private final int page;

    public BookListByHotTagIdTask(Context context, String hotTagId, int page) {
        super(context);
        this.hotTagId = hotTagId;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getBooksByHotTag(hotTagId, page);
    }
}
