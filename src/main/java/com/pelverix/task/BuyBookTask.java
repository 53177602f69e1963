/*
 * Buys a book for the signed-in account. buyWithAccount needs the stored password, checks the
 * locally saved gold, calls BookService.buyBook, and writes the returned balance back through
 * userDao. The loaded user stays in a field, so getUser can read it after the run.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.User;

/**
 * Buys a whole file book for gold. The price is the book's score; price × 100 is the gold taken.
 * The result is a Boolean, and the signed-in user's local gold is set to what the server leaves.
 */
public class BuyBookTask extends AccountAuthenticatedTask {

    @Inject
    BookService bookService;

    private final Book book;

    private final float price;

    /**
     * Null before the run, and also when no local record exists for the account.
     */
    private User user = null;

    public BuyBookTask(Context context, Book book, float price) {
        super(context);
        this.book = book;
        this.price = price;
    }

    @Override
    protected Object runWithAccount(Account account) throws Exception {
        return buyWithAccount(account);
    }

    /**
     * The local balance is checked first when a local user exists, so too little gold fails
     * without a request; the server checks it again.
     */
    protected Boolean buyWithAccount(Account account) throws Exception {
        String password = getPassword();
        // With no stored password, the task ends before any request.
        if (TextUtils.isEmpty(password)) throw new Exception("请重新登录");

        user = userDao.getUser(account.name);
        // The gold taken is the price times 100, e.g. a price of 1.5 costs 150 gold.
        int cost = (int) (price * 100);
        if (user != null && user.getAndroidGoldNum() < cost) {
            throw new GoldCoinTooLittleException("余额不足，请先充值！");
        }
        float goldLeft = bookService.buyBook(book.getBookID(), account.name, password, price);
        // Without a local user the purchase still succeeds; only the local balance is left
        // untouched.
        if (user != null) {
            user.setAndroidGoldNum(goldLeft);
            userDao.saveUser(user);
        }
        return true;
    }

    public String getBookId() {
        return book.getBookID();
    }

    public User getUser() {
        return user;
    }

    public float getPrice() {
        return price;
    }
}
