// Stand-in for the GCM client library's GCMBaseIntentService: a small working replacement (no registry serves the library).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

/**
 * Turns the GCM service's intents into the callbacks below. The receiver starts it with a wake
 * lock held, which is released once the intent is handled.
 */
public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final Object LOCK = GCMBaseIntentService.class;
	private static PowerManager.WakeLock sWakeLock;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Called for SERVICE_NOT_AVAILABLE. The stand-in does not retry, whatever it returns.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
				handleRegistration(context, intent);
			} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
				// Here any message_type other than deleted_messages goes to onMessage, and a total
				// that is not a number throws NumberFormatException. The GCM library logs and
				// drops the first, and logs the second without calling onDeletedMessages.
				if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_SPECIAL_MESSAGE))) {
					String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
					if (total != null) {
						onDeletedMessages(context, Integer.parseInt(total));
					}
				} else {
					onMessage(context, intent);
				}
			}
		} finally {
			synchronized (LOCK) {
				if (sWakeLock != null && sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
		} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			onRecoverableError(context, error);
		} else {
			onError(context, error);
		}
	}

	/**
	 * Takes the wake lock and starts the named service with the intent.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM_LIB");
			}
		}
		sWakeLock.acquire();
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
