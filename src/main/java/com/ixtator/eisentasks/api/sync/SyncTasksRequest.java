/*
 * Syncs tasks either fully or by changes, depending on the request_full_sync preference, which
 * defaults to true and is cleared by SyncAllRequest after a complete sync. call() reads the server
 * time and the flag, then fetches all tasks or only those changed since the stored last sync time.
 * onSuccess uses the same flag to decide whether to wipe the table first. It then removes tasks
 * marked deleted, inserts or replaces the rest, and stores the captured server time as the new
 * last sync time.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.events.OnSyncTasksCompletedEvent;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class SyncTasksRequest extends ApiRequest<List<RemoteTask>> {

    @Inject
    private DaoSession dao;

    @Inject
    private SharedPreferences prefs;

    @Inject
    private Bus bus;

    /**
     * Captured in call() before the tasks are fetched, so changes made on the server while the
     * fetch runs fall after the stored sync point and are requested again next time.
     */
    private long serverTime;

    /**
     * Set in call() and read in onSuccess, so both use the decision made at fetch time even if the
     * preference changes in between.
     */
    private boolean requestFullSync;

    public SyncTasksRequest(Context ctx) {
        super(ctx);
    }

    private long getLastSyncTime() {
        // Returns 0 when no task sync has been recorded, so an incremental fetch then asks for
        // changes since time 0.
        return prefs.getLong(SyncConstants.PREFKEY_LAST_TASK_SYNC, 0);
    }

    private void updateSyncTime() {
        Ln.w("last task synctime updated to: " + serverTime);
        prefs.edit().putLong(SyncConstants.PREFKEY_LAST_TASK_SYNC, serverTime).commit();

    }

    @Override
    public List<RemoteTask> call() throws Exception {
        ApiService api = getApi();
        serverTime = api.getServerTime();

        // A missing key counts as true, so the first run does a full fetch.
        requestFullSync = prefs.getBoolean(SyncConstants.PREFKEY_REQUEST_FULL_SYNC, true);
        List<RemoteTask> tasks;
        if (requestFullSync) {
            tasks = api.getTasks();
        } else {
            tasks = api.getChangedTasks(getLastSyncTime());
        }
        return tasks;

    }

    @Override
    protected void onSuccess(List<RemoteTask> tasks) throws Exception {
        super.onSuccess(tasks);

        Ln.i("Starting Task Sync");
        RemoteTaskDao remoteTaskDao = dao.getRemoteTaskDao();

        List<RemoteTask> deleteTasks = new ArrayList<RemoteTask>();
        List<RemoteTask> updateTasks = new ArrayList<RemoteTask>();

        // A full fetch lists every task, so the local rows are replaced by it.
        if (requestFullSync) {
            remoteTaskDao.deleteAll();
        }
        for (RemoteTask t : tasks) {
            // For example, an incremental result with task 5 deleted and task 7 changed removes
            // row 5 and inserts or replaces row 7; all other rows stay.
            if (t.getDeleted()) {
                Ln.i("... found deleted task. task = " + t.getId());
                deleteTasks.add(t);
                remoteTaskDao.deleteByKey(t.getId());
            } else {
                Ln.i("... found changed task. task = " + t.getId());
                updateTasks.add(t);
            }
        }
        remoteTaskDao.deleteInTx(deleteTasks);
        remoteTaskDao.insertOrReplaceInTx(updateTasks, true);

        // The sync time moves forward only after the local writes, for both full and incremental
        // runs.
        updateSyncTime();
        if (postToBus) {
            bus.post(new OnSyncTasksCompletedEvent());
        }
    }

    public static class SyncTasksCompleted {}

}
