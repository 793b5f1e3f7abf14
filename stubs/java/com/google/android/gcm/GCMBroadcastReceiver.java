// Stand-in for the GCM client library's GCMBroadcastReceiver: a small working replacement (no registry serves the library).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the GCM service's intents to the app's GCMIntentService (&lt;package&gt;.GCMIntentService).
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The class name is fixed here; the library lets subclasses override it.
		GCMBaseIntentService.runIntentInService(context, intent,
				context.getPackageName() + ".GCMIntentService");
	}
}
