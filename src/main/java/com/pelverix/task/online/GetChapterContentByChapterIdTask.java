/*
 * Fetches one chapter's content from BookService for the signed-in account. runWithAccount passes
 * the account to fetchChapterContent, which derives the user name from the account name with
 * StringUtil, takes the access token from getPassword and requests the chapter with the false
 * flag, the same request loadChapterContent makes for free chapters. Nothing is cached or saved.
 */
package com.pelverix.task.online;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.http.BookService;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.util.StringUtil;

/**
 * 通过章节ID获取章节内容
 */
public class GetChapterContentByChapterIdTask extends AccountAuthenticatedTask {

    @Inject
    BookService bookService;

    String chapterId;

    String bookId;

    public GetChapterContentByChapterIdTask(Context context, String chapterId, String bookId) {
        super(context);
        this.chapterId = chapterId;
        this.bookId = bookId;
    }

    @Override
    protected Object runWithAccount(Account account) throws Exception {
        return fetchChapterContent(account);
    }


    protected OnLineChapterContent fetchChapterContent(Account account) throws Exception {
        String userName = StringUtil.toUserName(account.name);
        String accessToken = getPassword();
        return bookService.getChapterContent(userName, chapterId, accessToken, false, bookId);
    }


}
