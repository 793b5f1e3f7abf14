/*
 * Base for list fragments that load their items with a support Loader and reload them when a sync
 * finishes. Subclasses supply the loader through LoaderCallbacks and the adapter through
 * adapterFor. This class starts loader 0 once the activity exists and restarts it on refresh,
 * which runs on the sync broadcast or the optional sync menu item. Loaded lists go into a single
 * ViewHoldingListAdapter that is created on the first load and updated on later ones.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.sync.SyncReceiver;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.List;

public abstract class ListLoadingFragment<E> extends RoboSherlockListFragment
		implements LoaderManager.LoaderCallbacks<List<E>> {

	private boolean animate;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it triggers reloads only between
	 * those two calls.
	 */
	private SyncReceiver syncReceiver = new SyncReceiver() {

		@Override
		public void onSync(Context ctx) {
			refresh();
		}
	};

	/**
	 * Defaults to a list that shows a progress state while loading, without the sync menu item.
	 */
	public ListLoadingFragment() {
		this(true, false);
	}

	public ListLoadingFragment(boolean animate, boolean syncmenu) {
		super();
		this.animate = animate;
		this.syncmenu = syncmenu;
	}

	private boolean syncmenu;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (animate) {
			setListShown(false);
		}
		// This loader id 0 must match the one that refresh restarts.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity().registerReceiver(syncReceiver,
				new IntentFilter("com.ixtator.eisentasks.SYNCED_ACTION"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(syncReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
		if (syncmenu) {
			inflater.inflate(R.menu.listmenu_sync, optionsMenu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_sync:
			refresh();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void refresh() {
		// A broadcast or menu tap that arrives while no activity is attached is ignored instead of
		// restarting the loader.
		if (getActivity() != null) {
			getLoaderManager().restartLoader(0, null, this);
		}

	}

	public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
		setList(items);

		if (animate) {
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	/**
	 * The cast assumes that any adapter already set on the list came from adapterFor.
	 */
	private void setList(List<E> items) {
		@SuppressWarnings("unchecked")
		ViewHoldingListAdapter<E> listAdapter = (ViewHoldingListAdapter<E>) getListAdapter();
		if (listAdapter == null) {
			setListAdapter(adapterFor(items));
		} else {
			listAdapter.setList(items);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<E>> listLoader) {
	}

	protected abstract ViewHoldingListAdapter<E> adapterFor(List<E> items);

	protected void showError(int message) {
		Activity activity = getActivity();
		if (activity != null) {
			ToastUtil.toastOnUiThread(activity, getString(message));
		}
	}
}
