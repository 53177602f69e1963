/*
 * Registers an account with a login name, password, nickname, channel and referrer on a background
 * task. The service's Boolean is the result, and the name and password stay available through
 * getters.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

public class UserRegisterTask extends BaseRoboAsyncTask {

	String loginName;
	String password;
	String nickname;
	String channel;
	String referrer;
	
	@Inject
	UserService userService;

	public UserRegisterTask(Context context, String loginName, String pwd,
			String nickName,String channel,String referrer) {
		super(context);
		// None of the inputs are normalized, unlike in the login tasks.
		this.loginName = loginName;
		this.password = pwd;
		this.nickname = nickName;
		this.channel = channel;
		this.referrer = referrer;
	}
	
	public String getLoginName() {
		return loginName;
	}

	/**
	 * Returns 1, while ValidateOrderStatusTask returns 0.
	 */
	@Override
	protected int getRetryCount() {
		return 1;
	}

	public String getPassword() {
		return password;
	}
	
	@Override
	protected Object computeResult() throws Exception {
		return register();
	}
	protected Boolean register() throws Exception {
		return userService.register(loginName, password, nickname, this.channel, this.referrer);
	}

}
