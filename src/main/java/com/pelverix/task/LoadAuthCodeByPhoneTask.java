/*
 * Asks UserService to send a verification code to a phone, passing this device's id from
 * SupperActivity along with it. The Boolean comes back untyped from computeResult.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.http.UserService;

/**
 * Has the server send the registration code by SMS to a phone. The result is a Boolean: false
 * when the server gave no answer; a refused send throws.
 */
public class LoadAuthCodeByPhoneTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String phone;

    public LoadAuthCodeByPhoneTask(Context context, String phone) {
        super(context);
        this.phone = phone;
    }

    @Override
    protected Object computeResult() throws Exception {
        return sendCode();
    }

    protected Boolean sendCode() throws Exception {
        return userService.sendValidCode(SupperActivity.getDeviceId(getContext()), phone);
    }

    /**
     * Lets the success handler know which number the code was sent to.
     */
    public String getPhone() {
        return phone;
    }
}
