/*
 * Fetches one page of an author's books from the injected BookService. The author name and page
 * are fixed in the constructor, and computeResult hands back fetchBooks' list as a plain Object,
 * so listeners cast it to List<Book>.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads one page of the books written by an author.
 */
public class BookListByAuthorNameTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String authorName;

    /**
     * The page number is sent unchanged with each request, and nothing here checks its range.
     */
    private final int page;

    public BookListByAuthorNameTask(Context context, String authorName, int page) {
        super(context);
        this.authorName = authorName;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        return bookService.getBooksByAuthor(authorName, page);
    }
}
