/*
 * Stores itself in a static field on start, then initialises preferences, storage paths, the image
 * loader and the task service in that order. Every static helper reaches the platform through that
 * instance, so none may be called before onCreate. The signed-in user comes from the first account
 * in the platform AccountManager: its name serves as user id, user name and account name, and its
 * password serves as access token. Screen height is cached from activities, and config info is a
 * shared, volatile slot. Manifest meta-data and the default preferences left by the old app
 * version are read on each call.
 */
package com.pelverix.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.task.TaskService;
import com.pelverix.account.AccountUtils;
import com.pelverix.model.ConfigInfo;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

/**
 * The application: sets up preferences, storage folders, the image loader and the task service
 * when it starts, and holds what the screens share: the signed-in account, the server's config
 * info, the channel and the screen size.
 */
public class SupperApplication extends BaseApplication {

    /** Preference keys of the account saved by the old version of the app (default preferences). */
    public static final String OLD_USERNAME_KEY = "username";
    public static final String OLD_PASSWORD_KEY = "password";

    /**
     * Set once in onCreate. getAppContext, getMetaData, getAppKey and the account and preference
     * helpers all dereference it.
     */
    private static SupperApplication instance = null;

    /**
     * Volatile, so a value set by setConfigInfo on one thread is seen by readers on others.
     */
    private static volatile ConfigInfo configInfo = null;

    /**
     * 0 means not read yet. getScreenHeight then falls back to the application's display metrics.
     */
    private static int screenHeight = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // PathUtil reads the package name through getInstance when it loads.
        instance = this;
        // ShareRefrenceUtil is initialised first. The storage base path is resolved before the
        // folders are created, and both come before the image loader and task service start.
        ShareRefrenceUtil.init(this);
        PathUtil.resolveBasePath(this);
        PathUtil.createDirectories();
        ImageLoaderUtil.initImageLoader(this);
        TaskService.init(this);
    }

    public static SupperApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Called by the home screen when it starts: the same as {@link #updateActivity(Activity)}.
     */
    public static void initActivity(Activity activity) {
        updateActivity(activity);
    }

    /**
     * Reads the screen size from the activity (called on each creation, and again when the
     * orientation had to be changed).
     */
    public static void updateActivity(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Only the height is kept. It is re-read on each call, so a change of orientation replaces
        // it.
        screenHeight = dm.heightPixels;
    }

    public static int getScreenHeight() {
        // A value of 0 or less means no activity has reported a height yet, so it is read from the
        // application context and cached.
        if (screenHeight <= 0) {
            screenHeight = getAppContext().getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    /**
     * @return the server's config info (download hosts and retries), null until it was loaded
     */
    public static ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public static void setConfigInfo(ConfigInfo info) {
        configInfo = info;
    }

    private static Account getAccount() {
        Account[] accounts = AccountUtils.getAccounts(AccountManager.get(getAppContext()));
        // The first account is taken as the signed-in user. A null or empty list means no one is
        // signed in, and every account getter then returns null.
        return accounts != null && accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The id of the signed-in user (named so because Context has an instance getUserId()).
     *
     * @return the name of the app's Android account, null when no one is signed in
     */
    public static String getCurrentUserId() {
        Account account = getAccount();
        return account == null ? null : account.name;
    }

    /** The user name the server knows the signed-in user by: the user id. */
    public static String getUserName() {
        return getCurrentUserId();
    }

    /** The name of the signed-in account: the user id. */
    public static String getAccountName() {
        return getCurrentUserId();
    }

    /**
     * @return the password of the signed-in account (from the user data "pwd" when the account
     * has none), which the server takes as access token; null when no one is signed in
     */
    public static String getAccessToken() {
        Account account = getAccount();
        if (account == null) {
            return null;
        }
        AccountManager manager = AccountManager.get(getAppContext());
        String pwd = manager.getPassword(account);
        // A blank password, including one of only spaces, falls back to the "pwd" user data, which
        // may itself be null.
        if (pwd == null || pwd.trim().length() == 0) {
            pwd = manager.getUserData(account, "pwd");
        }
        return pwd;
    }

    private static String getMetaData(String name, String defaultValue) {
        try {
            // The manifest meta-data is read on every call without caching. Any failure is printed
            // and the default is returned.
            ApplicationInfo info = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(name) != null) {
                // Meta-data values can come back typed, for example an Integer for a numeric
                // channel such as 42. String.valueOf turns them into "42".
                return String.valueOf(info.metaData.get(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * @return the app key of this build (manifest meta-data UMENG_APPKEY, else the package name)
     */
    public static String getAppKey() {
        // A build without the meta-data uses its package name as the key.
        return getMetaData("UMENG_APPKEY", instance.getPackageName());
    }

    /**
     * @return the channel this build is published on (manifest meta-data UMENG_CHANNEL, else
     * "default")
     */
    public static String getChannelId() {
        return getMetaData("UMENG_CHANNEL", "default");
    }

    private static SharedPreferences getOldPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * @return the user name of the account the old version of the app saved, null when none
     */
    public static String getOldUsername() {
        return getOldPreferences().getString(OLD_USERNAME_KEY, null);
    }

    /**
     * @return the password of the account the old version of the app saved, null when none
     */
    public static String getOldPassword() {
        return getOldPreferences().getString(OLD_PASSWORD_KEY, null);
    }

    /**
     * Forgets the account the old version of the app saved.
     *
     * @return true when the preferences were written
     */
    public boolean removeOldAccount() {
        // commit writes synchronously and reports success. Both old keys go in one edit, so they
        // are removed together or not at all.
        return getOldPreferences().edit().remove(OLD_USERNAME_KEY).remove(OLD_PASSWORD_KEY).commit();
    }
}
