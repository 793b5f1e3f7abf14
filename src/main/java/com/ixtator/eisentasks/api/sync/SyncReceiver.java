/*
 * A base broadcast receiver that calls the subclass's onSync when the SYNCED_INTENT action
 * arrives; SyncAllRequest sends that action after a complete sync, and any other action is
 * ignored.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import roboguice.util.Ln;

public abstract class SyncReceiver extends BroadcastReceiver {

    public static final String SYNCED_INTENT = "com.ixtator.eisentasks.SYNCED_ACTION";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(SYNCED_INTENT)) {
            Ln.i("RECEIVED SYNCED INTENT: " + intent.getAction());
            onSync(ctx);
        }
    }

    public abstract void onSync(Context ctx);

}
