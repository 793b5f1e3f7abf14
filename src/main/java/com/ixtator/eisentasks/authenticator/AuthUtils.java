/*
 * Holds the account-type constants and the helpers that wipe local account state. clearAccountData
 * empties the remote task, membership, invitation and remote user tables and deletes every
 * workgroup except the local one. It also drops the sync and selection preferences and unregisters
 * GCM. removeAccount does the same clearing and then restarts MainActivity as a fresh task.
 * requestAccount only broadcasts REQUEST_ACCOUNT_ACTION.
 */
package com.ixtator.eisentasks.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import roboguice.util.Ln;

public final class AuthUtils {

	static void requestAccount(Context context) {
		Ln.i("Sending request account broadcast...");
		Intent intent = new Intent(REQUEST_ACCOUNT_ACTION);
		context.sendBroadcast(intent);
	}

	final static String EISENTASKS_ACCOUNT_NAME = "Eisentasks";
	final static String EISENTASKS_ACCOUNT_TYPE = "com.ixtator.eisentasks";
	final static String EISENTASKS_PROVIDER_AUTHORITY = "com.ixtator.eisentasks.sync";
	/**
	 * The token type is the same string as the account type.
	 */
	final static String AUTHTOKEN_TYPE = EISENTASKS_ACCOUNT_TYPE;
	final static String KEY_USERDATA_USERID = "userid";
	public final static String REQUEST_ACCOUNT_ACTION = "com.ixtator.eisentasks.REQUEST_ACCOUNT";

	static void clearAccountData(DaoSession dao, final SharedPreferences prefs, Context context) {
		// Membership and invitation rows go before the workgroups they point to.
		dao.getRemoteTaskDao().deleteAll();
		dao.getMemberOfDao().deleteAll();
		dao.getInvitedToDao().deleteAll();
		dao.getRemoteUserDao().deleteAll();

        WorkgroupDao workgroupDao = dao.getWorkgroupDao();
        Ln.v("Removing remote workgroups...");
        for(Workgroup workgroup : workgroupDao.loadAll()) {
            // The local workgroup is exempt here, matching the empty-workgroup check in the
            // workgroup sync.
            if(workgroup.getId() != MainActivity.LOCAL_WORKGROUP) {
                workgroupDao.delete(workgroup);
                Ln.v("Deleted workgroup " + workgroup.getName());
            }
            else {
                Ln.v("Preserve local workgroup...");
            }
        }

		//Drop the sync states
		Ln.v("Deleting sync states");
		// Removing "last_workgroup_sync" makes the next workgroup sync read a mark of 0.
		prefs.edit()
		.remove("last_task_sync")
		.remove("last_workgroup_sync")
		.remove("subscription")
		.remove("main_workgroup_position")
		.remove("main_member_position")
		.commit();

        // Each GCM step has its own try, so a failure in the first still lets the local unregister
        // run; both failures are only logged.
        try {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
        catch(Exception e) {
            Ln.w(e, "Unable to unregister GCM from server...");
        }

        try {
            GCMRegistrar.unregister(context);
        }
        catch(Exception e) {
            Ln.w(e, "Unable to unregister GCM locally...");
        }

	}

	static void removeAccount(DaoSession dao, final SharedPreferences prefs, Context context) {

		clearAccountData(dao, prefs, context);

		Intent i = new Intent(context, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK only works together with NEW_TASK. It clears the existing task,
		// so Back cannot return to screens that showed the cleared account.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
