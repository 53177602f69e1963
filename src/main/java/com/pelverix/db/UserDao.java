/*
 * Stores the logged-in users in the user table, keyed by user id without regard to case, and looks
 * them up, saves or deletes them by account name.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.User;

/**
 * The users logged in on this device, by user id (the Android account's name), ignoring case.
 */
@Singleton
public class UserDao extends BaseDao<User> {

    public UserDao() {
        super("user", User.class);
    }

    /**
     * @return the user whose id is the account name, null when there is none
     */
    public User getUser(String accountName) {
        // NOCASE on user_id makes this match the account name in any case.
        return queryFirst("user_id = ?", accountName);
    }

    /**
     * Saves the user, replacing the one with the same id.
     */
    public void saveUser(User user) {
        ContentValues columns = new ContentValues();
        columns.put("user_id", user.getUserID());
        replace(columns, user);
    }

    public void deleteUser(String accountName) {
        // The count of deleted rows is ignored; an unknown name deletes nothing.
        delete("user_id = ?", accountName);
    }

    public void deleteAll() {
        // No where clause, so every user row is removed.
        delete(null);
    }
}
