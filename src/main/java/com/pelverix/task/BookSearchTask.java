/*
 * Puts a one-hour file cache in front of BookService's category search. searchBooks turns the enum
 * into the request type and the cache key, returns a cached non-empty list when allowed, and
 * otherwise asks the server and rewrites the file. setIgnoreCache only takes effect if it is
 * called before the task runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Loads one page of the books of a category (0 = every category) in a sort order. Each page is
 * kept in a cache file for an hour; setIgnoreCache(true) asks the server again.
 */
public class BookSearchTask extends BaseRoboAsyncTask {

    /**
     * Sort orders; the name without its leading "_" is sent as the search type.
     */
    public enum BOOK_SEARCH_TYPE {_free, _new, _comments, _recommended, _realfree}

    @Inject
    BookService bookService;

    private final int categoryId;

    private final BOOK_SEARCH_TYPE searchType;

    private final int page;

    private boolean ignoreCache = false;

    public BookSearchTask(Context context, int categoryId, BOOK_SEARCH_TYPE searchType, int page) {
        super(context);
        this.categoryId = categoryId;
        this.searchType = searchType;
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return searchBooks();
    }

    /**
     * A cache file younger than an hour answers unless the cache is ignored. An unreadable cache
     * file is deleted. Only a non-empty answer from the server is cached.
     */
    protected List<Book> searchBooks() throws Exception {
        // Drops the leading underscore, e.g. _recommended becomes "recommended"; the same text
        // goes to the server and into the cache key.
        String type = searchType.name().substring(1);
        // There is one file per category, type and page, e.g. type "new" on page 2 gives the key
        // "new_2".
        String cachePath = PathUtil.getBookListPath(categoryId, type + "_" + page);
        File cacheFile = new File(cachePath);
        // The anonymous subclass keeps the generic List<Book> type for Gson, so items are read as
        // Book objects.
        Type bookListType = new TypeToken<List<Book>>() {
        }.getType();
        if (!ignoreCache && cacheFile.exists()
                && System.currentTimeMillis() - cacheFile.lastModified() < oneHourMillis) {
            try {
                List<Book> cached = GsonUtil.getGson().fromJson(IOUtil.getFileForText(cachePath), bookListType);
                // A null or empty cached list falls through to the server.
                if (cached != null && cached.size() > 0) {
                    return cached;
                }
            } catch (Exception e) {
                // After the delete, the next run finds no file instead of failing on it again.
                IOUtil.deleteFile(cacheFile);
            }
        }
        List<Book> books = bookService.getBooksByCategory(categoryId, type, page);
        // Empty answers are not cached, so they never stand in for the server for an hour.
        if (books != null && books.size() > 0) {
            try {
                IOUtil.saveFileForText(cachePath, GsonUtil.getGson().toJson(books));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return books;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }
}
