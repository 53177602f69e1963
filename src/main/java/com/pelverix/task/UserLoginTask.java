/*
 * Logs a user in with a login name and password on a background task, then makes that user the
 * single Android account on the device. computeResult calls login, which asks UserService for the
 * user and records the credentials in shared static fields under a lock. It then registers the
 * account through saveAccount, which UserOtherPlatformLoginTask reuses, saves the user locally,
 * and refreshes the favorite book ids held by MyFavoritesBooksLoadTask.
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
import com.pelverix.http.BookService;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserLoginTask extends BaseRoboAsyncTask {

	/**
	 * Name from the most recent successful login by any instance; it stays empty until one
	 * succeeds.
	 */
	private static String lastLoginName = "";
	
	private static String lastLoginPassword = "";
	
	/**
	 * Guards both static credential fields for writes in login and for reads in the two static
	 * getters.
	 */
	private static Object lock = new Object();
	
	final String loginName;
	
	final String password;
	
	@Inject
	AccountManager accountManager;

	@Inject
	UserService userService;
	
	@Inject
	BookService bookService;
	 
	@Inject
	UserDao userDao ;

	public UserLoginTask(Context context, String loginName, String password) {
		super(context);
		// The name passes through normalize but the password is kept exactly as entered, which
		// UserOtherPlatformLoginTask does not do.
		this.loginName = normalize(loginName);
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public Object computeResult() throws Exception {
		return login();
	}

	public User login() throws Exception {
		// Only this injected field gets a direct-construction fallback; a missing accountManager,
		// userDao or bookService is not replaced.
		if (userService == null) {
			userService = new UserService();
		}
		User user = userService.login(loginName, password);
		// Reached only when the service call returned without throwing, so a failed login keeps
		// the previous static values.
		synchronized (lock) {
			lastLoginName = loginName;
			lastLoginPassword = password;
		}
		user.setPlatform("youloft");
		user.setLgaxy(password);
		// The account is named by user ID, and saveAccount compares accounts with equals to decide
		// which existing ones to remove.
		final Account account = new Account(user.getUserID(),
				LoginActivity.getAccountType());
		Bundle userdata = new Bundle();
		userdata.putString("uid", user.getUserID());
		userdata.putString("pwd", password);
		userdata.putString("login_name", loginName);
		saveAccount(accountManager, account, password, userdata);

		userDao.saveUser(user);
		
		try {
			List<Book> list = bookService.getFavoriteBooks(user.getUserID(), password,
					1);
			// The cached ids are cleared only when the server returns at least one book, so a null
			// or empty list keeps the earlier ids.
			if (list != null && list.size() > 0) {
				MyFavoritesBooksLoadTask.clearFavoriteBookIds();
				for (Book b : list) {
					MyFavoritesBooksLoadTask.addFavoriteBookId(b
							.getBookID());
				}
			}
		} catch (Exception e) {
			// a failed favorites sync does not fail the login
		}
		
		return user;
	}
	
	/**
	 * Hands the account to Android. Another user's account is removed first, and an account that
	 * is already there takes the new password and data, so the first account is the one logged in.
	 */
	static void saveAccount(AccountManager accountManager, Account account, String password, Bundle userdata)
			throws Exception {
		// Each removal waits up to 5 seconds, and a timeout or failure throws out of login before
		// the new account is added.
		for (Account old : AccountUtils.getAccounts(accountManager)) {
			if (!old.equals(account)) {
				accountManager.removeAccount(old, null, null).getResult(5, TimeUnit.SECONDS);
			}
		}
		if (!accountManager.addAccountExplicitly(account, password, userdata)) {
			accountManager.setPassword(account, password);
			for (String key : userdata.keySet()) {
				accountManager.setUserData(account, key, userdata.getString(key));
			}
		}
	}

	public static String getLastLoginName() {
		synchronized (lock) {
			return lastLoginName;
		}
	}
	
	public static String getLastLoginPassword() {
		synchronized (lock) {
			return lastLoginPassword;
		}
	}

}
