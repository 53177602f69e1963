/*
 * Finds the app's accounts by type. When there are none, getAccount asks AccountManager to add
 * one, blocks until the login ends, and looks again.
 */
package com.pelverix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.pelverix.activity.LoginActivity;

/**
 * The app's Android accounts, of type {@link LoginActivity#getAccountType()}.
 */
public class AccountUtils {

    /**
     * @return the app's accounts (the first one is the signed-in user), empty when there is none
     */
    public static Account[] getAccounts(AccountManager manager) {
        return manager.getAccountsByType(LoginActivity.getAccountType());
    }

    /**
     * Returns the app's account; when there is none, asks the user to log in (the
     * authenticator's LoginActivity) and waits for it. Call it off the UI thread.
     *
     * @throws OperationCanceledException when there is still no account after that
     */
    public static Account getAccount(AccountManager manager, Activity activity) throws Exception {
        Account[] accounts = getAccounts(manager);
        if (accounts.length == 0) {
            // Passing the activity lets AccountManager start the authenticator's login intent
            // itself, instead of returning the intent in the bundle.
            AccountManagerFuture<Bundle> future = manager.addAccount(LoginActivity.getAccountType(), null, null, null,
                    activity, null, null);
            // Blocks until the login flow finishes. It throws when the flow fails or is cancelled,
            // so this method must not run on the UI thread.
            future.getResult();
            accounts = getAccounts(manager);
        }
        // Checked again because the login can finish without an account being created.
        if (accounts.length == 0) {
            throw new OperationCanceledException();
        }
        // When several accounts exist, the first one returned by AccountManager is used.
        return accounts[0];
    }
}
