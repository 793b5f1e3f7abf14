/*
 * Creates the account authenticator on the first bind and returns its binder only for the
 * authenticator action; any other bind intent gets null and is not bound.
 */
package com.ixtator.eisentasks.authenticator;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the binder of the account authenticator to the system.
 */
public class AccountAuthenticatorService extends Service {

	private EisentasksAccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			return getAuthenticator().getIBinder();
		}
		return null;
	}

	private EisentasksAccountAuthenticator getAuthenticator() {
		// Created lazily once per service instance, so later binds reuse the same authenticator.
		if (authenticator == null) {
			authenticator = new EisentasksAccountAuthenticator(this);
		}
		return authenticator;
	}
}
