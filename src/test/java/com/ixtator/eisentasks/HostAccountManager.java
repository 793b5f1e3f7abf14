/*
 * Replaces Robolectric's ShadowAccountManager for getAuthTokenByFeatures, addAccount, both
 * getAuthToken forms and removeAccount. Each request builds a Result future and passes its
 * response to a fresh EisentasksAccountAuthenticator. The bundle that comes back goes to
 * Result.answer. A bundle holding a login intent has that intent started from the given activity
 * on the main looper, and the future completes later, when the login screen reports through the
 * response. Any other bundle completes the future at once. Tokens are stored with setAuthToken, so
 * later requests are answered from peekAuthToken. Callbacks and handlers go unused except in
 * removeAccount's call to super.
 */
package com.ixtator.eisentasks;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixtator.eisentasks.authenticator.EisentasksAccountAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's AccountManagerService, which Robolectric lacks: it asks the app's own
 * authenticator for new accounts, tokens and removals, starts the login screen the authenticator
 * hands back, and caches the tokens it returns.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * A new authenticator per request, so nothing is held between requests here.
     */
    private AbstractAccountAuthenticator authenticator() {
        return new EisentasksAccountAuthenticator(RuntimeEnvironment.getApplication());
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // With no account of the type, it takes the add-account path with addAccountOptions.
        // Otherwise it uses the first account, even when several exist.
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length == 0) {
            return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
        }
        return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Unlike askForToken's Result, this one does not cache a token returned by the add-account
        // flow.
        Result result = new Result(activity);
        try {
            // The authenticator's checked exceptions are rethrown unchecked because these methods
            // declare none.
            result.answer(authenticator().addAccount(result.response, accountType, authTokenType, features, options));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return askForToken(account, authTokenType, options, activity);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // With no activity, a bundle carrying a login intent completes the future itself, so the
        // caller receives the intent instead of a login screen.
        return askForToken(account, authTokenType, options, null);
    }

    private AccountManagerFuture<Bundle> askForToken(final Account account, final String authTokenType, Bundle options,
            Activity activity) {
        // Caches any token that arrives, whether it comes straight from the authenticator or later
        // from the login screen.
        final Result result = new Result(activity) {
            @Override
            void done(Bundle bundle) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    setAuthToken(account, authTokenType, token);
                }
                super.done(bundle);
            }
        };
        // A cached token is answered without the authenticator, in a bundle with the same three
        // keys a device would return.
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, cached);
            result.done(bundle);
            return result;
        }
        try {
            // A null options bundle is replaced by an empty one before the authenticator sees it.
            result.answer(authenticator().getAuthToken(result.response, account, authTokenType,
                    options == null ? new Bundle() : options));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Implementation
    protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
            Handler handler) {
        Result result = new Result(null);
        try {
            result.answer(authenticator().getAccountRemovalAllowed(result.response, account));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Removal is allowed only when a bundle came back with KEY_BOOLEAN_RESULT set to true. A
        // null bundle, or one missing the key, counts as refused.
        boolean allowed = result.bundle != null && result.bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        // The token map is a private field of the Robolectric shadow, reached by name through
        // ReflectionHelpers.
        if (allowed) {
            // The account's tokens go with it, as on a device.
            ReflectionHelpers.<Map<Account, ?>>getField(this, "authTokens").remove(account);
        }
        // A refused removal leaves the account; the app reads no answer from the future.
        return allowed ? super.removeAccount(account, callback, handler) : null;
    }

    /** The answer to one request: given at once by the authenticator, or later by its login screen. */
    private static class Result implements AccountManagerFuture<Bundle> {
        /**
         * Counted down once by done, onError or cancel. getResult waits on it.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final Activity activity;
        /**
         * Written before the latch is counted down and read after the wait, possibly on a
         * different thread.
         */
        private volatile Bundle bundle;
        private volatile boolean canceled;
        /**
         * Handed to the authenticator. onResult completes the future, onError cancels it, and
         * onRequestContinued does nothing.
         */
        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        done(value);
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        canceled = true;
                        latch.countDown();
                    }
                });

        Result(Activity activity) {
            this.activity = activity;
        }

        void answer(Bundle bundle) {
            // A null bundle means the authenticator will answer later through response, so nothing
            // completes yet.
            if (bundle == null) {
                return;
            }
            final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // The start is posted to the main looper, so the login screen opens only once the test
            // pumps the looper. With no activity, the bundle itself becomes the answer.
            if (intent != null && activity != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            } else {
                done(bundle);
            }
        }

        /**
         * A later call overwrites the bundle. The latch stays at zero either way.
         */
        void done(Bundle value) {
            bundle = value;
            latch.countDown();
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            // Without a timeout it waits at most 30 seconds.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            try {
                // A timeout and an interrupted wait both surface as OperationCanceledException.
                if (!latch.await(timeout, unit)) {
                    throw new OperationCanceledException("no answer");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // Checked after the wait, so onError and cancel both end in
            // OperationCanceledException, even once a bundle is set.
            if (canceled) {
                throw new OperationCanceledException();
            }
            return bundle;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Reports success every time, even when the future had already completed.
            canceled = true;
            latch.countDown();
            return true;
        }

        @Override
        public boolean isCancelled() {
            return canceled;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }
    }
}
