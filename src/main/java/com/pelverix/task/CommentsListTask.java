/*
 * Fetches up to count comments of one book from the injected BookService. The second argument is
 * always 1, so every run asks for the same first batch, and the list comes back untyped from
 * computeResult for listeners to cast.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Comments;

import java.util.List;

/**
 * Loads the newest comments of a book, at most count of them.
 */
public class CommentsListTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookId;

    private final int count;

    public CommentsListTask(Context context, String bookId, int count) {
        super(context);
        this.bookId = bookId;
        this.count = count;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchComments();
    }

    protected List<Comments> fetchComments() throws Exception {
        return bookService.getComments(bookId, 1, count);
    }
}
