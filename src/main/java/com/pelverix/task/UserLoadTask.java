/*
 * Returns the current user for the first account. It prefers the locally stored User and refreshes
 * from the server only when forced or when none is stored. A refresh needs network and a password,
 * taken in order from the account password, the "pwd" user data, and the AES-decrypted lgaxy of
 * the stored user. If either is missing, the stored user (possibly null) is returned. A successful
 * login keeps the old lgaxy, is saved, and becomes both currentUser and the user held by
 * ShareRefrenceUtil.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.utils.AESUtil;
import com.core.sdk.utils.NetworkUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.account.AccountUtils;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.http.UserService;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

public class UserLoadTask extends BaseRoboAsyncTask<User> {

    @Inject
    UserDao userDao;
    @Inject
    UserService userService;
    @Inject
    NetworkUtil networkUtil;

    /**
     * When true, a stored user does not short-circuit the server refresh.
     */
    boolean force=false;

    /**
     * Reloaded from the database on every call and replaced after a successful login.
     */
    User currentUser=null;

    public UserLoadTask(Context context,boolean force) {
        super(context);
        this.force=force;
    }

    @Override
    protected int getRetryCount() {
        // The base task retries loadUser once on failure.
        return 1;
    }

    public User loadUser() throws Exception
    {
        User u = null;
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = AccountUtils.getAccounts(accountManager);
        Account account = null;
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
        if (account == null) {
            throw new UserNeverLoginedException("");
        } else {
            String loginName = account.name;
            //从本地数据库获取用户信息
            currentUser = userDao.getUser(loginName);
            // The cached path also publishes the user to ShareRefrenceUtil before returning.
            if(!force&&currentUser!=null){
                ShareRefrenceUtil.setUser(currentUser);
                return currentUser;
            }

            if(!networkUtil.isAvailable(getContext())){
                // Offline, the stored user is returned as is, and ShareRefrenceUtil is not
                // updated.
                return currentUser;
            }

            String pwd = accountManager.getPassword(account);
            if (pwd == null || pwd.trim().length() == 0) {
                String storedPwd = accountManager.getUserData(account, "pwd");
                if (storedPwd != null && storedPwd.trim().length() > 0) {
                    pwd = storedPwd;
                }
            }
            //AccountManager密码为空，直接从数据库中拿
            if (pwd == null || pwd.trim().length() == 0) {
                if (currentUser != null) {
                    try {
                        // Decryption errors are swallowed; an empty password then returns the
                        // stored user below.
                        pwd = AESUtil.decrypt(loginName, currentUser.getLgaxy());
                    } catch (Exception ex) {
                    }
                }
            }
            if (pwd == null || pwd.trim().length() == 0) {
                return currentUser;
            }
            String platform=null;
            if(currentUser!=null){
                platform=currentUser.getPlatform();
            }
            // A known platform gets up to two tries with its own login method, compared
            // case-insensitively.
            if(platform!=null&&platform.trim().length()>0){
                for (int i = 1; i <= 2; i++) {
                    try {
                        if (platform.equalsIgnoreCase("youloft")) {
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
            }else{
                // An unknown platform alternates the methods: validateUser on odd i, loginByPhone
                // on even i. The platform of whichever call succeeds is recorded.
                for (int i = 1; i <= 4; i++) {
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
                // lgaxyOf receives the previously stored user before it is replaced, so it may
                // receive null.
                u.setLgaxy(AccountAuthenticatedTask.lgaxyOf(currentUser));
                userDao.saveUser(u);
                this.currentUser = u;
                ShareRefrenceUtil.setUser(u);
            }

        }
        // When a forced refresh fails, the stored user is returned; when nothing is stored, the
        // result is null.
        return currentUser;
    }

    @Override
    protected final boolean shouldShowError() {
        return false;
    }

    @Override
    public User computeResult() throws Exception {
        return loadUser();
    }

    protected void handleUser(User user) throws Exception{
        super.onSuccess(user);
    }

    @Override
    protected void onSuccess(User user) throws Exception {
        // Delegates to handleUser so subclasses can hook in while still reaching the base
        // onSuccess.
        handleUser(user);
    }
}
