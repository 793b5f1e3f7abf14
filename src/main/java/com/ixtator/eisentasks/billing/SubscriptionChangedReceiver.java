package com.ixtator.eisentasks.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import roboguice.util.Ln;

/**
 * This broadcast receiver is meant to receive changes in the subscription state of a Tasks user.
 */
public abstract class SubscriptionChangedReceiver extends BroadcastReceiver {
    /**
     * Must match the action that SubscriptionManager broadcasts. Subclasses get onChange only for
     * this action.
     */
    public static final String SUBSCRIPTION_CHANGED_ACTION = "com.ixtator.eisentasks.SYNCED_ACTION";

    public abstract void onChange(Context context);

	@Override
	public void onReceive(Context ctx, Intent intent) {
        // Intents with any other action are ignored.
        if( intent.getAction().equals(SUBSCRIPTION_CHANGED_ACTION) ) {
            Ln.i("RECEIVED SUBSCRIPTION CHANGED INTENT: " + intent.getAction());
            onChange(ctx);
        }
	}
}
