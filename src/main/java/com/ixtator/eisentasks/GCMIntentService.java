/*
 * Receives push messages from the cloud messaging library, turns most of them into a full data
 * sync followed by a status-bar notification, and registers or unregisters the device with the
 * app's server. onCreate injects the API, DAO session, notification manager, preferences, event
 * bus and key provider, and every callback after that relies on them. onMessage picks a handler by
 * the prefix of the collapse key, and most handlers start a SyncAllRequest whose onSyncSucceeded
 * reads the freshly synced rows and calls createNotification. The collapseKey and extras fields
 * are shared: onMessage sets them, checkKeys reads extras, and createNotification copies
 * collapseKey into the notification's intent when it later runs.
 */
package com.ixtator.eisentasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.otto.Bus;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.activities.EditRemoteTaskActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.activities.SettingsActivity;

import roboguice.RoboGuice;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class GCMIntentService extends GCMBaseIntentService
{
    @Inject
    private ApiService api;
    @Inject
    private DaoSession dao;
    @Inject
    private NotificationManager notificationManager;
    @Inject
    private SharedPreferences prefs;
    @Inject
    private Bus bus;
    @Inject
    private ApiKeyProvider keyProvider;

    /**
     * Set by each onMessage; because most notifications are built after an asynchronous sync,
     * createNotification reads whatever value the field holds at that later time.
     */
    private String collapseKey;
    private Bundle extras;

    public GCMIntentService()
    {
        // Passes the sender id to the base class, which uses it when the device registers for push
        // messages.
        super(GCMUtils.SENDER_ID);
        Ln.i("New GCMIntentService");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Injection happens here rather than in the constructor because the application context is
    	// only available once the service is attached; every injected field is null until this
    	// line runs.
    	Injector injector = RoboGuice.getInjector(getApplicationContext());
		injector.injectMembers(this);
    }

    @Override
    protected void onRegistered(Context context, final String registrationId) {
        Ln.i("Device registered: regId = " + registrationId);
        // registerWithBackOff blocks this thread for up to five attempts, with pauses of roughly
        // 2, 4, 8 and 16 seconds between them, and returns false if all attempts fail or the wait
        // is interrupted.
        if (!GCMUtils.registerWithBackOff(api, context, registrationId)) {
            Ln.w("Registration error!");
        }
        // save registration token
        else {
        	// The token is fetched in a background task, and the stored value is what
        	// onUnregistered later sends as the first argument of unregisterPush.
        	new RoboAsyncTask<Void>(context) {
				@Override
				public Void call() throws Exception {
					prefs.edit().putString("gcm_registration_token",
							keyProvider.getAuthToken(this.context)).commit();
					return null;
				}
        	}.execute();
        }
    }
    
    @Override
    protected void onUnregistered(Context context, String regId) {
        Ln.i("Try to unregister device");
        // Skips the server call when no earlier registration was confirmed, since the server then
        // has nothing to remove.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            try {
                if (prefs.contains("gcm_registration_token")) {
                    api.unregisterPush(
                            prefs.getString("gcm_registration_token", ""),
                            regId);
                    // Removal comes after the call, so if unregisterPush throws, the stored token
                    // is kept.
                    prefs.edit().remove("gcm_registration_token").commit();
                }
            } catch (JSONRPC2SessionException e) {
                Ln.i(e, "Error unregistering push device - ignoring it (server will handel this)");
                // not unregister - discard error
            }
        } else {
            Ln.i("Ignoring unregister callback - no yet registered on server");
        }
    }
    
	@Override
	protected void onDeletedMessages(Context context, int total) {
		// Only logs; no sync is started for messages the server dropped.
		Ln.w("Received deleted messages notification!");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Ln.w("Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Ln.w("Received recoverable error: " + errorId);
		// The base class result tells the library whether to retry; this override only adds
		// logging.
		return super.onRecoverableError(context, errorId);
	}
    
    @Override
	protected void onMessage(Context context, Intent intent) {
		// Stored in fields so checkKeys and createNotification can read them without having them
		// passed along.
		extras = intent.getExtras();
		collapseKey = extras.getString("collapse_key");

		// Keys are matched by prefix, so a key such as request_sync_7 still triggers a sync, and
		// the first matching branch wins.
		if (collapseKey != null) {
			if (collapseKey.startsWith("assigned_to_task")) {
				String[] keys = {"task", "from_user", "workgroup"};
				if(checkKeys(keys)){
					// Extras arrive as strings, so the ids are parsed into longs here; checkKeys
					// has already confirmed that each key exists.
					Long taskId = Long.parseLong(extras.getString("task"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					assignedToTask(taskId, fromUser);
				}
			}
			else if (collapseKey.startsWith("request_sync")){
				// This message only syncs and shows no notification.
				requestSync();
			}
			else if (collapseKey.startsWith("invited_to_workgroup")) {
				String[] keys = {"from_user", "workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					invitedToWorkgroup(workgroupId, fromUser);
				}
			}
			else if (collapseKey.startsWith("uninvited_from_workgroup")) {
				String[] keys = {"from_user", "workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					uninvitedFromWorkgroup(workgroupId, fromUser);
				}
			}
			else if (collapseKey.startsWith("invitation_to_workgroup_rejected")) {
				String[] keys = {"from_user", "workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					invitationRejected(workgroupId, fromUser);
				}
			}
			else if (collapseKey.startsWith("invitation_to_workgroup_accepted")) {
				String[] keys = {"from_user", "workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					invitationAccepted(workgroupId, fromUser);
				}
			}
			else if (collapseKey.startsWith("workgroup_left")) {
				String[] keys = {"from_user", "workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					Long fromUser = Long.parseLong(extras.getString("from_user"));
					workgroupLeft(workgroupId, fromUser);
				}
			}
			else if (collapseKey.startsWith("workgroup_deleted")) {
				String[] keys = {"workgroup"};
				if(checkKeys(keys)){
					Long workgroupId = Long.parseLong(extras.getString("workgroup"));
					workgroupDeleted(workgroupId);
				}
			}
			else {
				Ln.e("received unknown collapse_key " + collapseKey);
			}
		} 
		else {
			Ln.e("collapse_key == null...");
		}
	}

	/**
	 * Returns false at the first key missing from extras, so a message lacking any one of them is
	 * dropped without action; an empty array returns true.
	 */
	private boolean checkKeys(String[] keys) {
		// check if expected keys are in bundle
		for (String key : keys) {
			if (!extras.containsKey(key)) {
				Ln.e("DOES NOT CONTAIN KEYS!");
				return false;
			}
		}
		return true;
	}
    
    private void workgroupLeft(Long workgroupId, Long fromUser) {
		Ln.i("processing workgroupLeft");

		// The notification is built only after the sync succeeds, so the workgroup and user names
		// come from the freshly synced local tables.
		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {
			@Override
			protected void onSyncSucceeded() {
				super.onSyncSucceeded();

				final WorkgroupDao workgroupDao = dao.getWorkgroupDao();
				final RemoteUserDao userDao = dao.getRemoteUserDao();

				Workgroup workgroup = workgroupDao.load(workgroupId);
				RemoteUser user = userDao.load(fromUser);

				String msg1 = "";
				String msg2 = "";

				// If either row is missing, the title falls back to a text without a name, and
				// msg2 stays empty unless the workgroup was found.
				if (workgroup == null || user == null) {
					Ln.e("User or workgroup from push notification do not exists!");
					msg1 = getString(R.string.user_left_workgroup);
				} else {
					msg1 = getString(R.string.user_x_left_workgroup, user.getName());
				}

				// set second message
				if (workgroup != null) {
					msg2 = getString(R.string.workgroup_x, workgroup.getName());
				}

				Intent notifyIntent = new Intent(GCMIntentService.this,
						MainActivity.class);

				try {
					// Tells listeners that data changed; the catch keeps a failed post, such as a
					// thread check on the bus, from stopping the notification.
					bus.post(new OnSyncAllCompletedEvent());
				} catch (Exception e) {
					Ln.e(e,
							"post to bus failed (probably not called from main thread)");
				}
				createNotification(msg1, msg2, notifyIntent, true);
			}
		};
		syncAll.execute();
	}
    
    private void workgroupDeleted(Long workgroupId) {
		Ln.i("processing workgroupDeleted");

		String msg1 = "Workgroup deleted";
		String msg2 = "";

		// Works on the local copy first, so the user sees the deletion without waiting for the
		// server.
		final WorkgroupDao workgroupDao = dao.getWorkgroupDao();

		Workgroup workgroup = workgroupDao.load(workgroupId);
		// Without a local row there is nothing to delete, and the body shows a generic
		// unknown-workgroup text.
		if (workgroup == null) {
			Ln.e("A workgroup has been deleted!");
			msg2 = getString(R.string.unknown_workgroup);
		} else {
			// remove it locally right away and tell the user
			msg2 = workgroup.getName();
			workgroupDao.delete(workgroup);

			try {
				bus.post(new OnSyncAllCompletedEvent());
			} catch (Exception e) {
				Ln.e(e,
						"post to bus failed (probably not called from main thread)");
			}
		}

		Intent notifyIntent = new Intent(GCMIntentService.this,
				MainActivity.class);
		createNotification(msg1, msg2, notifyIntent, true);

		// The full sync runs after the local delete and the notification, bringing the remaining
		// data in line with the server.
		new SyncAllRequest(getApplicationContext()).execute();
	}

	private void requestSync() {
		Ln.i("processing request_sync");

		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext());
		syncAll.execute();
	}
    
    private void invitationAccepted(final long workgroupId, final long fromUser) {
		Ln.i("processing invitationAccepted");

		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {
			@Override
			protected void onSyncSucceeded() {
				super.onSyncSucceeded();

				final WorkgroupDao workgroupDao = dao.getWorkgroupDao();
				final RemoteUserDao userDao = dao.getRemoteUserDao();

				Workgroup workgroup = workgroupDao.load(workgroupId);
				RemoteUser user = userDao.load(fromUser);

				// No notification is shown if the workgroup is still absent after the sync; a
				// missing user only replaces the name with an unknown-user text.
				if (workgroup == null) {
					Ln.e("User or workgroup from push notification do not exists!");
				} else {
					String u = "";
					if (user == null) {
						u = getString(R.string.Unknown_user);
					} else {
						u = user.getName();
					}

					String msg1 = getString(R.string.invitation_to_,
							workgroup.getName());
					String msg2 = getString(R.string.accepted_by_x, u);

					// open workgroup when the notification is clicked
					Intent notifyIntent = new Intent(GCMIntentService.this,
							MainActivity.class);
					// The workgroup object is attached so the main screen can open it when the
					// notification is tapped.
					notifyIntent.putExtra("workgroup", workgroup);
					createNotification(msg1, msg2, notifyIntent, true);
				}
			}

		};
		syncAll.execute();
	}
    
    private void invitationRejected(final long workgroupId, final long fromUser) {
		Ln.i("processing invitationRejected");

		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {
			@Override
			protected void onSyncSucceeded() {
				super.onSyncSucceeded();

				final WorkgroupDao workgroupDao = dao.getWorkgroupDao();
				final RemoteUserDao userDao = dao.getRemoteUserDao();

				Workgroup workgroup = workgroupDao.load(workgroupId);
				RemoteUser user = userDao.load(fromUser);

				// Follows the same rules as invitationAccepted: a missing workgroup means no
				// notification, and a missing user is shown as unknown.
				if (workgroup == null) {
					Ln.e("User or workgroup from push notification do not exists!");
				} else {

					String msg1 = getString(R.string.invitation_to_,
							workgroup.getName());
					String msg2 = "";
					if (user != null) {
						msg2 = getString(R.string.rejected_by_x,
								user.getName());
					} else {
						msg2 = getString(R.string.rejected_by_x,
								getString(R.string.unknown_user));
					}

					// open workgroup when the notification is clicked
					Intent notifyIntent = new Intent(GCMIntentService.this,
							MainActivity.class);
					notifyIntent.putExtra("workgroup", workgroup);
					createNotification(msg1, msg2, notifyIntent, true);
				}
			}
		};
		syncAll.execute();
	}
    
    private void invitedToWorkgroup(final long workgroupId, final long fromUser) {
		Ln.i("processing invitedToWorkgroup");

		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {
			@Override
			protected void onSyncSucceeded() {
				super.onSyncSucceeded();

				final WorkgroupDao workgroupDao = dao.getWorkgroupDao();

				Workgroup workgroup = workgroupDao.load(workgroupId);

				if (workgroup == null) {
					Ln.e("workgroup from push notification do not exists!");
				} else {
					// display notification
					String msg1 = getString(R.string.invited_to_x,
							workgroup.getName());
					String msg2 = ""; // contains the owner
					// The second line names the workgroup's owner, read from the synced row, not
					// the user who sent the push.
					if (workgroup.getRemoteUser() != null) {
						msg2 = getString(R.string.owner) + " "
								+ workgroup.getRemoteUser().getName();
					} else {
						msg2 = getString(R.string.owner) + " "
								+ getString(R.string.unknown);
					}

					// open workgroup when the notification is clicked
					Intent notifyIntent = new Intent(GCMIntentService.this,
							MainActivity.class);
					notifyIntent.putExtra("workgroup", workgroup);
					createNotification(msg1, msg2, notifyIntent, true);

				}
			}
		};
		syncAll.execute();
	}
    
    private void uninvitedFromWorkgroup(long workgroupId, long fromUser) {
		Ln.i("processing uninvitedFromWorkgroup");

		final WorkgroupDao workgroupDao = dao.getWorkgroupDao();

		Workgroup workgroup = workgroupDao.load(workgroupId);

		if (workgroup == null) {
			Ln.e("workgroup from push notification does not exists!");
		} else {
			// Name and invited flag are read before the sync starts, so the message still has them
			// even if the sync removes or changes the row.
			final String workgroupName = workgroup.getName();
			final boolean isInvited = workgroup.getInvited();

			SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {
				@Override
				protected void onSyncSucceeded() {
					super.onSyncSucceeded();

					final String msg1;
					final String msg2 = "";
					// A workgroup still marked as invited yields an "Uninvited from" title, and
					// one already joined yields "Removed from".
					if (isInvited) {
						msg1 = "Uninvited from " + workgroupName;
					} else {
						msg1 = "Removed from " + workgroupName;
					}

					Intent notifyIntent = new Intent(GCMIntentService.this,
							MainActivity.class);

					createNotification(msg1, msg2, notifyIntent, true);
				}
			};
			syncAll.execute();
		}
	}
    
    private void assignedToTask(final Long taskId, final Long fromUserId) {
		Ln.i("processing assignedToTask");

		// The title is the same fixed text for every assignment, so they all share one
		// notification id and a newer assignment replaces the older one.
		final String msg1 = getString(R.string.assigned_to_task);

		SyncAllRequest syncAll = new SyncAllRequest(getApplicationContext()) {

			@Override
			protected void onSyncSucceeded() {
				super.onSyncSucceeded();

				final RemoteUserDao userDao = dao.getRemoteUserDao();
				final RemoteTaskDao taskDao = dao.getRemoteTaskDao();

				final RemoteUser fromUser = userDao.load(fromUserId);
				final RemoteTask task = taskDao.load(taskId);

				final String uString;

				// Falls back to a generic "someone" text if the sender is not in the local user
				// table.
				if (fromUser == null)
					uString = getString(R.string.someone);
				else
					uString = fromUser.getName();

				String msg2 = getString(R.string.x_assigned_you_to_a_task,
						uString);

				if (task == null) {
					Ln.e("Task from notification " + String.valueOf(taskId)
							+ " does not exists!");
				} else {
					// open edit-activity for the task
					Intent notifyIntent = new Intent(GCMIntentService.this,
							EditRemoteTaskActivity.class);
					notifyIntent.putExtra("task", task);
					try {
						// The current user id goes into the intent for the edit screen; if
						// fetching it throws, no notification is shown for this message.
						Long currentUser = api.getUserId();
						Ln.i("currentUser_id = " + currentUser);
						notifyIntent.putExtra("currentuser_id", currentUser);
						createNotification(msg1, msg2, notifyIntent, true);
					} catch (Exception e) {
						Ln.e(e, "Error retreiving user ID... ");
					}
				}
			}

		};
		syncAll.execute();
	}
    
    /**
     * Builds the notification without clearing the activities above the target.
     */
    private void createNotification(String msg1, String msg2, Intent notifyIntent) {
		createNotification(msg1, msg2, notifyIntent, false);
	}
    
    private void createNotification(String msg1, String msg2, Intent notifyIntent, boolean clear) {
    	// When notifications are turned off (the default is on), the app's existing notifications
    	// are cancelled and none is shown.
    	if(!prefs.getBoolean("notification_enable", true)) {
    		notificationManager.cancelAll();
    		return;
    	}
    	
    	// add collapse key to intent extras (if available)
		notifyIntent.putExtra("collapse_key", collapseKey);
		
		// start in a new task (required when starting from a service)
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// clear all activities above
		if (clear) {
			// Combined with NEW_TASK, this closes any activities above an existing instance of the
			// target, so tapping does not stack another copy on top.
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// The title's hash is both the request code here and the notification id below, so
		// messages with the same title share one pending intent and one notification, and
		// FLAG_UPDATE_CURRENT replaces the old extras with the new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				GCMIntentService.this, msg1.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// rebuild notification on each call
		NotificationCompat.Builder nb = new NotificationCompat.Builder(
				GCMIntentService.this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(msg1)
				.setContentText(msg2).setContentIntent(pendingIntent)
				.setAutoCancel(true).setWhen(System.currentTimeMillis());
		
		// The pair holds the on and off times in milliseconds and is applied together with the
		// chosen LED colour.
		int[] ledFlash = SettingsActivity.getLEDflash(prefs);
		nb.setLights(SettingsActivity.getLEDcolor(prefs), ledFlash[0], ledFlash[1]);
		
		boolean vibrate = prefs.getBoolean("receive_vibrate", true);
		String s = prefs.getString("receive_sound", null);
		Uri sound;
		// A missing or empty sound preference becomes null, which setSound treats as no sound.
		if(s==null || s.length() <= 0){
			sound = null;
		}
		else {
			sound = Uri.parse(s);
		}
		
		if (vibrate) {
			long[] pattern = SettingsActivity.getVibratorPattern(prefs);
			// a single 0 entry means: use the default vibration
			if(pattern.length == 1 && pattern[0] == 0){
				nb.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			else {
				nb.setVibrate(pattern);
			}
		}
		nb.setSound(sound);

		notificationManager.notify(msg1.hashCode(), nb.getNotification());
	}
}
