/*
 * Passes the user id, new password, type, old password and phone unchanged to
 * UserService.changePassword in the background and returns its Boolean. After success the caller
 * can read getAccountName and getPassword to log in, with the phone as the account name.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/**
 * Sends a checked phone to the server's password service. The type says what it does: "Register"
 * creates the account of the phone with the new password, "Set" resets the phone's password and
 * "Bind" binds the phone to the user id. The result is a Boolean; refusals throw (a phone already
 * in use throws UserTelRepeatException).
 */
public class BindTelVerificationCodeToBindTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String userId;

    private final String newPassword;

    private final String type;

    private final String oldPassword;

    private final String phone;

    public BindTelVerificationCodeToBindTask(Context context, String userId, String newPassword, String type,
                                             String oldPassword, String phone) {
        super(context);
        this.userId = userId;
        this.newPassword = newPassword;
        this.type = type;
        this.oldPassword = oldPassword;
        this.phone = phone;
    }

    @Override
    protected Object computeResult() throws Exception {
        return changePassword();
    }

    protected Boolean changePassword() throws Exception {
        // The argument order must match changePassword's: user id, new password, type, old
        // password, phone. All of them are strings, so the compiler would not notice two swapped
        // passwords.
        return userService.changePassword(userId, newPassword, type, oldPassword, phone);
    }

    /**
     * The name to log in with afterwards: the phone.
     */
    public String getAccountName() {
        return phone;
    }

    /**
     * The new password.
     */
    public String getPassword() {
        return newPassword;
    }
}
