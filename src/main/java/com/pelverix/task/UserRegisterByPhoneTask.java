/*
 * Registers a user by phone number, password and verification code on a background task. The
 * service's Boolean is the task result, and the getters let callers read back the inputs
 * afterwards.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

public class UserRegisterByPhoneTask extends BaseRoboAsyncTask {

	
	String phone;
	String password;
	String verifyCode;
	
	@Inject
	UserService userService;

	public UserRegisterByPhoneTask(Context context,String phone,String pwd,String verifyCode) {
		super(context);
		this.phone=phone;
		this.password=pwd;
		this.verifyCode=verifyCode;
	}
	
	
	@Override
	protected Object computeResult() throws Exception {
		return register();
	}
	/**
	 * Inputs are sent exactly as given, with no normalization.
	 */
	protected Boolean register() throws Exception {
		return userService.registerByTel(phone, password, verifyCode);
	}


	public String getPhone() {
		return phone;
	}


	public String getPassword() {
		return password;
	}


	public String getVerifyCode() {
		return verifyCode;
	}
}
