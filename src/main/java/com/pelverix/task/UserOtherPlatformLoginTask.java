/*
 * Logs in through a social platform. It registers the open id first, validates the user, then
 * stores the account, the local user and the favorite book ids the same way UserLoginTask does.
 * The SHARE_MEDIA value is mapped to a platform string: QZONE and SINA get their own values, and
 * every other medium keeps the default.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.pelverix.activity.LoginActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.http.BookService;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

public class UserOtherPlatformLoginTask extends BaseRoboAsyncTask {

	String loginName;

	String nickName;

	String iconUrl;

	String password;

	String platform = "youloft";

	@Inject
	UserService userService;
	
	@Inject
	BookService bookService;

	@Inject
	AccountManager accountManager;

	@Inject
	UserDao userDao ;
	
	public UserOtherPlatformLoginTask(Context context, String loginName,
			String nickName, String iconUrl,String pwd, SHARE_MEDIA platform) {
		super(context);
		this.loginName = normalize(loginName);
		this.nickName = nickName;
		this.iconUrl = iconUrl;
		// Unlike UserLoginTask, the password is normalized as well as the name.
		this.password = normalize(pwd);
		if (platform == SHARE_MEDIA.QZONE) {
			this.platform = "qq";
		} else if (platform == SHARE_MEDIA.SINA) {
			this.platform = "sina";
		}
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public Object computeResult() throws Exception {
		return login();
	}

	public User login() throws Exception {
		Boolean registerResult = userService.registerByOpenId(loginName, nickName,
				iconUrl);
		// A false registration result stops here, before any account or local data is changed.
		if (!registerResult) {
			throw new Exception("登录失败！");
		}
		// This path uses validateUser rather than login, so UserLoginTask's last-login static
		// fields are not updated.
		User user = userService.validateUser(loginName, password);
		user.setPlatform(platform);
		user.setLgaxy(password);
		final Account account = new Account(user.getUserID(),
				LoginActivity.getAccountType());
		Bundle userdata = new Bundle();
		userdata.putString("uid", user.getUserID());
		userdata.putString("pwd", password);
		userdata.putString("login_name", loginName);
		// The shared saveAccount removes any other user's Android account, so this platform user
		// becomes the only one.
		UserLoginTask.saveAccount(accountManager, account, password, userdata);

		userDao.saveUser(user);
		
		try {
			List<Book> list = bookService.getFavoriteBooks(user.getUserID(), password,
					1);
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
}
