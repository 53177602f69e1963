/*
 * Logs in with a phone number and password, then makes the device account match the returned user.
 * A null user throws; otherwise the user is tagged with the phone platform value and its lgaxy is
 * set to the given password. With no account, one named by the user id is created. If the first
 * account already has that id, its password and data are refreshed; otherwise it is removed and a
 * new one is added only if removal succeeded. The user is saved in every case that does not throw.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.pelverix.account.AccountUtils;
import com.pelverix.activity.LoginActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.User;

import java.util.concurrent.TimeUnit;

public class UserLoginByPhoneNumberTask extends BaseRoboAsyncTask<User> {

    @Inject
    AccountManager accountManager;
    @Inject
    UserService userService;

    @Inject
    UserDao userDao;

    private final String phoneNumber;
    private final String password;

    public UserLoginByPhoneNumberTask(Context context, String phoneNumber, String password) {
        super(context);
        this.phoneNumber = phoneNumber;
        this.password = password;
    }

    @Override
    protected int getRetryCount() {
        // The base task retries the whole login once on failure.
        return 1;
    }

    public User loginByPhoneNumber() throws Exception {

        User u = userService.loginByPhone(this.phoneNumber, this.password);

        if (u != null) {
            u.setPlatform("youloft");
            // lgaxy holds the password exactly as given here.
            u.setLgaxy(this.password);
        } else {
            throw new Exception("登录失败");
        }
        Account account = null;

        Account[] accounts = AccountUtils.getAccounts(accountManager);

        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
        if (account == null) {//账户不存在,保存本地账户
            saveAccount(password,u);
        } else {
            // Accounts are named by user id (see saveAccount), so the name is compared with the
            // user id, not the phone number.
            if (account.name.equalsIgnoreCase(u.getUserID())) {//账户已存在并且和当前登录用户账户相同,更新密码
                accountManager.setPassword(account, this.password);
                accountManager.setUserData(account, "uid", u.getUserID());
                accountManager.setUserData(account, "pwd", this.password);
                // login_name is taken from the server's phone number, not from the typed value.
                accountManager.setUserData(account, "login_name", u.getTel());
            } else {
                //相反,删除当前,重新保存本地账户
                boolean removed = accountManager.removeAccount(account, null, null).getResult(5, TimeUnit.SECONDS);
                // If removal returns false, no new account is added but the user is still saved
                // below.
                if (removed) {
                    saveAccount(password,u);
                }
            }
        }
        userDao.saveUser(u);
        return u;
    }

    /**
     * Creates the account named by user id, with the password both as the account password and as
     * "pwd" data for the other tasks' fallback.
     */
    private void saveAccount(String password,User u){
        Account account = new Account(u.getUserID(), LoginActivity.getAccountType());
        Bundle userData = new Bundle();
        userData.putString("uid", u.getUserID());
        userData.putString("pwd", password);
        userData.putString("login_name", u.getTel());
        accountManager.addAccountExplicitly(account, password, userData);
    }


    @Override
    public User computeResult() throws Exception {
        return loginByPhoneNumber();
    }

}
