package com.ixtator.eisentasks.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.daogen.LocalUserDao;
import com.ixtator.eisentasks.events.OnLocalUserAddedEvent;
import com.ixtator.eisentasks.events.OnLocalUserChangedEvent;
import com.ixtator.eisentasks.ui.LocalMemberListPagerAdapter;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

/**
 * The Class MainDialogFragment.
 * 
 * A modal dialog for adding or deleting a local user, chosen by the id
 * passed in the arguments.
 * 
 * Upon clicking the positive button, an event is posted on the bus so the
 * UI can be updated.
 */
public class MainDialogFragment extends RoboDialogFragment {

	@Inject
	private Bus bus;

	/** The Constant DIALOG_ADD_LOCALUSER. To add a local eisentasks user. */
	public final static int DIALOG_ADD_LOCALUSER = 1;

	/**
	 * The Constant DIALOG_DEL_LOCALUSER. To delete a local eisentasks user and
	 * its tasks.
	 */
	public final static int DIALOG_DEL_LOCALUSER = 2;

	/**
	 * Create a new instance of MainDialogFragment, with an associated id for
	 * further identification.
	 * 
	 * @param id the id
	 * @return the main dialog fragment
	 */
	public static MainDialogFragment newInstance(int id) {
		// A null bundle is replaced by an empty one in the two-argument variant.
		return newInstance(id, null);
	}

	/**
	 * Create a new instance of MainDialogFragment, with an associated id for
	 * further identification. This variant allows to pass further parameters
	 * via a Bundle.
	 * 
	 * @param id the id
	 * @param args the args
	 * @return the main dialog fragment
	 */
	public static MainDialogFragment newInstance(int id, Bundle args) {
		MainDialogFragment frag = new MainDialogFragment();
		if (args == null)
			args = new Bundle();

		// This overwrites any "id" already in the caller's bundle. onCreateDialog reads it back to
		// pick the dialog.
		args.putInt("id", id);
		frag.setArguments(args);
		return frag;
	}

	@Inject
	private DaoSession dao;

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = getArguments().getInt("id");

		Dialog dialog = null;
		// Callers must pass DIALOG_ADD_LOCALUSER or DIALOG_DEL_LOCALUSER, because the dialog is
		// dereferenced right after the switch.
		switch (id) {
		case DIALOG_ADD_LOCALUSER:
			dialog = buildAddLocalUserDialog();
			break;
		case DIALOG_DEL_LOCALUSER:
			dialog = buildDelLocalUserDialog();
			break;

		default:
			break;
		}

		// Opens the soft keyboard with either dialog so the name field can be typed into at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		getArguments().getInt("id");
		dialog.dismiss();
	}

	/**
	 * Build add local user modal dialog.
	 * 
	 * @return the alert dialog
	 */
	private AlertDialog buildAddLocalUserDialog() {
		final EditText input = new EditText(getActivity());
		input.setLines(1);
		input.requestFocus();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_local_user)
				.setMessage(R.string.message_user_name)
				.setView(input)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The text is read only when OK is pressed. The name is stored as
								// typed, including an empty one.
								final Editable value = input.getText();
								
								final LocalUserDao localUserDao = MainDialogFragment.this.dao.getLocalUserDao();
								// The insert runs in a transaction. The event is posted only after
								// runInTx returns, so listeners see the new row.
								MainDialogFragment.this.dao.runInTx(new Runnable() {
									
									@Override
									public void run() {
										LocalUser user = new LocalUser();
										user.setName(value.toString());
										Ln.v("inserted new local user " + localUserDao.insert(user));
									}
								});
								
								// Post an Event so the UI can be updated
								MainDialogFragment.this.bus.post(new OnLocalUserAddedEvent());
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel only closes the dialog; nothing is written and no event
								// is posted.
								dialog.dismiss();
							}
						});
		return builder.create();
	}

	/**
	 * Builds delete local user modal dialog.
	 * 
	 * @return the alert dialog
	 */
	private AlertDialog buildDelLocalUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_local_user)
				.setMessage(R.string.message_confirm_delete_localuser)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// get local user id from tab position
								ViewPager pager = (ViewPager) MainDialogFragment.this
										.getActivity().findViewById(
												R.id.tasklist_pager);
								// The host activity must contain tasklist_pager backed by a
								// LocalMemberListPagerAdapter. The user to delete is the one on
								// the visible tab.
								LocalMemberListPagerAdapter pagerAdapter = (LocalMemberListPagerAdapter) pager
										.getAdapter();

								final LocalUserDao localUserDao = MainDialogFragment.this.dao
										.getLocalUserDao();
								final LocalTaskDao localTaskDao = MainDialogFragment.this.dao
										.getLocalTaskDao();
								long userId = pagerAdapter
										.getIdForPosition(pager
												.getCurrentItem());
								// The user is loaded outside the transaction; its task list is
								// read inside it.
								final LocalUser user = localUserDao
										.load(userId);
								// Delete LocalUser and LocalTasks in
								// one transaction
								// local user id - all related tasks
								MainDialogFragment.this.dao
										.runInTx(new Runnable() {
											@Override
											public void run() {
												// The user and all their tasks are deleted in one
												// transaction, so either every delete is committed
												// or none is.
												localUserDao.delete(user);
												Ln.v("Delete local user "
														+ user.getId());

												for (LocalTask task : user
														.getLocalTaskList()) {
													Ln.v("Delete local task "
															+ task.getId());
													// Each task is removed by primary key from the list
													// reached through the user entity.
													localTaskDao
															.deleteByKey(task
																	.getId());
												}
											}
										});

								// Post an Event so the UI can be updated
								MainDialogFragment.this.bus.post(new OnLocalUserChangedEvent());
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

		return builder.create();
	}
}
