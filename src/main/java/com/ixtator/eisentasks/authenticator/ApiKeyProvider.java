/*
 * Wraps AccountManager for the app's own account type and treats the first account of that type as
 * the signed-in user. Tokens come either through an interactive request tied to an activity or
 * through a silent lookup. Failures in either path are logged and returned as null. The class also
 * reads the user id stored in the account's user data and removes the account. It invalidates
 * tokens and clears stored passwords. getUserId also resets the subscription state to FREE
 * whenever no account exists.
 */
package com.ixtator.eisentasks.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixtator.eisentasks.billing.SubscriptionManager;

import java.io.IOException;

import roboguice.util.Ln;

@Singleton
public class ApiKeyProvider {

	@Inject
	private AccountManager accountManager;

	@Inject
	private SubscriptionManager subManager;

	public String getAuthTokenWithPromt(Activity activity) throws OperationCanceledException {

		try {
			// With an activity supplied and no features required, the platform may let the user
			// pick or create an account. getResult() blocks until that finishes, so this must not
			// run on the main thread.
			AccountManagerFuture<Bundle> accFut = accountManager.getAuthTokenByFeatures(AuthUtils.AUTHTOKEN_TYPE, AuthUtils.AUTHTOKEN_TYPE, new String[0], activity, null, null, null, null);
			Bundle bn = accFut.getResult();
			if (bn == null) return null;

			// The error is only logged; the method still returns whatever token key the bundle
			// holds, possibly null.
			if (bn.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
				String msg = accFut.getResult().getString(AccountManager.KEY_ERROR_MESSAGE);
				Ln.e("getAuthToken Result error message: " + msg);
			}
			return bn.getString(AccountManager.KEY_AUTHTOKEN);
		} catch (OperationCanceledException e) {
			// Cancellation is passed on to the caller
			throw e;
		} catch (AccountsException e) {
			// AccountsException also covers AuthenticatorException; every such failure ends in the
			// null return below.
			Ln.e("getAuthKey failed: " + e);
		} catch (IOException e) {
			Ln.e("getAuthKey failed: " + e);
		}
		return null;

	}

	public String getAuthToken(Context context) {
		try {
			// Only the first account of the type is used, even if there are several.
			Account[] accounts = accountManager.getAccountsByType(AuthUtils.EISENTASKS_ACCOUNT_TYPE);
			if (accounts.length < 1) {
				Ln.i("No accounts found... - just returning null");
				return null;
			} else {
				// notifyAuthFailure is true and no activity is given. If user input is needed, the
				// system posts a notification, the bundle holds no token and null is returned.
				AccountManagerFuture<Bundle> accFut = accountManager.getAuthToken(accounts[0], AuthUtils.AUTHTOKEN_TYPE, true, null, null);
				Bundle bn = accFut.getResult();
				if (bn.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
					String msg = accFut.getResult().getString(AccountManager.KEY_ERROR_MESSAGE);
					Ln.w("getAuthToken Result error message: " + msg);
				}
				return bn.getString(AccountManager.KEY_AUTHTOKEN);
			}


		} catch (AccountsException e) {
			Ln.e("getAuthKey failed: " + e);
		} catch (IOException e) {
			Ln.e("getAuthKey failed: " + e);
		}
		return null;
	}

	public Long getUserId() {
		Account[] accounts = accountManager.getAccountsByType(AuthUtils.EISENTASKS_ACCOUNT_TYPE);
		Long userId;
		if (accounts.length < 1) {
			Ln.i("No accounts found... - making sure that subscription is free");
			// Reading the user id also resets the subscription to FREE when no account exists.
			if (subManager.getState() != SubscriptionManager.SubscriptionState.FREE)
				subManager.updateState(SubscriptionManager.SubscriptionState.FREE);
			return null;
		} else {
			// A missing or non-numeric userid entry makes parseLong throw NumberFormatException.
			userId = Long.parseLong(accountManager.getUserData(accounts[0], AuthUtils.KEY_USERDATA_USERID));
		}
		return userId;
	}

    public Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(AuthUtils.EISENTASKS_ACCOUNT_TYPE);
        if (accounts.length < 1) {
            Ln.i("No accounts found...");
            return null;
        } else {
            return accounts[0];
        }
    }

	public boolean logout() {
		Account account = getAccount();
        if(account != null) {
			AccountManagerCallback<Boolean> callback = null;
			// new Handler() binds to the calling thread's Looper, so this needs a thread that has
			// one.
			final Handler handler = new Handler();
            // The callback is null, so the outcome is never checked; true means removal was
            // requested, not that it completed.
            accountManager.removeAccount(account, callback, handler);
            return true;
        }
        else {
            Ln.w("Logout failed - no account found");
            return false;
        }
    }

	public void invalidateAuthToken(String token) {
		// Login stores the token as the account password. Clearing the password on every account
		// removes that copy as well as the cached token.
		accountManager.invalidateAuthToken(AuthUtils.AUTHTOKEN_TYPE, token);
		Account[] accounts = accountManager.getAccountsByType(AuthUtils.EISENTASKS_ACCOUNT_TYPE);
		for (Account a : accounts)
			accountManager.clearPassword(a);
	}

}
