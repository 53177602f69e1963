/*
 * Hooks the app's account type into the Android account framework and turns almost every request
 * into an intent that opens LoginActivity. onCreate builds one Authenticator, and onBind hands out
 * its binder. addAccount, confirmCredentials, updateCredentials and a getAuthToken call without a
 * usable password all go through loginIntent. That bundle carries the
 * AccountAuthenticatorResponse, so LoginActivity can report its result back to the waiting caller.
 * getAuthToken answers at once with the stored password when there is one, and hasFeatures always
 * answers false.
 */
package com.pelverix.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelverix.activity.LoginActivity;

/**
 * The authenticator of the app's account type (res/xml/authenticator.xml): adding an account,
 * or confirming its password, opens LoginActivity, which hands the result back.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Built in onCreate, which Android runs before onBind, so onBind can use it without a null
     * check.
     */
    private Authenticator authenticator = null;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind whose action is not the authenticator action gets null instead of the
        // authenticator's binder.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        return null;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Wraps the LoginActivity intent under KEY_INTENT, which tells AccountManager to start it
         * rather than treat the bundle as a result. The user name and token type are added only
         * when given, and confirm is always set.
         */
        private Bundle loginIntent(AccountAuthenticatorResponse response, String userName, String authTokenType,
                                   boolean confirm) {
            Intent intent = LoginActivity.newIntent(context);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            if (userName != null) {
                intent.putExtra(LoginActivity.userNameKey, userName);
            }
            if (authTokenType != null) {
                intent.putExtra(LoginActivity.authTokenTypeKey, authTokenType);
            }
            // This key is a literal string, unlike the two LoginActivity constants above, so any
            // reader of it must use exactly "confirmCredentials".
            intent.putExtra("confirmCredentials", confirm);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // accountType, requiredFeatures and options are ignored, and no user name is known
            // yet, so it is passed as null.
            return loginIntent(response, null, authTokenType, false);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // Only this path sets confirm to true; adding and updating both pass false.
            return loginIntent(response, account.name, null, true);
        }

        /**
         * The token is the account's password; without one the user logs in again.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            String password = AccountManager.get(context).getPassword(account);
            // A blank password counts as missing: "  " trims to length 0, so the user is sent to
            // log in again with the account name prefilled in the intent.
            if (password == null || password.trim().length() == 0) {
                return loginIntent(response, account.name, authTokenType, false);
            }
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, password);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // There is no properties screen, so any caller gets this exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type string itself serves as its display label.
            return authTokenType;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            // Same intent as getAuthToken gives for a missing password: the account name and token
            // type, with confirm false.
            return loginIntent(response, account.name, authTokenType, false);
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle bundle = new Bundle();
            // Every feature query answers false, whatever features are asked for.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }
    }
}
