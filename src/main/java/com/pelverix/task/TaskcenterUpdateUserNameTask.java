/*
 * Sends a nickname change to UserService and, only when it reports success, copies the change into
 * the local user record through UserDao. computeResult returns the server's Boolean untyped.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.User;

/**
 * Changes a user's nickname on the server, then in the local user. The result is a Boolean;
 * refusals throw.
 */
public class TaskcenterUpdateUserNameTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    @Inject
    UserDao userDao;

    private final String userId;

    private final String newNickName;

    public TaskcenterUpdateUserNameTask(Context context, String userId, String newNickName) {
        super(context);
        this.userId = userId;
        this.newNickName = newNickName;
    }

    @Override
    protected Object computeResult() throws Exception {
        return updateNickName();
    }

    protected Boolean updateNickName() throws Exception {
        boolean updated = userService.modifyNickname(userId, newNickName);
        if (updated) {
            User user = userDao.getUser(userId);
            // A user missing from the local store is skipped; the server change still counts, and
            // true is returned.
            if (user != null) {
                user.setNickName(newNickName);
                userDao.saveUser(user);
            }
        }
        return updated;
    }

    /**
     * Lets the success handler show or store the new name without reading the user again.
     */
    public String getNewNickName() {
        return newNickName;
    }
}
