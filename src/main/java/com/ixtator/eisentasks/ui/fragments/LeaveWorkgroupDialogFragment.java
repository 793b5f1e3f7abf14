/*
 * Asks the user to confirm leaving a workgroup and, on confirmation, tells the server and removes
 * the workgroup locally. The workgroup is loaded from the local DAO by the id passed to
 * newInstance; if no row exists, an error dialog is shown instead. After the server call succeeds,
 * the local row is deleted, a workgroups-synced event is posted on the bus, and a toast confirms
 * the result.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.sync.SyncWorkgroupsRequest;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.ToastUtil;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

public class LeaveWorkgroupDialogFragment extends RoboDialogFragment {

	public static LeaveWorkgroupDialogFragment newInstance(long workgroupId) {
		LeaveWorkgroupDialogFragment frag = new LeaveWorkgroupDialogFragment();
		Bundle args = new Bundle();
		args.putLong("workgroup_id", workgroupId);
		frag.setArguments(args);
		return frag;
	}

	@Inject
	private DaoSession dao;

	private WorkgroupDao workgroupDao;

	@Inject
	private Bus bus;

	/**
	 * Loaded in onCreateDialog and reused in the success callback to delete that same entity.
	 */
	private Workgroup mWorkgroup;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Declared final so the anonymous listener and request classes can capture it for the API
		// call.
		final long workgroupId = getArguments().getLong("workgroup_id");
		workgroupDao = dao.getWorkgroupDao();

		mWorkgroup = workgroupDao.load(workgroupId);

		AlertDialog alertDialog;

		if (mWorkgroup != null) {

			alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.leave_workgroup)
					.setMessage(String.format(getString(R.string.message_confirm_leave_workgroup), mWorkgroup.getName()))
					.setPositiveButton(R.string.yes_leave, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							final Activity activity = getActivity();
							new ApiRequest<Void>(activity) {

								@Override
								public Void call() throws Exception {
									getApi().leaveWorkgroup(workgroupId);
									return null;
								}

								@Override
								protected void onSuccess(Void t) throws Exception {
									super.onSuccess(t);
									// The local row is removed only after the server call
									// succeeds, so a failed call leaves the workgroup in place.
									workgroupDao.delete(mWorkgroup);
									bus.post(new SyncWorkgroupsRequest.OnSyncWorkgroupsCompleted());
									// The request finishes after the dialog has detached, so the
									// activity kept at the tap shows the toast.
									if (activity != null) {
										ToastUtil.toastOnUiThread(activity, R.string.message_workgroup_left_succeeded);
									}
								}
							}.execute();
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
		} else {
			Ln.e("Error delected workgroup not found");
			alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Internal Error").setMessage("Selected workgroup not found").create();
		}

		return alertDialog;

	}

}
