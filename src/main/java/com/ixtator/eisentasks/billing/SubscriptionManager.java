/*
 * Keeps the user's subscription level in shared preferences and announces changes. A change is
 * written as the enum ordinal, and then an Otto bus event is posted (optional) and a
 * SubscriptionChangedReceiver broadcast is sent.
 */
package com.ixtator.eisentasks.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.events.OnSubscriptionStateChangedEvent;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

@ContextSingleton
public class SubscriptionManager {

	/**
	 * The stored value is the ordinal (FREE 0, TRIAL 1, PRO 2), so reordering these constants
	 * changes the meaning of saved states.
	 */
	public static enum SubscriptionState {
		FREE, TRIAL, PRO
	}
	public static final String PREFS_KEY_SUBSCRIPTION_STATE = "subscription";
	
	@Inject
	private SharedPreferences prefs;
	@Inject
	private Bus bus;
	@Inject
	private Context mContext;
	
	public SubscriptionState getState() {
		// A missing key yields -1 and is read as FREE; a stored 2 maps to PRO.
		int sub = prefs.getInt(PREFS_KEY_SUBSCRIPTION_STATE, -1);
		return (sub == -1) ? SubscriptionState.FREE : SubscriptionState.values()[sub];
	}
	
	public void updateState(SubscriptionState newState) {
		updateState(newState, true);
	}


	public void updateState(SubscriptionState newState, boolean postToBus) {
		Ln.i("Updated subscription state to "+newState);
		// A null state is ignored, and an unchanged state writes nothing and sends no event or
		// broadcast.
		if (newState != null) {
			if (getState() != newState) {				
				prefs.edit().putInt(PREFS_KEY_SUBSCRIPTION_STATE, newState.ordinal()).commit();
				if (postToBus) {
					bus.post(new OnSubscriptionStateChangedEvent());
				}
				Intent intent = new Intent(SubscriptionChangedReceiver.SUBSCRIPTION_CHANGED_ACTION);
				mContext.sendBroadcast(intent);
			}
		}
	}
}
