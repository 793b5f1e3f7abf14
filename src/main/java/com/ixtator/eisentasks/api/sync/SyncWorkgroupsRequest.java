/*
 * Fetches the user's workgroups from the server and mirrors them into the local database. call()
 * reads the server time and then asks for either every workgroup or only those changed since the
 * stored sync mark, depending on the "request_full_sync" preference. onSuccess sorts the result
 * into deletions and changes and also queues stored workgroups that have no memberships and no
 * invitations, except MainActivity.LOCAL_WORKGROUP. It deletes the queued workgroups with their
 * MemberOf and InvitedTo rows in one transaction, upserts the changed ones, and saves the time
 * read in call() as the new mark. The serverTime field carries that time between the two steps, so
 * call() must run before onSuccess.
 */
package com.ixtator.eisentasks.api.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.InvitedToDao;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.MemberOfDao;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class SyncWorkgroupsRequest extends ApiRequest<List<Workgroup>> {

	@Inject
	private DaoSession dao;

	@Inject
	private SharedPreferences prefs;

	@Inject
	private Bus bus;

	/**
	 * Read before the workgroups are fetched, so a change landing between the two server calls
	 * falls after the saved mark and is fetched again next time.
	 */
	private long serverTime;

	public SyncWorkgroupsRequest(Context context) {
		super(context);
	}

	public static class OnSyncWorkgroupsCompleted {
	}

	private long getLastSyncTime() {
		// Returns 0 when no sync mark is stored; that 0 is passed on as the "since" value.
		long syncTime = prefs.getLong("last_workgroup_sync", 0);
		if (syncTime == 0) {
			Ln.i("SyncTime == 0");
		} else {
			Ln.i("SyncTime != 0");
		}
		return syncTime;
	}

	private void updateSyncTime() {
		Ln.w("last workgroup synctime updated to: " + this.serverTime);

		// commit() writes synchronously, so the mark is on disk before the completion event is
		// posted.
		prefs.edit().putLong("last_workgroup_sync", this.serverTime).commit();
	}

	@Override
	public List<Workgroup> call() throws Exception {
		ApiService api = getApi();

		serverTime = api.getServerTime();

		// A missing key counts as true, so the first sync is a full fetch.
		if (prefs.getBoolean("request_full_sync", true)) {

			return api.getWorkgroups();

		} else {

			return api.getChangedWorkgroups(getLastSyncTime());

		}

	}

	@Override
	protected void onSuccess(final List<Workgroup> workgroups) throws Exception {
		super.onSuccess(workgroups);

		Ln.i("Starting Workgroup Sync");

		final WorkgroupDao workgroupDao = dao.getWorkgroupDao();
		final MemberOfDao memberOfDao = dao.getMemberOfDao();
		final InvitedToDao invitedToDao = dao.getInvitedToDao();

		final List<Workgroup> deleteWorkgroups = new ArrayList<Workgroup>();
		final List<Workgroup> updateWorkgroups = new ArrayList<Workgroup>();

		for (final Workgroup w : workgroups) {
            if (w.getDeleted()) {
                Ln.i("... found deleted workgroup. workgroup = " + w.getId());
                deleteWorkgroups.add(w);
            }
            else {
                Ln.i("... found changed workgroup. workgroup = " + w.getId());
                updateWorkgroups.add(w);
            }
		}


		// Any stored workgroup with neither members nor invitations is queued for deletion too,
		// except the one with id -5.
		for (final Workgroup w : workgroupDao.loadAll()) {
			// Two count queries run for each stored workgroup. They run before the upsert, so
			// workgroups only just received from the server are not checked here.
			long memberOfCount = memberOfDao.queryBuilder().where(MemberOfDao.Properties.WorkgroupId.eq(w.getId())).count();
			long invitedToCount = invitedToDao.queryBuilder().where(InvitedToDao.Properties.WorkgroupId.eq(w.getId())).count();
			if (w.getId() != MainActivity.LOCAL_WORKGROUP
                    && memberOfCount == 0
					&& invitedToCount == 0) {
				deleteWorkgroups.add(w);
			}
		}

		// Running the deletions in one transaction applies all of them or none.
		dao.runInTx(new Runnable() {

			@Override
			public void run() {
				for (final Workgroup w : deleteWorkgroups) {
					// Reloading by id gives an entity from this session, whose relation lists can
					// be resolved. A null result means the workgroup is not stored locally.
					Workgroup realWorkgroup = workgroupDao.load(w.getId());
					if (realWorkgroup != null) {
						List<MemberOf> memberOfList = realWorkgroup.getMemberOfList();
						for (MemberOf m : memberOfList) {
							Ln.i("... deleted memberof. workgroup = " + m.getWorkgroupId() + " user = " + m.getUserId());
							memberOfDao.delete(m);
						}
						List<InvitedTo> invitedToList = realWorkgroup.getInvitedToList();
						for (InvitedTo i : invitedToList) {
							Ln.i("... deleted invitedto. workgroup = " + i.getWorkgroupId() + " user = " + i.getUserId());
							invitedToDao.delete(i);
						}
						Ln.i("... deleted workgroup. workgroup = " + w.getId());
						// A workgroup queued twice, once by the server and once by the empty
						// check, is deleted on the first pass and logged as already deleted on the
						// second.
						workgroupDao.deleteByKey(w.getId());
					} else {
						Ln.i("Workgroup " + w.getId() + " already deleted...");
					}
				}
			}
		});

		// This runs after the deletions. A workgroup that is both in the server's changed list and
		// queued as empty is therefore deleted and then inserted again.
		workgroupDao.insertOrReplaceInTx(updateWorkgroups, true);

		// The mark advances only after the local writes; an exception earlier in this method
		// leaves the old mark in place.
		updateSyncTime();

		if(postToBus)
			bus.post(new OnSyncWorkgroupsCompleted());
	}

}
