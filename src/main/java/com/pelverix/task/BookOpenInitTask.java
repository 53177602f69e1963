/*
 * Fetches the initial shelf books, typed as List<Book>. The request lives in a static method, so
 * callers can also run it outside a task.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import java.util.List;

/**
 * Loads the built-in books that a new shelf opens with. BookBuildInAddTask adds them to the shelf
 * once for each app type.
 */
public class BookOpenInitTask extends BaseRoboAsyncTask<List<Book>> {

    public BookOpenInitTask(Context context) {
        super(context);
    }

    @Override
    protected List<Book> computeResult() throws Exception {
        return getOpenedBooks();
    }

    /**
     * Asks the server, so it must run off the main thread.
     */
    public static List<Book> getOpenedBooks() throws Exception {
        // A static method has no injected field, so it builds a fresh BookService on each call.
        return new BookService().getOpenInitBooks();
    }
}
