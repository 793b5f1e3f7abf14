/*
 * Shows the current notification settings as summaries: the chosen ringtone's title and, for each
 * list preference, the label of its stored value. onResume fills all summaries once by calling the
 * two listener methods directly. It then registers them, so later changes update the same
 * summaries. The shared-preference listener is removed again in onPause.
 */
package com.ixtator.eisentasks.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.ixtator.eisentasks.R;

public class SettingsNotificationsActivity extends RoboSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener 
{

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.notifications);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.preferences_notifications);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
		RingtonePreference pref = (RingtonePreference) findPreference(SettingsActivity.PREF_SOUND);
		// Listeners fire only on changes, so each summary is filled here by hand; the ringtone
		// gets the stored URI string, which is empty when none was saved.
		onPreferenceChange(pref, preferences.getString(SettingsActivity.PREF_SOUND, ""));

		onSharedPreferenceChanged(preferences, SettingsActivity.PREF_VIBRATE_MODE);
		onSharedPreferenceChanged(preferences, SettingsActivity.PREF_LED_COLOR);
		onSharedPreferenceChanged(preferences, SettingsActivity.PREF_LED_FLASH);

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// The ringtone uses a preference-change listener because it is not a ListPreference, and
		// onSharedPreferenceChanged ignores non-list preferences.
		pref.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		// Other preference types, the ringtone included, are skipped.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence[] entries = listPref.getEntries();
			CharSequence[] entryValues = listPref.getEntryValues();
			String curPref = sharedPreferences.getString(key, "");

			int pos = 0;
			// Finds the label at the same index as the stored value; if no entry value matches,
			// the summary is left unchanged.
			for (CharSequence c : entryValues) {
				if (c.equals(curPref)) {
					listPref.setSummary(entries[pos]);
					return;
				}
				pos++;
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the ringtone preference is given this listener, so both casts hold; returning true
		// lets the new value be saved.
		Uri newValueUri = Uri.parse((String) newValue);
		updateRingtoneSummary((RingtonePreference) preference, newValueUri);
		return true;
	}

	private void updateRingtoneSummary(RingtonePreference preference,
			Uri ringtoneUri) {
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		if (ringtone != null)
			preference.setSummary(ringtone.getTitle(this));
		else
			// Show "silent" if no ringtone could be looked up.
			preference.setSummary(R.string.silent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up goes back to the main settings screen rather than to MainActivity.
			intent = new Intent(this, SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

}
