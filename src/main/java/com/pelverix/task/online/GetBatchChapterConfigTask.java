/*
 * Wraps one BookService.getBatchChapterConfigs call as a background task. The book's ID and the
 * start chapter given to the constructor are passed through unchanged, and the returned list of
 * OnLineBatchChapterConfig is the result.
 */
package com.pelverix.task.online;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineBatchChapterConfig;

import java.util.List;

/**
 * Loads the batch-buy choices of an online book from a start chapter ("-1" when the buy starts
 * at the first priced chapter): the chapter count, the price and the last chapter of each.
 */
public class GetBatchChapterConfigTask extends BaseRoboAsyncTask {

    /**
     * Set by field injection, not by the constructor, so it stays null until the task's fields
     * have been injected.
     */
    @Inject
    BookService bookService;

    private final Book book;

    private final String startChapterId;

    /**
     * book must be non-null, but its ID is read only when the task runs, not here.
     */
    public GetBatchChapterConfigTask(Context context, Book book, String startChapterId) {
        super(context);
        this.book = book;
        this.startChapterId = startChapterId;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchConfigs();
    }

    protected List<OnLineBatchChapterConfig> fetchConfigs() throws Exception {
        return bookService.getBatchChapterConfigs(book.getBookID(), startChapterId);
    }
}
