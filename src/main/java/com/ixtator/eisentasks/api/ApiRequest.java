/*
 * Base for background API calls: subclasses implement call(), which RoboAsyncTask runs off the UI
 * thread using the ApiService from getApi(). The base turns the hosting activity's progress bar on
 * in onPreExecute. It turns it off again in onSuccess, onException and onInterrupted. Each known
 * ApiService exception type becomes its own toast, and insufficient-subscription errors also open
 * the store. The base never reads postToBus itself; it is protected so subclasses can read it.
 */
package com.ixtator.eisentasks.api;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.billing.StoreActivity;
import com.ixtator.eisentasks.ui.ToastUtil;
import com.ixtator.eisentasks.ui.activities.BaseActivity;

import roboguice.RoboGuice;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public abstract class ApiRequest<T> extends RoboAsyncTask<T> {

    @Inject
    private ApiService apiService;

    private Context mContext;
    /**
     * Defaults to true. Calling setShowProgress(false) before execution keeps this request from
     * touching the progress bar at all.
     */
    private boolean showProgress = true;
    
    protected boolean postToBus = true;

    protected ApiRequest(Context context) {
        super(context);
        mContext = context;
        // Injecting here, in the constructor, means getApi already returns the service when call
        // runs in the background.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    protected ApiService getApi() {
        return apiService;
    }
    
    public void setPostToBus(boolean postToBus) {
        this.postToBus = postToBus;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    private void setProgressBarState(boolean state) {
        if (showProgress) {
            // Only a BaseActivity context can show the progress bar; any other context just gets a
            // log line.
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).setProgressBarState(state);
            } else {
                Ln.i("Could not set progressBarState...");
            }
        }
    }

    @Override
    protected void onPreExecute() throws Exception {
        setProgressBarState(true);
    }

    @Override
    public abstract T call() throws Exception;

    @Override
    protected void onException(Exception e) throws RuntimeException {
        super.onException(e);
        // The checks run top to bottom and the first matching type picks the toast, so order
        // matters if one listed type extends another.
        if (e instanceof ApiService.JSONCanceledException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_auth_canceled);
        } else if (e instanceof ApiService.NetworkFailException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_network_error);
        } else if (e instanceof ApiService.LoginConfirmedException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_try_again);
        } else if (e instanceof ApiService.LoginFailedException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_login_failed);
        } else if (e instanceof ApiService.ForbiddenException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_permission_denied);
        } else if (e instanceof ApiService.DuplicateException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_duplicate);
        } else if (e instanceof ApiService.NotFoundException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_item_not_found);
        } else if (e instanceof ApiService.SubscriptionInsufficientException) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_subscription_insufficient);
            if (context instanceof Activity) {
                // If SubscriptionInsufficient, then start StoreActivity
                new AuthActivityStartRequest.Builder((Activity) mContext).setStartActivityClass(StoreActivity.class).setClearBackStack(true).build().execute();
            }
        } else {
            // Any unrecognised exception is logged with its stack trace and shown as a generic
            // internal error.
            Ln.e(e, "ApiRequest Exception");
            ToastUtil.toastOnUiThread(mContext, R.string.message_internal_error);
        }
        // Runs after every branch, so the progress bar is hidden whatever the failure type.
        setProgressBarState(false);
    }

    @Override
    protected void onSuccess(T t) throws Exception {
        super.onSuccess(t);

        Ln.i("ApiRequest succeeded!");
        setProgressBarState(false);
    }

    @Override
    protected void onInterrupted(Exception e) {
        // An interruption shows no toast; it is only logged before the progress bar is hidden.
        Ln.e(e, "ApiRequest Interrupted");
        setProgressBarState(false);
    }
}
