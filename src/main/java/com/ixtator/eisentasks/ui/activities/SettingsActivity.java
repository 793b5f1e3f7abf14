/*
 * Builds the main settings screen from the preferences XML and keeps its account section in line
 * with login and subscription state. updateAccountInformation is the one place that decides which
 * account entries are shown. It runs on creation, after each bus sync-all event while resumed, and
 * on each matching broadcast caught by subChangedReceiver, which stays registered from onCreate to
 * onDestroy. The logout/login, store and credits entries each start their own flow from a click
 * listener. Static helpers turn the stored notification strings for LED colour, LED flash and
 * vibration into numbers.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Window;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.billing.StoreActivity;
import com.ixtator.eisentasks.billing.SubscriptionChangedReceiver;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.fragments.ConfirmLogoutDialogFragment;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

import roboguice.util.Ln;

public class SettingsActivity extends RoboSherlockPreferenceActivity{

	/**
	 * Reacts to a broadcast carrying the sync action string. It is registered at the end of
	 * onCreate and removed in onDestroy, so it also fires while the screen is paused.
	 */
	private SubscriptionChangedReceiver subChangedReceiver =  new SubscriptionChangedReceiver() {

		@Override
		public void onChange(Context ctx) {
			updateAccountInformation();
		}
		
	};
	@Inject private Bus bus;

	private Preference subscriptionPref;
	private Preference storePref;
	private Preference accountPref;
	private Preference logoutLoginPref;
    @Inject private DaoSession dao;
    /**
     * Null while logged out. It is reloaded from keyProvider in onCreate and in every
     * updateAccountInformation call, and the login/logout click relies on that.
     */
    private Long currentUserId;
    @Inject private ApiKeyProvider keyProvider;
	@Inject private SubscriptionManager subManager;
	
	/**
	 * Preference keys; SettingsNotificationsActivity and the static helpers below read several of
	 * them.
	 */
	public static final String PREF_VIBRATE = "receive_vibrate";
	protected static final String PREF_VIBRATE_MODE = "receive_vibrate_mode";
	public static final String PREF_SOUND = "receive_sound";
	protected static final String PREF_LED_COLOR = "receive_led_color";
	protected static final String PREF_LED_FLASH = "receive_led_flash";
	public static final String PREF_CLASSIC_TASK = "pref_classic_task";
	public static final String PREF_NOTIFICATIONS_ENABLE = "notification_enable";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The long overload is the ActionBarSherlock variant
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

		// Runs after the window feature request, since window features must be requested before
		// any content is set.
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.settings);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.preferences);
		
		setProgressBarIndeterminate(true);
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);
		currentUserId = keyProvider.getUserId();
		Preference creditsPref = findPreference("pref_credits");
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			// The summary reads as app name, version name and build code. On NameNotFoundException
			// it keeps its XML value.
			creditsPref.setSummary(getString(R.string.app_name) + " " + info.versionName + " (Build " + info.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
		}
		creditsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				createCreditsDialog().show();
				// Returning false leaves the default click handling in place after the dialog is
				// shown.
				return false;
			}
		});
		
		subscriptionPref = findPreference("pref_account_subscription");
		this.storePref = findPreference("pref_store");
		this.accountPref = findPreference("pref_account_name");
		this.logoutLoginPref = findPreference("pref_logout_login");
		
		this.logoutLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// No stored user id means logged out, so the click starts a SyncAllRequest;
				// otherwise the user confirms logout in a dialog.
				if(currentUserId == null)
				    new SyncAllRequest(SettingsActivity.this).execute();
				else
					ConfirmLogoutDialogFragment.createDialogOnly(SettingsActivity.this, keyProvider).show();
				return false;
			}
		});
		
		this.storePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// Goes through AuthActivityStartRequest rather than startActivity, so that request
				// starts StoreActivity.
				new AuthActivityStartRequest.Builder(SettingsActivity.this).setStartActivityClass(StoreActivity.class).build().execute();
				return false;
			}
		});
		

		// Fills the account section before the receiver is registered, so the first view matches
		// the stored state.
		updateAccountInformation();
		
		
		registerReceiver(subChangedReceiver, new IntentFilter("com.ixtator.eisentasks.SYNCED_ACTION"));
	}
	
	private Dialog createCreditsDialog() {
		WebView view = new WebView(this);
		try (InputStream inputStream = getResources().openRawResource(R.raw.credits)) {
			// Sizes the buffer from available() and reads it in one call, so the whole raw file
			// becomes a single string.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			// loadData needs percent-encoded content, but URLEncoder turns spaces into plus signs,
			// which would show literally. The next line turns them into %20, e.g. a b becomes a+b
			// and then a%20b.
			String credits = URLEncoder.encode(new String(buffer), "UTF-8");
			credits = credits.replaceAll("\\+", "%20");
			view.loadData(credits, "text/html; charset=UTF-8", "UTF-8");
		} catch (Exception e) {
			Ln.e(e, "Error loading credits");
			// Any read or encoding failure still leaves a usable dialog with a short error text.
			view.loadData("Error: can't load credits.", "text/html; charset=UTF-8", "UTF-8");
		}
		view.setHorizontalScrollBarEnabled(true);
		view.setVerticalScrollBarEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Credits")
				.setView(view)
				.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	
	/**
	 * Registered only while resumed, so this misses a sync that finishes while paused; the
	 * broadcast receiver can still update the section.
	 */
	@Subscribe public void OnSyncAllCompletedEvent(OnSyncAllCompletedEvent e) {
		updateAccountInformation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(subChangedReceiver);
	}
	
	private void updateAccountInformation() {
		String currentName = null; 
		String currentEmail = null;
		PreferenceCategory prefCat = (PreferenceCategory) findPreference("pref_account");

		this.currentUserId = keyProvider.getUserId();
		RemoteUserDao userDao = dao.getRemoteUserDao();
		
		// Counts as logged in only when the id exists and the user row is stored; an id with no
		// local row shows the logged-out state.
		if(this.currentUserId != null && userDao.load(currentUserId) != null){
			logoutLoginPref.setTitle(R.string.menu_logout);
			RemoteUser currentUser = userDao.load(currentUserId);
			currentName = currentUser.getName();
			currentEmail = currentUser.getEmail();
	
			// The logged-out branch removes these entries, so they are added back here.
			prefCat.addPreference(subscriptionPref);
			prefCat.addPreference(accountPref);
			SubscriptionManager.SubscriptionState state = subManager.getState();
			// The store entry is shown for every state other than PRO.
			if(state != SubscriptionManager.SubscriptionState.PRO)
				prefCat.addPreference(storePref);
			else
				prefCat.removePreference(storePref);
			// The summary is the state's name in lower case, e.g. PRO becomes pro; Locale.US keeps
			// the result independent of the device language.
			subscriptionPref.setSummary(state.toString().toLowerCase(Locale.US));
		} else {
			prefCat.removePreference(subscriptionPref);
			prefCat.removePreference(accountPref);
			prefCat.removePreference(storePref);
			logoutLoginPref.setTitle(R.string.menu_login);
			currentName = "Not logged in";
			currentEmail = null;
		}

		// A null email clears the summary line.
		accountPref.setTitle(currentName);
		accountPref.setSummary(currentEmail);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch(item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task instead
			// of stacking another copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		    startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	public static final int getLEDcolor(SharedPreferences sharedPrefs) {
		// Stored as a decimal string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String strLEDcolor = sharedPrefs.getString(PREF_LED_COLOR, "65280");
		return Integer.parseInt(strLEDcolor);
	}

	public static final int[] getLEDflash(SharedPreferences sharedPrefs) {
		// The value is two numbers joined by an underscore, e.g. the default 500_2000 gives {500,
		// 2000}. A value without an underscore splits into one part, and reading the second index
		// throws.
		String[] darkNbright = sharedPrefs.getString(PREF_LED_FLASH, "500_2000")
				.split("_");
		int[] time = { Integer.parseInt(darkNbright[0]), Integer.parseInt(darkNbright[1]) };
		return time;
	}

	public static final long[] getVibratorPattern(SharedPreferences sharedPrefs) {
		// Takes any number of underscore-separated numbers, e.g. 0_200_100 gives {0, 200, 100},
		// and the default 0 gives the one-element array {0}.
		String[] off_vibrate_on = sharedPrefs.getString(PREF_VIBRATE_MODE, "0")
				.split("_");
		long[] pattern = new long[off_vibrate_on.length];
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = Long.parseLong(off_vibrate_on[i]);
		return pattern;
	}
}
