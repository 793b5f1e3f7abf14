/*
 * Implements the account-manager callbacks for one account type. Requests that need credentials,
 * such as adding an account or fetching a token when none is stored, are answered with an intent
 * for EisentasksAuthenticatorActivity. That intent carries the response object, so the activity
 * replies when the user finishes. Tokens are read back from the account's password. Before an
 * account is removed, local data is wiped through AuthUtils using objects from the RoboGuice
 * injector. Credential confirmation, updates and labels return null, editing properties throws,
 * and every feature query answers false.
 */
package com.ixtator.eisentasks.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Injector;
import com.ixtator.eisentasks.daogen.DaoSession;

import roboguice.RoboGuice;
import roboguice.util.Ln;

/**
 * Authenticator for accounts of type com.ixtator.eisentasks. The login screen stores the auth
 * token as the account's password, and getAuthToken hands it out from there.
 */
public class EisentasksAccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Used for AccountManager lookups, the login intent and the injector lookup.
	 */
	private final Context context;

	public EisentasksAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The login screen answers the response itself when it finishes.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		return loginIntentBundle(response, authTokenType);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The token is the password that finishLogin stored. Without one, the login screen is asked
	 * for a new token.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		// Every authTokenType reads the same stored password; the type is only passed on to the
		// login screen.
		String token = AccountManager.get(context).getPassword(account);
		// isEmpty covers both a password that was never set (null) and an empty string.
		if (TextUtils.isEmpty(token)) {
			Ln.i("No stored token => login");
			return loginIntentBundle(response, authTokenType);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		// The type is taken from AuthUtils rather than from account.type.
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, AuthUtils.EISENTASKS_ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) throws NetworkErrorException {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * Clears the account's data and restarts MainActivity before the account goes.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
			Account account) throws NetworkErrorException {
		// The DaoSession and SharedPreferences come from the application injector because this
		// authenticator is built with new and is not injected itself.
		Injector injector = RoboGuice.getInjector(context);
		AuthUtils.removeAccount(injector.getInstance(DaoSession.class),
				injector.getInstance(SharedPreferences.class), context);
		Bundle result = new Bundle();
		// Returning true lets the account manager go on removing the account after the local
		// cleanup.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

	private Bundle loginIntentBundle(AccountAuthenticatorResponse response, String authTokenType) {
		final Intent intent = new Intent(context, EisentasksAuthenticatorActivity.class);
		intent.putExtra(EisentasksAuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		// The response travels inside the intent so the activity can deliver its result to the
		// caller that is waiting.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
