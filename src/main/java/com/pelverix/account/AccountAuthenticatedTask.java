/*
 * Base for background tasks that need the signed-in account. computeResult finds the account
 * through AccountManager, reads its password with a fallback to user data, and checks that UserDao
 * holds a User for that account name. If no User is found, it removes the account, clears the
 * stored users and fails the task. Otherwise it passes the account to the subclass's
 * runWithAccount, and getAccount and getPassword return the stored values once computeResult has
 * run.
 */
package com.pelverix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.User;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public abstract class AccountAuthenticatedTask<ResultT> extends BaseRoboAsyncTask<ResultT> {

    @Inject
    protected UserDao userDao;
    @Inject
    protected Activity activity;

    private Account account = null;
    private String password = null;

    public AccountAuthenticatedTask(Context context) {
        super(context);
    }

    public AccountAuthenticatedTask(Context context, Handler handler) {
        super(context, handler);
    }

    public AccountAuthenticatedTask(Context context, Handler handler, Executor executor) {
        super(context, handler, executor);
    }

    public AccountAuthenticatedTask(Context context, Executor executor) {
        super(context, executor);
    }

    @Override
    protected ResultT computeResult() throws Exception {
        final AccountManager manager = AccountManager.get(activity);
        final Account account = AccountUtils.getAccount(manager, activity);
        // the password may also be stored as user data under "pwd"
        password = manager.getPassword(account);

        // A password that is null or only whitespace triggers the fallback; a blank fallback value
        // leaves the original password in place.
        if(password==null || password.trim().length() ==0){
            String pwd = manager.getUserData(account,"pwd");
            if(pwd!=null && pwd.trim().length()>0){
                password = pwd;
            }
        }

        this.account = account;

        // Without a matching User row the task removes the account and throws, so runWithAccount
        // is never reached.
        User user = userDao.getUser(account.name);
        if (user == null) {
            this.removeAccount(manager, account);
            throw new Exception("请退现后重新登录");
        }

        return this.runWithAccount(account);
    }

    private boolean removeAccount(AccountManager manager, Account account) {
        boolean deleted = false;
        try {
            AccountManagerFuture<Boolean> result = manager.removeAccount(account, null, null);
            // Waits up to ten seconds for the removal. Stored users are deleted only when removal
            // reports success; any exception, including a timeout, is printed and gives false.
            deleted = result.getResult(10, TimeUnit.SECONDS);
            if (deleted) {
                userDao.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static String lgaxyOf(User user) {
        return (user != null) ? user.getLgaxy() : null;
    }

    @Override
    protected int getRetryCount() {
        return 0;
    }

    protected abstract ResultT runWithAccount(Account account) throws Exception;


    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Cancellations are dropped silently; every other exception goes to the base handler.
        if (!(e instanceof OperationCanceledException)) {
            super.onException(e);
        }
    }

    public Account getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

}
