/*
 * Fetches a page of the account's uploaded books using the normalized account name and the stored
 * password. On success it casts the untyped result back to List<Book> and passes it to
 * onBooksLoaded, which subclasses override.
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

import java.util.List;

/**
 * Loads one page of the books the signed-in user uploaded. The loaded books are handed to
 * onBooksLoaded.
 */
public class MyUploadBooksLoadTask extends AccountAuthenticatedTask {

    @Inject
    BookService bookService;

    private final int page;

    public MyUploadBooksLoadTask(Context context, int page) {
        super(context);
        this.page = page;
    }

    @Override
    protected Object runWithAccount(Account account) throws Exception {
        return fetchUploads(account);
    }

    protected List<Book> fetchUploads(Account account) throws Exception {
        String userId = StringUtil.normalize(account.name);
        String password = getPassword();
        // With no stored password, the task fails before any request.
        if (TextUtils.isEmpty(password)) throw new Exception("请重新登录");
        return bookService.getUploadedBooks(userId, password, page);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccess(Object books) throws Exception {
        // The cast is unchecked but holds, since fetchUploads is the only source of the result.
        onBooksLoaded((List<Book>) books);
    }

    /**
     * Receives the loaded books, null or empty when there are none.
     */
    protected void onBooksLoaded(List<Book> books) throws Exception {
    }
}
