/*
 * Runs a full sync as a chain of API requests, each started only from the previous step's
 * onSuccess. The order is a server-time call that checks the connection, then subscription, users,
 * memberships, invitations, workgroups and tasks. Each step has bus posting on and its own
 * progress display off, while this class drives one shared indicator through setProgress: on at
 * the start, off at the first failure or interruption, which also ends the chain. After the task
 * step succeeds, onSyncSucceeded clears the full-sync flag, shows a toast for activity contexts,
 * posts OnSyncAllCompletedEvent and broadcasts SyncReceiver.SYNCED_INTENT.
 */
package com.ixtator.eisentasks.api.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.ToastUtil;
import com.ixtator.eisentasks.ui.activities.BaseActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class SyncAllRequest {

    /**
     * The caller's context is used to create each step's request, to choose how progress is shown
     * and to send the final broadcast.
     */
    private Context mContext;

    @Inject
    private Bus bus;

    @Inject
    private SharedPreferences prefs;

    public SyncAllRequest(Context context) {
        mContext = context;
        // Injection fills bus and prefs here, so both are ready before execute() is called.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    /**
     * Picks the indicator by context type: BaseActivity's own widget first, then the window's
     * indeterminate progress for any other Activity, and otherwise only a log line, so a
     * non-activity context such as a Service shows nothing. A MainActivity also has its workgroup
     * loading state set to the same flag.
     */
    private void setProgress(boolean progress) {
        if (mContext instanceof BaseActivity) {
            // BaseActivity has its own progressbar widget
            ((BaseActivity) mContext).setProgressBarState(progress);
        } else {
            Ln.i("context for syncallrequest is not instanceof BaseActivity => changing progress state failed");

            // Try to display default progressbar
            if (mContext instanceof Activity) {
                ((Activity) mContext).setProgressBarIndeterminateVisibility(progress);
            } else {
                Ln.i("context for syncallrequest is not instanceof BaseActivity => changing progress state failed");
            }
        }

        if (mContext instanceof MainActivity) {
            // disable workgroupactionbar if we are currently syncing at the main activity
            ((MainActivity) mContext).setWorkgroupLoadingState(progress);
        }

    }

    public void execute() {
        // authenticate
        setProgress(true);

        // The first step calls getServerTime and discards the result; only its success lets the
        // chain go on.
        ApiRequest<Void> r = new ApiRequest<Void>(mContext) {

            @Override
            public Void call() throws Exception {
                getApi().getServerTime();
                return null;
            }

            @Override
            protected void onSuccess(Void t) throws Exception {
                super.onSuccess(t);

                onConnected();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Every step's failure handlers call super first and then turn progress off; no
                // later step is created, so a failed step ends the sync with progress cleared, the
                // full-sync flag left unchanged and no completion event.
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };

        // postToBus lets each step post its own completion event; setShowProgress(false) keeps
        // each request's own progress off, because setProgress already covers the whole chain. The
        // same two settings are repeated for every step.
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onConnected() {
        SyncSubscriptionRequest r = new SyncSubscriptionRequest(mContext) {
            @Override
            protected void onSuccess(String t) throws Exception {
                super.onSuccess(t);

                onSubscriptionSynced();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onSubscriptionSynced() {
        SyncUsersRequest r = new SyncUsersRequest(mContext) {
            @Override
            protected void onSuccess(List<RemoteUser> t) throws Exception {
                super.onSuccess(t);

                onUsersSynced();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onUsersSynced() {
        SyncMemberOfRequest r = new SyncMemberOfRequest(mContext) {
            @Override
            protected void onSuccess(List<MemberOf> t) throws Exception {
                super.onSuccess(t);

                onMemberOfSynced();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onMemberOfSynced() {
        SyncInvitedToRequest r = new SyncInvitedToRequest(mContext) {
            @Override
            protected void onSuccess(List<InvitedTo> t) throws Exception {
                super.onSuccess(t);

                onInvitedToSynced();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onInvitedToSynced() {
        SyncWorkgroupsRequest r = new SyncWorkgroupsRequest(mContext) {
            @Override
            protected void onSuccess(List<Workgroup> t) throws Exception {
                super.onSuccess(t);

                onWorkgroupsSynced();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    /**
     * Tasks are the last step, so onSyncSucceeded is reached only after every step has succeeded
     * in order.
     */
    protected void onWorkgroupsSynced() {
        SyncTasksRequest r = new SyncTasksRequest(mContext) {
            @Override
            protected void onSuccess(List<RemoteTask> t) throws Exception {
                super.onSuccess(t);

                onSyncSucceeded();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                setProgress(false);
            }

            @Override
            protected void onInterrupted(Exception e) {
                super.onInterrupted(e);
                setProgress(false);
            }
        };
        r.setPostToBus(true);
        r.setShowProgress(false);
        r.execute();
    }

    protected void onSyncSucceeded() {
        setProgress(false);

        // Because the default is true, a missing key counts as set; the flag is written false only
        // when it is true or absent, and later SyncTasksRequest runs then fetch only the changes
        // since their last sync time.
        if (prefs.getBoolean(SyncConstants.PREFKEY_REQUEST_FULL_SYNC, true)) {
            // a sync has been successfully made, ensure that the flag is false
            prefs.edit().putBoolean(SyncConstants.PREFKEY_REQUEST_FULL_SYNC, false).commit();
        }

        // The toast is shown only for Activity contexts, while the bus event and the broadcast are
        // sent for any context.
        if (mContext instanceof Activity) {
            ToastUtil.toastOnUiThread(mContext, R.string.message_sync_succeeded);
        }
        bus.post(new OnSyncAllCompletedEvent());

        // The broadcast carries only the action, which SyncReceiver subclasses compare against
        // SYNCED_INTENT before running onSync.
        Intent syncIntent = new Intent(SyncReceiver.SYNCED_INTENT);
        mContext.sendBroadcast(syncIntent);
    }

}
