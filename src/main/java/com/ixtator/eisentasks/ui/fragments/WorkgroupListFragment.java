/*
 * Lists every workgroup stored locally in a two-line list, reloading it on each resume and
 * whenever the event bus delivers a completed workgroup sync. The bus subscription is held only
 * between onResume and onPause, so sync events reach this fragment only while it is visible. A tap
 * decides by ownership and invitation: the local workgroup or one the current user leads opens the
 * editor; a workgroup the user is invited to reopens MainActivity with it; any other row offers a
 * dialog to leave it.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.madgag.android.listviews.ReflectiveHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.api.sync.SyncWorkgroupsRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.AsyncLoader;
import com.ixtator.eisentasks.ui.WorkgroupTwoLineViewHolder;
import com.ixtator.eisentasks.ui.activities.EditWorkgroupActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import java.util.List;

import roboguice.util.Ln;

/**
 * This fragment shows all locally known workgroups.
 */
public class WorkgroupListFragment extends ListLoadingFragment<Workgroup> {
	private WorkgroupDao workgroupDao;

	@Inject
	private DaoSession dao;

	@Inject
	private Bus bus;

	@Inject
	private ApiKeyProvider api;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The DAO must be set here because the loader's background query reads it, and onResume's
		// refresh comes after onActivityCreated.
		this.workgroupDao = dao.getWorkgroupDao();

		final ListView listView = getListView();
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setFastScrollEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before refresh means a sync finishing during the reload still triggers
		// another refresh; the matching unregister in onPause stops events reaching a paused
		// fragment.
		bus.register(this);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	public Loader<List<Workgroup>> onCreateLoader(final int id,
			final Bundle args) {
		return new AsyncLoader<List<Workgroup>>(getActivity()) {
			@Override
			public List<Workgroup> loadInBackground() {
				// Loads all Workgroup rows with no filter or ordering applied here, so the list
				// shows them in the DAO's default order.
				return workgroupDao.loadAll();
			}
		};
	}

	@Override
	protected ViewHoldingListAdapter<Workgroup> adapterFor(
			final List<Workgroup> items) {
		return new ViewHoldingListAdapter<Workgroup>(items,
				ViewInflator.viewInflatorFor(getActivity(), R.layout.list_item_2),
				ReflectiveHolderFactory.reflectiveFactoryFor(WorkgroupTwoLineViewHolder.class));
	}

	@Subscribe
	public void onWorkgroupsChanged(
			final SyncWorkgroupsRequest.OnSyncWorkgroupsCompleted onSyncWorkgroupsCompleted) {
		Ln.i("Workgroups changed -> refresh");
		// Reloads from the local database, which the completed sync has just updated.
		refresh();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		final Workgroup workgroup = (Workgroup) list.getItemAtPosition(position);
		boolean edit = false;

		// Edit rights come either from the workgroup's id matching the fixed local workgroup id or
		// from the current user's id equalling the leader id.
		if (workgroup.getId().longValue() == MainActivity.LOCAL_WORKGROUP
				|| workgroup.getLeaderId().equals(api.getUserId())) {
			edit = true;
		}
		if (!edit) {
			// Check if the user is invited to this workgroup
			boolean isInvited = false;
			// The current user's RemoteUser row is loaded to read its invitations; the loop stops
			// at the first InvitedTo whose workgroup id matches.
			final RemoteUser user = dao.getRemoteUserDao().load(
					api.getUserId());
			for (final InvitedTo i : user.getInvitedToList()) {
				if (workgroup.getId().equals(i.getWorkgroupId())) {
					isInvited = true;
					break;
				}
			}
			if (isInvited) {
				final Intent intent = new Intent(getActivity(),
						MainActivity.class);
				intent.putExtra("workgroup", workgroup);
				// CLEAR_TOP brings an existing MainActivity to the front and closes activities
				// above it, so the workgroup switch does not stack another main screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.actions);
				// The dialog has a single entry, so only index 0 is handled in the switch below.
				final CharSequence[] items = { getString(R.string.leave_workgroup) };
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int item) {
								switch (item) {
								case 0:
									// The leave confirmation gets only the workgroup id and is
									// shown through the activity's support fragment manager under
									// the tag "dialog".
									final DialogFragment newFragment = LeaveWorkgroupDialogFragment
											.newInstance(workgroup.getId());
									newFragment
											.show(getActivity()
													.getSupportFragmentManager(),
													"dialog");
									break;
								}
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// User may edit this workgroup
			final Intent intent = new Intent(getActivity(),
					EditWorkgroupActivity.class);
			intent.putExtra("workgroup", workgroup);
			// The editor is launched through an AuthActivityStartRequest built around the intent
			// rather than by calling startActivity directly.
			new AuthActivityStartRequest.Builder(getActivity())
					.setIntent(intent).build().execute();
		}
	}
}
