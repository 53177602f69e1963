/*
 * Fetches the store's category list from the injected BookService. computeResult returns it as a
 * plain Object, so listeners cast it to List<Category>. The task takes no arguments, so one task
 * serves any screen that needs categories.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Category;

import java.util.List;

/**
 * Loads the book categories of the store.
 */
public class CategoryLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public CategoryLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchCategories();
    }

    protected List<Category> fetchCategories() throws Exception {
        return bookService.getCategories();
    }
}
