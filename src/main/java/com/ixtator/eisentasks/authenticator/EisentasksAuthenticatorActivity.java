package com.ixtator.eisentasks.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.ui.activities.RegisterActivity;
import com.ixtator.eisentasks.ui.fragments.ConfirmLogoutDialogFragment;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Login screen for the account authenticator. When opened through the account manager, it reports
 * back through the AccountAuthenticatorResponse in finish().
 */
@ContentView(R.layout.login)
public class EisentasksAuthenticatorActivity extends RoboSherlockFragmentActivity {

	@Inject
	private DaoSession dao;

	@Inject
	private SharedPreferences prefs;

	@InjectView(R.id.button_register)
	private Button buttonRegister;

	@InjectView(R.id.button_change_account)
	private Button buttonChangeAccount;

	@InjectView(R.id.edit_email)
	private EditText editEmail;

	@InjectView(R.id.edit_pass)
	private EditText editPass;

	/**
	 * Authenticator user data
	 */
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";

	/**
	 * Bundle params used to access data from <code>Intent</code> used to invoke
	 * {@link EisentasksAuthenticatorActivity}.
	 */
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

	/** E-mail of the account we're concerned with */
	private String email;

	/** Whether a new account is requested rather than an existing one renewed. */
	protected boolean mRequestNewAccount = false;

	private AccountManager accountManager;

	/** Keep track of the authTask to ensure we can cancel it if requested. */
	private ApiRequest<ApiService.AuthResult> authenticationTask;

	/**
	 * Used when a response is available.
	 **/
	private AccountAuthenticatorResponse accountAuthenticatorResponse = null;

	/** The Intent result to be returned from this Activity. */
	private Bundle resultBundle = null;

	private String authToken;

	/**
	 * Auth token type requested by the caller.
	 */
	private String authTokenType;

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setTitle("Login");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final Intent intent = getIntent();
		authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);

		accountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

		// Tells the account manager that this screen is still handling the request.
		if (accountAuthenticatorResponse != null) {
			accountAuthenticatorResponse.onRequestContinued();
		}

		// Set up the AccountManager instance.
		accountManager = AccountManager.get(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume. An existing account means a renewal, with its name shown and
		// locked as the email.
		Account[] accounts = accountManager.getAccountsByType(AuthUtils.EISENTASKS_ACCOUNT_TYPE);
		if (accounts.length != 0) {

			//There is already an account, so it is a renewal
			Ln.i("Authenticator Activity => Renew account");
			mRequestNewAccount = false;

			email = accounts[0].name;
			if (!TextUtils.isEmpty(email)) {
				editEmail.setText(email);
			}

			buttonRegister.setVisibility(View.GONE);
			buttonChangeAccount.setVisibility(View.VISIBLE);
			editEmail.setEnabled(false);
		} else {

			//There is no account, so request a new one
			Ln.i("Authenticator Activity => Request new account");
			mRequestNewAccount = true;

			// Runs on every resume while no account exists, dropping any data left behind by a
			// previous account.
			AuthUtils.clearAccountData(dao, prefs, this);

			buttonRegister.setVisibility(View.VISIBLE);
			buttonChangeAccount.setVisibility(View.GONE);
			editEmail.setEnabled(true);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void changeAccount(View v) {
		new ConfirmLogoutDialogFragment().show(getSupportFragmentManager(), "dialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the RegisterActivity started in register(). Its email is copied in so
		// only the password is left to type.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if(data.getExtras().containsKey("email")) {
					Ln.d("Got email extra => set text");
					editEmail.setText(data.getStringExtra("email"));
					editPass.requestFocus();
				} else {
					Ln.w("Haven't got email extra...");
				}
			}
		}

	}

	public void register(View view) {
		startActivityForResult(new Intent(this, RegisterActivity.class), 0);
	}

	/**
	 * Sends email/password to the server for authentication.
	 *
	 * @param view
	 *            The view for which this method is invoked
	 */
	public void handleLogin(View view) {
		// Only one login request runs at a time. The field is cleared in onFinally, so taps while
		// a request is pending are ignored.
		if (authenticationTask == null) {
			email = editEmail.getText().toString();
			final String password = editPass.getText().toString();

			// Start authenticating...
			authenticationTask = new ApiRequest<ApiService.AuthResult>(this) {

				@Override
				protected void onPreExecute() throws Exception {
					super.onPreExecute();
					EisentasksAuthenticatorActivity.this.showProgress();
				}

				@Override
				public ApiService.AuthResult call() throws Exception {

					return getApi().authenticate(EisentasksAuthenticatorActivity.this.email, password);

				}

				@Override
				protected void onSuccess(final ApiService.AuthResult authResult)
						throws Exception {
					super.onSuccess(authResult);

					//Login was successful, so lets request a full sync for the new account
					EisentasksAuthenticatorActivity.this.prefs.edit().putBoolean("request_full_sync", true).commit();

					EisentasksAuthenticatorActivity.this.finishLogin(authResult);

				}

				@Override
				protected void onFinally() throws RuntimeException {
					EisentasksAuthenticatorActivity.this.hideProgress();
					EisentasksAuthenticatorActivity.this.authenticationTask = null;
				}

			};
			// ApiRequest's own progress is off because showProgress() shows dialog 0. Cancelling
			// that dialog cancels this task.
			authenticationTask.setShowProgress(false);
			authenticationTask.execute();
		}
	}

	/**
	 * Every id gets the same cancelable progress dialog; only id 0 is used here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel the actual request
				if (authenticationTask != null) {
					authenticationTask.cancel(true);
				}
			}
		});
		return dialog;

	}

	protected void hideProgress() {
		dismissDialog(0);
	}

	protected void showProgress() {
		showDialog(0);
	}

	protected void finishLogin(ApiService.AuthResult ar) {

		// The account name is the email as typed for this login. Its password is the auth token,
		// and the user id is stored as a string that ApiKeyProvider.getUserId parses back.
		final Account account = new Account(email, AuthUtils.EISENTASKS_ACCOUNT_TYPE);

		this.authToken = ar.getToken();

		Bundle userdata = new Bundle();
		userdata.putString(AuthUtils.KEY_USERDATA_USERID, ar.getUserId().toString());

		// A renewal finds the account already there, so only its password takes the new token.
		if (!accountManager.addAccountExplicitly(account, authToken, userdata)) {
			accountManager.setPassword(account, authToken);
		}

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthUtils.EISENTASKS_ACCOUNT_TYPE);
		// The token goes into the result only when the caller asked for this token type.
		if (authTokenType != null && authTokenType.equals(AuthUtils.AUTHTOKEN_TYPE)) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		}

		// Must come before finish(), which sends resultBundle to the waiting response.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Set the result that is to be sent as the result of the request that caused this
	 * Activity to be launched. If result is null or this method is never called then
	 * the request will be canceled.
	 * @param result this is returned as the result of the AbstractAccountAuthenticator request
	 */
	public final void setAccountAuthenticatorResult(Bundle result) {
		resultBundle = result;
	}

	/**
	 * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
	 */
	@Override
	public void finish() {
		if (accountAuthenticatorResponse != null) {
			// send the result bundle back if set, otherwise send an error.
			if (resultBundle != null) {
				accountAuthenticatorResponse.onResult(resultBundle);
			} else {
				accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so a second finish() does not answer the same request twice.
			accountAuthenticatorResponse = null;
		}
		super.finish();
	}

}
