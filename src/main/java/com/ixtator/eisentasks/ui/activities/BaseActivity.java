/*
 * Abstract base for the app's screens. The subclass passes a layout and says whether the action
 * bar shows an indeterminate spinner, and onCreate applies both. setBackActivity sets what the
 * action-bar home button does. onOptionsItemSelected reads that state to finish the screen,
 * relaunch a given activity with the activities above it cleared, or defer to the superclass.
 * setProgressBarState swaps the sync menu item for a progress view, so it needs
 * onCreateOptionsMenu to have stored the menu first.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.android.gcm.GCMRegistrar;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;

import roboguice.util.Ln;

public abstract class BaseActivity extends RoboSherlockFragmentActivity {
	private int contentView;
	private boolean progress;
	private Class<? extends Activity> backActivityClass;
	/**
	 * Target of the home button; when set it is launched in place of a fresh intent for
	 * backActivityClass.
	 */
	private Intent backActivityIntent;
	private Menu mOptionsMenu;
	private View mRefreshIndeterminateProgressView = null;
	/**
	 * When true, home only finishes this screen, and this check comes before backActivityClass.
	 */
	private boolean backActivityFinish = false;
	private static final boolean DEVELOPER_MODE = false;

	public BaseActivity(int contentViewId, boolean updateBar) {
		this.contentView = contentViewId;
		this.progress = updateBar;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// GCMRegistrar.onDestroy is called only for a registered device, and any exception is
		// logged rather than propagated.
		try {
			if (GCMRegistrar.isRegistered(this)) {
				GCMRegistrar.onDestroy(this);
			}

		} catch (Exception e) {
			Ln.e(e, "Exception while trying to unregister GCMRegistrar receiver (GCMRegistrar.onDestroy)");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, which is why the progress check is
		// split around it.
		if (progress) {
			// indeterminate progress window feature
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}

		setContentView(contentView);

		if (progress) {
			// The spinner starts hidden.
			this.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	protected void setBackActivity(Class<? extends Activity> backActivityClass) {
		this.setBackActivity(backActivityClass, null);
	}

	protected void setBackActivity(
			Class<? extends Activity> backActivityClass, Intent backActivityIntent) {
		this.backActivityIntent = backActivityIntent;
		this.backActivityClass = backActivityClass;
		// Reset so that a later call with a class overrides an earlier setBackActivity() that
		// chose to finish.
		this.backActivityFinish = false;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * sets the onhomeclick button to finish
	 */
	protected void setBackActivity() {
		setBackActivity(null, null);
		// Set after the delegating call, because that call resets the flag to false.
		this.backActivityFinish = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save a reference to the options menu. It is referenced when replacing
		// the refresh button with a progress indicator.
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:

			if (backActivityFinish) {
				finish();
				result = super.onOptionsItemSelected(item);
			} else if (backActivityClass != null) {
				// if the activity implements AuthActivity start it through
				// AuthActivityStartRequest, otherwise start it directly
				// Also true for a class that gets AuthActivity from a superclass.
				boolean isAuthActivity = AuthActivity.class.isAssignableFrom(backActivityClass);
				// AuthActivity targets go through AuthActivityStartRequest, given either the
				// stored intent or the class, with the back stack cleared; other targets go
				// straight to startActivityAndClear.
				if (isAuthActivity) {
					Ln.w("Starting auth activity while moving backwards");
					AuthActivityStartRequest.Builder builder = new AuthActivityStartRequest.Builder(this);
					if (this.backActivityIntent == null) {
						builder.setStartActivityClass(backActivityClass);
					} else {
						builder.setIntent(backActivityIntent);
					}
					builder.setClearBackStack(true).build().execute();
				} else {
					if (this.backActivityIntent == null) {
						startActivityAndClear(backActivityClass);
					} else {
						startActivityAndClear(backActivityIntent);
					}
				}
			} else {
				result = super.onOptionsItemSelected(item);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Launches new Activity and clears the activities above it
	 * 
	 * @param cls
	 */
	public void startActivityAndClear(Class<? extends Activity> cls) {
		startActivityAndClear(new Intent(this, cls));
	}

	/**
	 * Launches new Activity and clears the activities above it
	 * 
	 * @param intent
	 */
	public void startActivityAndClear(Intent intent) {
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the task and
		// removes the activities above it; the caller's intent is changed in place.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * restarts this activity (uses intent).
	 */
	public void restartActivity() {
		// The intent is read before finish so the new instance gets the same extras.
		Intent intent = getIntent();

		finish();
		startActivity(intent);
	}

	/**
	 * Set the state of the progress bar...
	 * 
	 * @param refreshing
	 */
	public void setProgressBarState(boolean refreshing) {
		// Does nothing until onCreateOptionsMenu has run. With a menu_sync item and refreshing
		// true, the progress view is inflated once and reused; a menu without that item falls back
		// to the window spinner.
		if (mOptionsMenu != null) {
			final MenuItem refreshItem = mOptionsMenu
					.findItem(R.id.menu_sync);

			if (refreshItem != null) {
				if (refreshing) {
					if (mRefreshIndeterminateProgressView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mRefreshIndeterminateProgressView = inflater.inflate(
								R.layout.actionbar_indeterminate_progress, null);
					}

					refreshItem.setActionView(mRefreshIndeterminateProgressView);
				} else {
					refreshItem.setActionView(null);
				}
			} else {
				setSupportProgressBarIndeterminateVisibility(refreshing);
			}
		}

	}
}
