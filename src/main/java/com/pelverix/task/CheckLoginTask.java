/*
 * Leaves the whole login flow to AccountAuthenticatedTask. Once an account is available,
 * runWithAccount does nothing and returns null, so reaching success is itself the signal.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

/**
 * Makes sure a user is signed in, asking for a login when none is. onSuccess runs only with a
 * signed-in user; a cancelled login ends the task silently.
 */
public class CheckLoginTask extends AccountAuthenticatedTask<Void> {

    private final boolean showError;

    public CheckLoginTask(Context context) {
        // By default, errors are shown.
        this(context, true);
    }

    /**
     * @param showError whether a failure other than a cancelled login shows the error dialog
     */
    public CheckLoginTask(Context context, boolean showError) {
        super(context);
        this.showError = showError;
    }

    @Override
    protected Void runWithAccount(Account account) throws Exception {
        return null;
    }

    @Override
    protected boolean shouldShowError() {
        // Replaces the base class default with the choice made in the constructor.
        return showError;
    }
}
