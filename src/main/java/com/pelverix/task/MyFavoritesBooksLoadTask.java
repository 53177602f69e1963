/*
 * Fetches a page of the account's favorite books with the stored password and records their ids in
 * a static set shared by every instance. Other code reads and edits that set through the static
 * methods, so it lasts as long as the process and carries over from one task to the next.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.util.StringUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads one page of the signed-in user's favorite books. It also keeps the ids of the favorites
 * known in this process, which the book screens read through isFavorite: page 1 replaces them,
 * later pages add to them, and logins and collect tasks update them.
 */
public class MyFavoritesBooksLoadTask extends AccountAuthenticatedTask {

    /**
     * Wrapped with Collections.synchronizedSet because tasks add ids on worker threads while
     * screens read them.
     */
    private static final Set<String> favoriteBookIds = Collections.synchronizedSet(new HashSet<String>());

    @Inject
    BookService bookService;

    private final int page;

    public MyFavoritesBooksLoadTask(Context context, int page) {
        super(context);
        this.page = page;
    }

    @Override
    protected Object runWithAccount(Account account) throws Exception {
        return fetchFavorites(account);
    }

    protected List<Book> fetchFavorites(Account account) throws Exception {
        // The same user id form as BookCollectTask, which adds and removes favorites.
        String userId = StringUtil.normalize(account.name);
        String password = getPassword();
        // With no stored password, the request stops with a message asking the user to log in
        // again.
        if (TextUtils.isEmpty(password)) throw new Exception("请重新登录");

        List<Book> books = bookService.getFavoriteBooks(userId, password, page);
        // The set is cleared only after the request returns, so a failed first-page load keeps the
        // old ids, and a null first page leaves the set empty.
        if (page == 1) {
            clearFavoriteBookIds();
        }
        if (books != null) {
            for (Book b : books) {
                addFavoriteBookId(b.getBookID());
            }
        }
        return books;
    }

    public static boolean isFavorite(String bookId) {
        return bookId != null && favoriteBookIds.contains(bookId);
    }

    public static void addFavoriteBookId(String bookId) {
        if (bookId != null) {
            favoriteBookIds.add(bookId);
        }
    }

    public static void removeFavoriteId(String bookId) {
        if (bookId != null) {
            favoriteBookIds.remove(bookId);
        }
    }

    public static void clearFavoriteBookIds() {
        favoriteBookIds.clear();
    }
}
