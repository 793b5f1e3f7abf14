/*
 * Shows the other users tied to one workgroup, invited users first and then members, as two-line
 * rows of name and email. newInstance stores the workgroup as a serialized argument, and
 * onActivityCreated replaces it with the entity loaded from the DAO by its id. refresh clears the
 * workgroup's cached invitation and membership lists before reloading, and it runs whenever the
 * bus delivers a completed workgroup sync while the fragment is resumed. The loader builds the
 * rows in the background, and onLoadFinished mirrors them into a list that isInList searches by
 * email.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.google.inject.Inject;
import com.madgag.android.listviews.ReflectiveHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.sync.SyncWorkgroupsRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.core.TwoLine;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.AsyncLoader;
import com.ixtator.eisentasks.ui.WorkgroupMembersViewHolder;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

/**
 * This fragments shows all members of a workgroup
 */
public class WorkgroupMembersListFragment extends
		ListLoadingFragment<TwoLine> {
	private WorkgroupDao workgroupDao;
	private Workgroup workgroup;

	@Inject
	private DaoSession dao;

	@Inject
	private Bus bus;

	@Inject
	private ApiKeyProvider keyProvider;

	/**
	 * Mirror of the rows last delivered by the loader; it is only read by isInList and only
	 * rewritten in onLoadFinished.
	 */
	private final List<TwoLine> list = new ArrayList<TwoLine>();

	public static WorkgroupMembersListFragment newInstance(
			final Workgroup workgroup) {
		final WorkgroupMembersListFragment f = new WorkgroupMembersListFragment();
		final Bundle args = new Bundle();
		args.putSerializable("workgroup", workgroup);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.workgroup = (Workgroup) getArguments().getSerializable(
				"workgroup");
		this.workgroupDao = dao.getWorkgroupDao();
		// From here on the fragment works with the DAO-loaded entity, whose relation lists refresh
		// resets and the loader reads, not the deserialized copy.
		this.workgroup = workgroupDao.load(this.workgroup.getId());

		final ListView listView = getListView();
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setFastScrollEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void onWorkgroupsChanged(
			final SyncWorkgroupsRequest.OnSyncWorkgroupsCompleted onSyncWorkgroupsCompleted) {
		Ln.i("Workgroups changed -> refresh members");
		refresh();
	}

	@Override
	public void refresh() {
		// Both relation lists are reset before super.refresh so the next load fetches invitations
		// and memberships anew instead of reusing lists cached before the sync.
		workgroup.resetInvitedToList();
		workgroup.resetMemberOfList();
		super.refresh();
	}

	/**
	 * Check if an email address is in the current list
	 */
	public boolean isInList(final String email) {
		for (final TwoLine item : list) {
			if (item.getLine2().equals(email)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Loader<List<TwoLine>> onCreateLoader(final int id,
			final Bundle args) {
		return new AsyncLoader<List<TwoLine>>(getActivity()) {
			@Override
			public List<TwoLine> loadInBackground() {
				final Long userId = keyProvider.getUserId();
				// Each load fills a list of its own; onLoadFinished copies it into the list that
				// isInList reads, on the main thread.
				final List<TwoLine> items = new ArrayList<TwoLine>();

				for (final InvitedTo invitedTo : workgroup
						.getInvitedToList()) {
					// Rows for the current user are skipped, as are relations whose RemoteUser
					// cannot be resolved.
					if (invitedTo.getUserId() == userId.longValue())
						continue;
					final RemoteUser user = invitedTo
							.getRemoteUser();
					if (user == null)
						continue;
					// Invited rows show the user_invited string formatted with the name and carry
					// true as the last argument; member rows below pass the plain name and false.
					final TwoLine item = new TwoLine(user.getId(),
							getSherlockActivity().getString(
									R.string.user_invited,
									user.getName()), user.getEmail(), true);
					items.add(item);
				}
				for (final MemberOf memberOf : workgroup
						.getMemberOfList()) {
					if (memberOf.getUserId() == userId.longValue())
						continue;
					final RemoteUser user = memberOf
							.getRemoteUser();
					if (user == null)
						continue;
					final TwoLine item = new TwoLine(user.getId(),
							user.getName(), user.getEmail(), false);
					items.add(item);
				}
				return items;
			}
		};
	}

	@Override
	public void onLoadFinished(final Loader<List<TwoLine>> loader,
			final List<TwoLine> items) {
		// Clearing before addAll replaces the previous result rather than appending to it, and
		// this happens before the base class hands the items to the adapter.
		list.clear();
		list.addAll(items);
		super.onLoadFinished(loader, items);
	}

	@Override
	protected ViewHoldingListAdapter<TwoLine> adapterFor(
			final List<TwoLine> items) {
		return new ViewHoldingListAdapter<TwoLine>(items,
				ViewInflator.viewInflatorFor(getActivity(), R.layout.list_item_2),
				ReflectiveHolderFactory.reflectiveFactoryFor(WorkgroupMembersViewHolder.class));
	}
}
