/*
 * Adds a book to or removes it from the signed-in user's favorites, chosen by addFlag, once
 * AccountAuthenticatedTask supplies an account. collectBook uses the normalized account name as
 * the user id, requires a stored password and calls BookService. On success it updates the
 * favorite-id cache in MyFavoritesBooksLoadTask to match the server.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.http.BookService;
import com.pelverix.model.User;
import com.pelverix.util.StringUtil;

public class BookCollectTask extends AccountAuthenticatedTask<Boolean> {

    @Inject
    BookService bookService;

    User user = null;

    private String bookId;

    boolean addFlag = false;

    public BookCollectTask(Context context, String bookId, boolean addFlag) {
        super(context);
        this.bookId = bookId;
        this.addFlag = addFlag;
    }

    @Override
    protected Boolean runWithAccount(Account account) throws Exception {
        return collectBook(account);
    }

    protected Boolean collectBook(Account account) throws Exception {
        String userId =StringUtil.normalize(account.name);

        String password = this.getPassword();

        // An empty password throws before any request is made, asking the user to log in again.
        if (TextUtils.isEmpty(password)) throw new Exception("请重新登录");

        boolean success=false;
        if (addFlag) {
            success = bookService.addFavorite(bookId, userId, password, 1);
            // The local cache changes only after the server reports success; a false result leaves
            // it untouched and is returned as is.
            if(success){
                MyFavoritesBooksLoadTask.addFavoriteBookId(bookId);
            }
        } else {
            success = bookService.removeFavorite(bookId, userId, password);
            if(success){
                MyFavoritesBooksLoadTask.removeFavoriteId(bookId);
            }
        }
        return success;
    }

    public boolean getAddFlag() {
        return this.addFlag;
    }

    public String getBookId() {
        return this.bookId;
    }
}
