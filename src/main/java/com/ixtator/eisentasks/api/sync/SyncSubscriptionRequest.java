/*
 * Fetches the subscription state string from the API and maps it onto a SubscriptionManager state.
 * postToBus is passed through, so the manager decides whether to announce the change.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.billing.SubscriptionManager.SubscriptionState;

import roboguice.util.Ln;

public class SyncSubscriptionRequest extends ApiRequest<String> {

    @Inject
    private SubscriptionManager subManager;

    public SyncSubscriptionRequest(Context ctx) {
        super(ctx);
    }

    @Override
    public String call() throws Exception {
        return getApi().getSubscription();
    }

    @Override
    protected void onSuccess(String state) throws Exception {
        super.onSuccess(state);

        final SubscriptionState newState;
        Ln.i("New subscription state: " + state);
        // The matches are exact and case-sensitive: "pro" gives PRO, "trial" gives TRIAL, and
        // anything else, such as "Pro" or "expired", falls back to FREE.
        if (state.equals("pro")) {
            newState = SubscriptionState.PRO;
        } else if (state.equals("trial")) {
            newState = SubscriptionState.TRIAL;
        } else {
            newState = SubscriptionState.FREE;
        }

        subManager.updateState(newState, postToBus);
    }

    public static class SyncSubscriptionCompleted {}
}
