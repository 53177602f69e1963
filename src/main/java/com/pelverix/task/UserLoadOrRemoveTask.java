/*
 * Validates the first device account against the server, then either re-registers it under the
 * server's user id or removes it. Accounts with a "uid" user data entry count as already converted
 * and return the stored User with accountType 2. Otherwise the password comes from the account, or
 * from AES-decrypting the stored user's lgaxy with the login name. With no password, or when every
 * login attempt fails, the account is removed along with all stored users. On success the old
 * account is replaced by one named by the user id, and the user is saved.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.core.sdk.utils.AESUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountUtils;
import com.pelverix.activity.LoginActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.http.UserService;
import com.pelverix.model.User;

import java.util.concurrent.TimeUnit;

public class UserLoadOrRemoveTask extends BaseRoboAsyncTask<User> {

    @Inject
    UserDao userDao;
    @Inject
    UserService userService;


    /**
     * 1 unless the account carries a "uid" entry, in which case loadUser sets it to 2.
     */
    private int accountType=1;

    public UserLoadOrRemoveTask(Context context) {
        super(context);
    }

    @Override
    protected int getRetryCount() {
        // The base task does no retries; loadUser repeats its own login attempts.
        return 0;
    }

    public int getAccountType(){
        return this.accountType;
    }

    public User loadUser() throws Exception
    {

        User u=null;

        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = AccountUtils.getAccounts(accountManager);
        Account account = null;
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
        if (account == null) {
            // No account at all is reported as a never-logged-in error, not as a null user.
            throw new UserNeverLoginedException("");
        } else {
            String loginName = account.name;
            User preUser = userDao.getUser(loginName);
            String uid = accountManager.getUserData(account, "uid");
            if (uid != null && uid.trim().length() > 0) {
                accountType=2;
                // Returns the stored user without contacting the server; this may be null if the
                // database has none.
                u=preUser;
            }else{
                String pwd = accountManager.getPassword(account);

                if (pwd == null || pwd.trim().length() == 0) {
                    if (preUser != null) {
                        try {
                            // Decryption errors are swallowed, leaving the password empty, which
                            // leads to removal below.
                            pwd = AESUtil.decrypt(loginName, preUser.getLgaxy());
                        } catch (Exception ex) {
                        }
                    }
                }

                if (pwd == null || pwd.trim().length() == 0) {

                    // The account is removed and the method returns null.
                    this.removeAccount(accountManager,account);
                } else {

                    if (preUser != null) {//加载过账户
                        String platform = preUser.getPlatform();
                        // With a known platform, the same login method is tried up to twice,
                        // stopping at the first user returned.
                        for (int i = 0; i < 2; i++) {
                            try {
                                // The phone platform value selects loginByPhone; any other value
                                // uses validateUser.
                                if (platform != null && platform.equals("youloft")) {
                                    u = userService.loginByPhone(loginName, pwd);
                                } else {
                                    u = userService.validateUser(loginName, pwd);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (u != null) {
                                u.setPlatform(platform);
                                break;
                            }
                        }
                    } else {
                        // With no stored user, the two methods alternate: odd i uses validateUser,
                        // even i uses loginByPhone. Each is tried twice, and the platform of the
                        // successful call is recorded.
                        for (int i = 1; i <= 4; i++) {
                            String platform = null;
                            try {
                                if (i % 2 == 0) {
                                    platform = "youloft";
                                    u = userService.loginByPhone(loginName, pwd);
                                } else {
                                    platform = "qq";
                                    u = userService.validateUser(loginName, pwd);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (u != null) {
                                u.setPlatform(platform);
                                break;
                            }
                        }
                    }

                    if (u != null) {
                        // The new account is added only if removal succeeded. Removal also deletes
                        // all users, so after saveUser this user is the only one stored.
                        if(this.removeAccount(accountManager, account)){
                            Account newAccount = new Account(u.getUserID(), LoginActivity.getAccountType());
                            Bundle userData = new Bundle();
                            userData.putString("uid", u.getUserID());
                            // The password is kept both as the account password and as "pwd" data,
                            // which the other tasks read as a fallback.
                            userData.putString("pwd", pwd);
                            userData.putString("login_name", loginName);
                            accountManager.addAccountExplicitly(newAccount, pwd, userData);

                            userDao.saveUser(u);
                        }

                    }else{
                        // Failed login with a known password also removes the account; the method
                        // returns null.
                        this.removeAccount(accountManager,account);
                    }
                }
            }
        }

        return u;
    }

    /**
     * Waits up to 10 seconds. A timeout or error is printed and gives false, and stored users are
     * deleted only after a confirmed removal.
     */
    private boolean removeAccount(AccountManager accountManager,Account account){
        boolean removed=false;
        try {
            removed = accountManager.removeAccount(account, null, null)
                    .getResult(10L, TimeUnit.SECONDS);
            if(removed){
                userDao.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return removed;
    }

    @Override
    public User computeResult() throws Exception {
       return loadUser();
    }

    @Override
    protected final boolean shouldShowError() {
        return false;
    }

    @Override
    protected void onSuccess(User user) throws Exception {
        // Routed through handleUser so subclasses can override it and still reach the base
        // onSuccess through super.
        handleUser(user);
    }

    protected void handleUser(User user) throws Exception{
        super.onSuccess(user);
    }
}
