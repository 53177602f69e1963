/*
 * Asks BookService which chapters of one book the signed-in account has bought, using a user name
 * derived from the account name. The IDs are returned as the keys of a HashMap so that callers can
 * test membership with containsKey.
 */
package com.pelverix.task.online;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.http.BookService;
import com.pelverix.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 获取指定图书在线章节中用户已经购买的章节
 */
public class GetChapterIdListForAlreadyBoughtTask extends AccountAuthenticatedTask {


    @Inject
    BookService bookService;

    String bookId;

    public GetChapterIdListForAlreadyBoughtTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object runWithAccount(Account account) throws Exception {
        return fetchBoughtChapterIds(account);
    }

    protected HashMap<String, String> fetchBoughtChapterIds(Account account) throws Exception {
        String userName = StringUtil.toUserName(account.name);
        HashMap<String, String> retData = new HashMap<String, String>();
        List<String> chapterIds = bookService.getBoughtChapterIds(bookId, userName);
        if (chapterIds != null && chapterIds.size() > 0) {
            for (String cid : chapterIds) {
                // Values are always null and only the keys carry meaning; duplicate IDs collapse
                // to one key, and a null or empty reply gives an empty map.
                retData.put(cid, null);
            }
        }
        return retData;
    }

}
