/*
 * Shows a dialog listing the members of a task's workgroup, minus the current user, and assigns
 * the task to the member tapped. The task and the current user id travel through the fragment
 * arguments set by newInstance and are read back in onCreateDialog. A tap sends the assignment
 * through an ApiRequest. On success the local task row is either updated with the new assignee or
 * deleted, depending on the current user's role and the workgroup type. A sync-completed event is
 * then posted on the bus.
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
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.events.OnSyncTasksCompletedEvent;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.ArrayList;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

public class AssignToDialogFragment extends RoboDialogFragment {

	/**
	 * The task is stored as a Serializable and the user id as a long in the arguments Bundle, so
	 * both can be restored when the framework recreates the fragment.
	 */
	public static AssignToDialogFragment newInstance(RemoteTask task, long userId) {
		AssignToDialogFragment frag = new AssignToDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("task", task);
		args.putLong("current_user", userId);
		frag.setArguments(args);
		return frag;
	}

	private RemoteTask mTask;

	private long currentUser;

	@Inject
	private Bus bus;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mTask = (RemoteTask) getArguments().getSerializable("task");
		currentUser = getArguments().getLong("current_user");

		AlertDialog alertDialog;
		// members and names are filled together, so the position the dialog reports for a tapped
		// name is also the index of that user's id in members.
		final ArrayList<Long> members = new ArrayList<Long>();
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();

		if (mTask != null) {

			final Workgroup taskWorkgroup = mTask.getWorkgroup();

			// Offer every workgroup member except the current user
			for (MemberOf memberOf : taskWorkgroup.getMemberOfList()) {
				RemoteUser user = memberOf.getRemoteUser();
				if (user.getId() != currentUser) {
					members.add(user.getId());
					names.add(user.getName());
				}
			}

			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(String.format(getString(R.string.assign_task_to), mTask.getSummary()))
					.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final long userId = members.get(which);
					final Activity activity = getActivity();
					new ApiRequest<Void>(activity) {

						@Override
						public Void call() throws Exception {
							getApi().assignTask(mTask.getId(), userId);
							return null;
						}

						@Override
						protected void onSuccess(Void t) throws Exception {
							super.onSuccess(t);
							// The local copy is kept and pointed at the new assignee when the
							// current user leads the workgroup or the workgroup type is "team"; in
							// any other case the row is deleted locally.
							if (taskWorkgroup.getLeaderId() == currentUser || taskWorkgroup.getType().equals("team")) {
								mTask.setUserId(userId);
								mTask.setAssignedFrom(currentUser);
								mTask.update();
							} else {
								mTask.delete();
							}
							bus.post(new OnSyncTasksCompletedEvent());
							// The request finishes after the dialog has detached, so the activity
							// kept at the tap shows the toast.
							if (activity != null) {
								ToastUtil.toastOnUiThread(activity, R.string.task_successfully_assigned);
							}							
						}

					}.execute();
				}
			}).create();
		} else {
			// With no task in the arguments, an informational dialog is built instead, so
			// onCreateDialog always returns a dialog.
			Ln.e("Error task not found");
			alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Internal Error").setMessage("Selected task not found").create();
		}
		return alertDialog;
	}
}
