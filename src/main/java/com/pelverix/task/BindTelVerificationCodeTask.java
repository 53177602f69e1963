/*
 * Asks UserService to text a verification code to one phone, using the device id given by the
 * caller. computeResult returns sendCode's Boolean, and getPhoneNum tells the caller which number
 * the code went to.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/**
 * Has the server send a verification code by SMS to a phone. The result is a Boolean: false when
 * the server gave no answer; a refused send throws.
 */
public class BindTelVerificationCodeTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String phoneNum;

    private final String deviceId;

    public BindTelVerificationCodeTask(Context context, String phoneNum, String deviceId) {
        super(context);
        this.phoneNum = phoneNum;
        this.deviceId = deviceId;
    }

    @Override
    protected Object computeResult() throws Exception {
        return sendCode();
    }

    protected Boolean sendCode() throws Exception {
        return userService.sendValidCode(deviceId, phoneNum);
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
