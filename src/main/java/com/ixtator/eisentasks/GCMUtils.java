/*
 * Registers the device's push id with the app's server and retries through BackoffTask. After a
 * successful call it records with the messaging library that the device is registered on the
 * server.
 */
package com.ixtator.eisentasks;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.ixtator.eisentasks.api.ApiService;

import java.util.concurrent.Callable;

import roboguice.util.Ln;

public final class GCMUtils {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final boolean registerWithBackOff(
            final ApiService api,
            final Context context,
            final String registrationId) {
        Callable<Void> register = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Ln.i("registerPush in registerWithBackOff");
                api.registerPush(registrationId);
                Ln.i("Successfully registered on Server!");
                // The flag is set only after registerPush returns, so a failed attempt leaves it
                // unset and onUnregistered then skips the server.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return null;
            }
        };

        boolean registered = false;
        // Both failure exceptions end up as false, and true means that one call of registerPush
        // returned.
        try {
            new BackoffTask(register).execute();
            registered = true;
        } catch (BackoffTask.BackOffExceededException e) {
        } catch (BackoffTask.BackOffInterruptedException e) {
        }
        return registered;
    }
}
