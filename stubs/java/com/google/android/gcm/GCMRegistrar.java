// Stand-in for the GCM client library's GCMRegistrar: a small working replacement (no registry serves the library).
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

/**
 * Talks to the GCM service (package com.google.android.gsf) through its intents and keeps the
 * registration id and the registered-on-server flag in SharedPreferences.
 */
public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
	static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	static final String EXTRA_SENDER = "sender";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device has no Google services package.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the manifest declares no receiver guarded by the GCM
	 * permission.
	 */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		// Only the permission is checked here; the GCM library also checks that the receivers
		// handle the registration and message actions for the package.
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
	}

	/**
	 * Asks the GCM service for a registration id; the answer comes to GCMBaseIntentService.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra(EXTRA_SENDER, TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	/**
	 * Asks the GCM service to drop the registration; the answer comes to GCMBaseIntentService.
	 */
	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_TO_GCM_UNREGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	/**
	 * Nothing is held between calls, so there is nothing to release.
	 */
	public static void onDestroy(Context context) {
	}

	/**
	 * Returns the stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		// Any stored id is returned here; the GCM library gives an empty id when the stored one
		// was saved under another app version.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		// No lifespan applies here; in the GCM library the flag reads false once its lifespan,
		// seven days by default, has passed.
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Clears the stored id and returns the one it held.
	 */
	static String clearRegistrationId(Context context) {
		String old = getRegistrationId(context);
		setRegistrationId(context, "");
		return old;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
