/*
 * Main screen: the action bar's list spinner shows the workgroups loaded from the local database,
 * and choosing one swaps the ViewPager between a pager of local users and a pager of a remote
 * workgroup's members. The remote pager is built only after an API call returns the current user
 * id. onCreate inserts the default local user and the local workgroup row before any load, so the
 * local workgroup is always in the list. Each load goes through setList and then
 * restoreCurrentWorkgroup, which applies the "workgroup" extra or the index saved on pause once.
 * Bus events and a sync broadcast reload the list, the pager and the options menu.
 */
package com.ixtator.eisentasks.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.madgag.android.listviews.ReflectiveHolderFactory;
import com.madgag.android.listviews.ViewFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;
import com.mobileapptracker.MobileAppTracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.TitlePageIndicator;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.api.sync.SyncReceiver;
import com.ixtator.eisentasks.api.sync.SyncWorkgroupsRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.billing.StoreActivity;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.daogen.LocalUserDao;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.events.OnLocalUserAddedEvent;
import com.ixtator.eisentasks.events.OnLocalUserChangedEvent;
import com.ixtator.eisentasks.events.OnSubscriptionStateChangedEvent;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.AsyncLoader;
import com.ixtator.eisentasks.ui.CustomPagerAdapter;
import com.ixtator.eisentasks.ui.LocalMemberListPagerAdapter;
import com.ixtator.eisentasks.ui.MemberListPagerAdapter;
import com.ixtator.eisentasks.ui.WorkgroupViewHolder;
import com.ixtator.eisentasks.ui.fragments.ConfirmLogoutDialogFragment;
import com.ixtator.eisentasks.ui.fragments.MainDialogFragment;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MainActivity extends BaseListLoadingActivity<Workgroup> {
	/**
	 * Row id of the device-only workgroup, inserted by createDefaultUserIfNotExists. Whenever the
	 * selected workgroup has this id, the local user pager is shown, no API call is made, and the
	 * menu shows the add and delete user actions.
	 */
	public static final long LOCAL_WORKGROUP = -5L;
	
	public static final int ACTION_WORKGROUPS_CHANGED = 2;
	public static final int ACTION_SYNC_ALL = 4;
	@Inject private DaoSession dao;
	@Inject private SharedPreferences prefs;
	@Inject private Bus bus;
	@Inject private SubscriptionManager subManager;
	@Inject private ApiKeyProvider keyProvider;
	private WorkgroupDao workgroupDao;
	private ViewHoldingListAdapter<Workgroup> navigationAdapter;
	private CustomPagerAdapter pagerAdapter;
	@InjectView(R.id.tasklist_pager) private ViewPager pager;
	@InjectView(R.id.tasklist_pager_titles) private TitlePageIndicator pagerIndicator;
	@InjectView(R.id.loading) private View loading;
	@InjectView(R.id.pager_layout) private View pagerLayout;
	@InjectExtra(value = "workgroup", optional=true) private Workgroup extraWorkgroup = null;
	@InjectExtra(value = "user", optional=true) private RemoteUser extraUser = null;
	@InjectExtra(value = "localuser", optional=true) private LocalUser extraLocalUser = null;
	/**
	 * Filled by the background call in the remote branch of the navigation listener, then handed
	 * to remotePagerAdapter.setWorkgroup.
	 */
	private Long currentUser = null;
	
	public MobileAppTracker mobileAppTracker = null;
	private ActionBar actionbar;
	private Workgroup currentWorkgroup = null;
	private MemberListPagerAdapter remotePagerAdapter;
	private LocalMemberListPagerAdapter localPagerAdapter;
	/**
	 * Stays false until the first onResume, so only later resumes reload the list and the pager.
	 */
	private boolean resume = false;
	/**
	 * Makes the extra or saved selection apply at most once. It is cleared by setList when it
	 * selects the extra workgroup, and by restoreCurrentWorkgroup in every case, so later reloads
	 * keep the user's own choice.
	 */
	private boolean firstWorkgroupRestore = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
	 * paused. Each sync broadcast reloads the workgroup list and the pager and rebuilds the menu.
	 */
	private SyncReceiver syncReceiver = new SyncReceiver(){
		@Override
		public void onSync(Context ctx) {
			Ln.i("REFRESHING MAIN because of intent");
			refresh();
	        refreshPagerAdapter();
	        invalidateOptionsMenu();
		}

	};

	public MainActivity() {
		super(R.layout.main, true);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		String app_id = "YOUR_ADVERTISER_ID"; 
        String match_key = "YOUR_CONVERSION_KEY";
        mobileAppTracker = new MobileAppTracker(getBaseContext(), app_id, match_key, false, false);
		
		// pre-populate settings
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_notifications, false);		
		// Preload used dao's
		workgroupDao = dao.getWorkgroupDao();
		
		// Insert a default local user and the local workgroup if they don't exist
		createDefaultUserIfNotExists();
		
        // Set module spinner
		actionbar = getSupportActionBar();
		// List mode makes the action bar show the workgroup spinner; its adapter and listener are
		// attached in setList once the first load arrives.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setIcon(R.drawable.ic_launcher_nocolor);
		
		// Receive sync requests
		registerReceiver(syncReceiver, new IntentFilter("com.ixtator.eisentasks.SYNCED_ACTION"));
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
		// The first resume follows onCreate and skips the refresh. Later resumes pick up data that
		// changed while the screen was hidden.
		if (resume) {
			refresh();
			refreshPagerAdapter();
		} else
			resume = true;
	}

	/**
	 * Can run on every launch without duplicating rows: the "Personal" user is inserted only into
	 * an empty table, and the local workgroup only when no row has its fixed id.
	 */
	private void createDefaultUserIfNotExists() {
		LocalUserDao localUserDao = dao.getLocalUserDao();
		if (localUserDao.count() == 0) {
			localUserDao.insert(new LocalUser(null, "Personal"));

		}
		// Add local workgroup
		if (workgroupDao.load(LOCAL_WORKGROUP) == null ) {
			Workgroup workgroup = new Workgroup(LOCAL_WORKGROUP);
			workgroup.setName(getString(R.string.local_workgroup));
			workgroupDao.insert(workgroup);

		}
	}
	
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(syncReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the register in onResume, so bus events reach this screen only while it is in
		// the foreground. The selection is saved here for the next restore.
		bus.unregister(this);
		saveCurrentWorkgroup();
	}
	
	/**
	 * Shows either the loading view or the pager, never both. The navigation listener sets it to
	 * loading first and clears it when the pager is ready or the remote call fails.
	 */
	public void setWorkgroupLoadingState(boolean isLoading) {
		if (isLoading) {
			loading.setVisibility(View.VISIBLE);
			pagerLayout.setVisibility(View.GONE);
		} else {
			loading.setVisibility(View.GONE);
			pagerLayout.setVisibility(View.VISIBLE);
		}
		
	}

	// Remember the selected workgroup in the preferences
	private void saveCurrentWorkgroup() {
		// Stores the spinner position, not the workgroup id, so the restored choice depends on the
		// list having the same order. commit writes synchronously.
		prefs.edit().putInt("main_last_workgroup", actionbar.getSelectedNavigationIndex()).commit();
	}
	
	// Restore the selected workgroup if activity is reopened.
	private void restoreCurrentWorkgroup() {
		// The extra workgroup wins and is matched by id. Otherwise the saved index is used only if
		// it is inside the list: a saved 3 with 3 items fails 3 > 3 and is ignored. A missing
		// value (-1) is ignored too.
		if (extraWorkgroup != null && firstWorkgroupRestore) {
			if (navigationAdapter != null)
				for (int i = 0; i < navigationAdapter.getCount(); i++) {
					if (navigationAdapter.getItem(i).getId().equals(extraWorkgroup.getId())) {
						actionbar.setSelectedNavigationItem(i);
						break;
					}
				}
		} else if (firstWorkgroupRestore) {
			int lastWorkgroupIndex = prefs.getInt("main_last_workgroup", -1);
			if (lastWorkgroupIndex != -1 && navigationAdapter != null && navigationAdapter.getCount() > lastWorkgroupIndex)
				actionbar.setSelectedNavigationItem(lastWorkgroupIndex);
		}
		firstWorkgroupRestore = false;
	}
	
	// Restore the pager adapter if activity is reopened and extras are specified
	private void restorePagerAdapter() {
		// Load extras
		int defaultPosition = 0;
		// Stays null when no matching user extra or pager adapter exists, so the pager falls back
		// to page 0. This needs currentWorkgroup to have been set by the navigation listener.
		Integer lastPos = null;
		if (currentWorkgroup.getId() == LOCAL_WORKGROUP) {
			if (extraLocalUser != null && localPagerAdapter != null)
				lastPos = localPagerAdapter.getItemPosition(extraLocalUser.getId());

		} else {
			if (extraUser != null && remotePagerAdapter != null)
				lastPos = remotePagerAdapter.getItemPosition(extraUser.getId());
		}
		
		// Navigate to precise users page
		pager.setCurrentItem((lastPos == null) ? defaultPosition : lastPos, true);
		pagerIndicator.setCurrentItem((lastPos != null) ? lastPos : defaultPosition);

	}
	
	/**
	 * Both checks are needed because the receiver and the bus handlers can fire before any
	 * workgroup has been selected.
	 */
	private void refreshPagerAdapter() {
		if (pagerAdapter != null)
			pagerAdapter.refreshAdapter();
		if (pagerIndicator != null) {
			pagerIndicator.notifyDataSetChanged();
		}
		
	}
	
	// User added/changed event
	
	@Subscribe  @SuppressLint("NewApi")
	public void OnLocalUsersChangedEvent(OnLocalUserChangedEvent e) {
			refreshPagerAdapter();
			invalidateOptionsMenu();
	}

	@Subscribe  @SuppressLint("NewApi")
	public void OnLocalUsersAddedEvent(OnLocalUserAddedEvent e) {
			refreshPagerAdapter();
			invalidateOptionsMenu();
			// The newest page is taken to be the last one after the refresh; with 4 pages this
			// moves to index 3.
			int newPage = pagerAdapter.getCount()-1;
			pager.setCurrentItem(newPage, true);
			pagerIndicator.setCurrentItem(newPage);
	}
	
	/*
	 * Fired when the workgroups have been synced
	 */
	@Subscribe public void OnWorkgroupsChangedEvent(SyncWorkgroupsRequest.OnSyncWorkgroupsCompleted e) {
		Ln.v("Got onWorkgroupsChanged Event -> reloading workgroup list");
		refresh();
		refreshPagerAdapter();
	}

	@Subscribe  @SuppressLint("NewApi")
	public void OnSubscriptionStateChangedEvent(OnSubscriptionStateChangedEvent e) {
			invalidateOptionsMenu();
		
	}
	/**
	 * Only the pager content is reloaded here; the workgroup list itself is reloaded by the sync
	 * receiver and the workgroups event.
	 */
	@Subscribe public void OnSyncAllCompletedEvent(OnSyncAllCompletedEvent e) {
		Ln.v("Got SyncAllCompletedEvent");
		refreshPagerAdapter();
	}



	
	/*
	 * MENU
	 */


	private void showFragmentDialog(int id, Bundle args) {
		// onOptionsItemSelected passes 1 for adding a local user and 2 for deleting one, with the
		// current workgroup in args.
		DialogFragment newFragment = MainDialogFragment.newInstance(id, args);
        newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.listmenu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A null user id means no one is logged in, which hides the account actions below and
		// turns the sync button into a key icon.
		Long userId = keyProvider.getUserId();
		// Until a workgroup is selected, the menu stays as it was inflated.
		if (currentWorkgroup != null) {
			MenuItem addLocalUserButton = menu.findItem(R.id.menu_adduser);
			MenuItem delLocalUserButton = menu.findItem(R.id.menu_deluser);
			MenuItem syncButton = menu.findItem(R.id.menu_sync);
			MenuItem manageWorkgroupsButton = menu.findItem(R.id.menu_manageworkgroups);
			MenuItem logoutButton = menu.findItem(R.id.menu_logout);
			MenuItem storeButton = menu.findItem(R.id.menu_store);
			
			
			if (currentWorkgroup.getId() == LOCAL_WORKGROUP) { // Local workgroup
				addLocalUserButton.setVisible(true);
				long cnt = dao.getLocalUserDao().count();
				// The delete action is shown only when at least one local user exists.
				delLocalUserButton.setVisible(cnt > 0);

				// In the local workgroup the sync button becomes a login button when no user is
				// logged in.
				if (userId == null)
					syncButton.setTitle(R.string.menu_login);
				else
					syncButton.setTitle(R.string.menu_sync);
				
			} else { // Remote workgroup
				addLocalUserButton.setVisible(false);
				delLocalUserButton.setVisible(false);
				syncButton.setTitle(R.string.menu_sync);

			} 
			if (userId == null) { // User is not logged in
				manageWorkgroupsButton.setVisible(false);
				logoutButton.setVisible(false);
				storeButton.setVisible(false);
				syncButton.setIcon(R.drawable.ic_menu_key);
				
			} else {  // logged in..
				
				manageWorkgroupsButton.setVisible(true);
				logoutButton.setVisible(true);
				// The store is offered only to logged-in users whose subscription state is FREE.
				storeButton.setVisible(subManager.getState() == SubscriptionManager.SubscriptionState.FREE);
				syncButton.setIcon(R.drawable.ic_action_refresh);
			}
			
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		Bundle args = new Bundle();
		// Every item gets the same args; only the two dialog actions use the workgroup in them.
		args.putSerializable("workgroup", currentWorkgroup);

		switch (item.getItemId()) {
		// Sync first saves the selection and sets the "request_full_sync" flag in preferences,
		// then starts the sync request.
		case R.id.menu_sync:

			// Remember the current workgroup
			saveCurrentWorkgroup();
			// Enable full sync
			prefs.edit().putBoolean("request_full_sync", true).commit();
			// Start sync
			new SyncAllRequest(this).execute();
			break;

		case R.id.menu_store:
			new AuthActivityStartRequest.Builder(this).setStartActivityClass(StoreActivity.class).build().execute();
			
			break;
		case R.id.menu_manageworkgroups:
			new AuthActivityStartRequest.Builder(this).setStartActivityClass(ManageWorkgroupsActivity.class).build().execute();
			break;
		case R.id.menu_adduser:
			showFragmentDialog(1, args);
			break;

		case R.id.menu_deluser:
			showFragmentDialog(2, args);
			break;
			
        case R.id.menu_settings:
			// Settings sets setRequireLogin(false) explicitly; the store and workgroup-manager
			// requests keep the builder's default.
			new AuthActivityStartRequest.Builder(this).setStartActivityClass(SettingsActivity.class).setRequireLogin(false).build().execute();

			break;
		case R.id.menu_logout:
			(new ConfirmLogoutDialogFragment()).show(getSupportFragmentManager(), "dialog");
			break;
		default:
			Ln.e("unknown item id clicked");
			handled = false;
			break;
		}
		// False only for ids not handled by the switch.
		return handled;
	}
	
	// Loader
	@Override
	public void onLoadFinished(Loader<List<Workgroup>> loader, List<Workgroup> items) {
		super.onLoadFinished(loader, items);
		restoreCurrentWorkgroup();
			 
	}
	
	@Override
	public Loader<List<Workgroup>> onCreateLoader(int id, Bundle args) {
		// Loads every workgroup row off the UI thread, including the local workgroup inserted in
		// onCreate.
		return new AsyncLoader<List<Workgroup>>(this) {
			@Override
			public List<Workgroup> loadInBackground() {
				return workgroupDao.loadAll();
			}};

	}
	
	@Override
	protected void setList(List<Workgroup> items) {
		// The first load creates the adapter and registers the listener; later loads only swap the
		// items, so the spinner keeps its adapter and listener.
		if (navigationAdapter == null) {
			navigationAdapter = adapterFor(items);
			actionbar.setListNavigationCallbacks(navigationAdapter, mOnNavigationListener);
			
			if (extraWorkgroup != null && firstWorkgroupRestore) {
				
				// findPosition returns 0 when the id is not in the list. Because the flag is
				// cleared here, restoreCurrentWorkgroup then takes neither branch.
				actionbar.setSelectedNavigationItem(findPosition(extraWorkgroup.getId()));
				firstWorkgroupRestore = false;
			}
			
		} else {
			navigationAdapter.setList(items);
		}
	}
	
	/**
	 * A linear scan over the spinner items; the Long id is unboxed for the == comparison. It
	 * returns position 0 when nothing matches.
	 */
	private int findPosition(long id) {
		for (int i = 0; i < navigationAdapter.getCount(); i++)
			if (navigationAdapter.getItem(i).getId() == id)
				return i;
		return 0;
	}
	
	@Override
	protected ViewHoldingListAdapter<Workgroup> adapterFor(List<Workgroup> items) {
		// One factory builds the collapsed spinner view and the other builds the dropdown rows;
		// both bind items through WorkgroupViewHolder.
		ViewFactory<Workgroup> itemViewFactory = new ViewFactory<Workgroup>(
				ViewInflator.viewInflatorFor(this, R.layout.actionbar_spinner_item),
		    	ReflectiveHolderFactory.reflectiveFactoryFor(WorkgroupViewHolder.class));
		
		ViewFactory<Workgroup> dropdownViewFactory = new ViewFactory<Workgroup>(
				ViewInflator.viewInflatorFor(this, R.layout.actionbar_spinner_dropdown),
		    	ReflectiveHolderFactory.reflectiveFactoryFor(WorkgroupViewHolder.class));
		
		return new ViewHoldingListAdapter<Workgroup>(items, itemViewFactory, dropdownViewFactory);

	}
	
	// On navigation listener
	private ActionBar.OnNavigationListener mOnNavigationListener = 
    	new ActionBar.OnNavigationListener() {
    		@Override
    		public boolean onNavigationItemSelected(int position, long itemId) {
    			// The loading view stays up until a pager is attached, or until the remote call
    			// fails.
    			setWorkgroupLoadingState(true);
    			currentWorkgroup =	navigationAdapter.getItem(position);
    			if (currentWorkgroup.getId() == LOCAL_WORKGROUP) {
        			// A refresh is needed when an existing local adapter is reused or the pager
        			// held the remote adapter, so that stale pages reload.
        			boolean refresh = false;
    				Ln.v("New local member list adapter");
    				if (localPagerAdapter == null) {
						localPagerAdapter = new LocalMemberListPagerAdapter(MainActivity.this,  getSupportFragmentManager());
    				} else
    					refresh = true;
    				if (pagerAdapter instanceof MemberListPagerAdapter)
    					refresh = true;
					pagerAdapter = localPagerAdapter;
					pager.setAdapter(pagerAdapter);
					pagerIndicator.setViewPager(pager);
					restorePagerAdapter();
					if (refresh)
    					refreshPagerAdapter();
					invalidateOptionsMenu();
					setWorkgroupLoadingState(false);

    			} else {
    				Ln.v("New remote member list adapter");
    				// For a remote workgroup, call() fetches the user id in the background, and
    				// only onSuccess builds and attaches the remote pager.
    				new ApiRequest<Void>(MainActivity.this) {

    					@Override
    					public Void call() throws Exception {
    						currentUser = getApi().getUserId();
    						return null;
    					}

    					@Override
    					protected void onSuccess(Void t) throws Exception {
    						super.onSuccess(t);
    						// The user has switched to the local workgroup meanwhile; its pages stay.
    						if (currentWorkgroup.getId() == LOCAL_WORKGROUP)
    							return;
	            			boolean refresh = false;
	    					if (remotePagerAdapter == null) {
	    						remotePagerAdapter = new MemberListPagerAdapter(MainActivity.this, getSupportFragmentManager());
	        				} else
	        					refresh = true;
	        				if (pagerAdapter instanceof LocalMemberListPagerAdapter)
	        					refresh = true;
							pagerAdapter = remotePagerAdapter;
							// The workgroup and user are set before the adapter is attached, so
							// the pager is built for the new selection.
							remotePagerAdapter.setWorkgroup(currentWorkgroup, currentUser);
							pager.setAdapter(pagerAdapter);
							pagerIndicator.setViewPager(pager);
							restorePagerAdapter();
							if (refresh)
    		        			refreshPagerAdapter();
							invalidateOptionsMenu();
							setWorkgroupLoadingState(false);
    					}

    					@Override
    					protected void onException(Exception e) throws RuntimeException {
    						super.onException(e);
    						// On failure the pager is shown again but keeps whatever adapter it
    						// had before.
    						setWorkgroupLoadingState(false);
    					}
    					
    				}.execute();
    			}
    			
    			
    			// Every selection is reported as handled, including the remote case whose pager is
    			// still loading.
    			return true;
    		}
    	};
}
