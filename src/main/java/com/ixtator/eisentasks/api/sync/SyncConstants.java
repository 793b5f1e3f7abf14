/*
 * Shared SharedPreferences keys for sync bookkeeping: the last workgroup and task sync times and
 * the full-sync request flag.
 */
package com.ixtator.eisentasks.api.sync;

public interface SyncConstants {

    public static final String PREFKEY_LAST_WORKGROUP_SYNC = "last_workgroup_sync";

    public static final String PREFKEY_LAST_TASK_SYNC = "last_task_sync";

    public static final String PREFKEY_REQUEST_FULL_SYNC = "request_full_sync";

}
