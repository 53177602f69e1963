/*
 * Fetches one page of a rank list's books. The Rank object is kept, only its ID goes to
 * BookService, and the list is returned untyped from computeResult.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.Rank;

import java.util.List;

/**
 * Loads one page of the books of a rank list.
 */
public class BookRankListLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final Rank rank;

    private final int page;

    public BookRankListLoadTask(Context context, Rank rank, int page) {
        super(context);
        this.rank = rank;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchBooks();
    }

    protected List<Book> fetchBooks() throws Exception {
        // A null rank given to the constructor fails here, when the task runs, not at
        // construction.
        return bookService.getBooksByRank(rank.getID(), page);
    }
}
