/*
 * Logs out the given account by removing it from AccountManager, deleting its locally stored user
 * and keeping a masked form of its name for the caller. Favorite book ids are cleared only when
 * the removal reports success.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.util.StringUtil;

import java.util.concurrent.TimeUnit;

public class UserLogoutTask extends AccountAuthenticatedTask {


	/**
	 * Stays "unknow" unless a logout gets past the removal and delete steps.
	 */
	private String maskedAccountName="unknow";
	
	@Inject
	UserDao userDao;
	
	public UserLogoutTask(Context context) {
		super(context);
	}
	
	@Override
	protected Object runWithAccount(Account account) throws Exception {
		return logout(account);
	}
	
	/**
	 * Any exception, including a removal that exceeds 5 seconds, is printed and yields false. The
	 * delete and masking steps run after any removal that returns in time, even if it reports
	 * false.
	 */
	protected Boolean logout(Account account) throws Exception {
		boolean result=false;
		try {
			AccountManager manager = AccountManager.get(getContext());
			AccountManagerFuture<Boolean> value = manager.removeAccount(
					account, null, null);
			result = value.getResult(5L, TimeUnit.SECONDS);
			userDao.deleteUser(account.name);
			maskedAccountName = StringUtil.mask(account.name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result) {
			MyFavoritesBooksLoadTask.clearFavoriteBookIds();
		}
        return result;
	}

	public String getMaskedAccountName() {
		return maskedAccountName;
	}
	
}
