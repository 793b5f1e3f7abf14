/*
 * Checks the settings screens and the static parsers behind the notification settings. Preferences
 * are reached through the activity's ListView with clickPreference, so each click goes through the
 * same path as a tap on the list and ends with the main looper idled. The account tests sign in
 * through LoginActivity, started from the settings, against the test server and then read the
 * preferences of that same SettingsActivity, which must update without being restarted.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtator.eisentasks.billing.StoreActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.activities.SettingsActivity;
import com.ixtator.eisentasks.ui.activities.SettingsNotificationsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsShowTheAccountOnceTheUserLogsInFromThem() {
        registerRemote("alice@example.com", "Alice Smith", "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = (SettingsActivity) next(main);
        // This entry serves both to log in and to log out; before a login, neither the account nor
        // the store entry exists.
        Preference entry = settings.findPreference("pref_logout_login");
        assertEquals(string(R.string.menu_login), entry.getTitle());
        assertNull(settings.findPreference("pref_account_name"));
        assertNull(settings.findPreference("pref_store"));

        // The login screen is opened from the settings. After the sync toast, the same activity
        // shows the account name, the email, the "free" subscription and a logout title.
        clickPreference(settings, entry);
        Activity login = next(settings);
        type(login, R.id.edit_email, "alice@example.com");
        type(login, R.id.edit_pass, "secret1");
        click(login, string(R.string.login));
        waitForToast(string(R.string.message_sync_succeeded));
        Preference account = settings.findPreference("pref_account_name");
        assertEquals("Alice Smith", account.getTitle());
        assertEquals("alice@example.com", account.getSummary());
        assertEquals("free", settings.findPreference("pref_account_subscription").getSummary());
        assertEquals(string(R.string.menu_logout), entry.getTitle());
        clickPreference(settings, settings.findPreference("pref_store"));
        assertEquals(StoreActivity.class.getName(), nextIntent(settings).getComponent().getClassName());

        Preference credits = settings.findPreference("pref_credits");
        // The credits summary must name the app and the build in parentheses.
        assertTrue(credits.getSummary().toString().matches("Eisentasks .*\\(Build 19\\)"));
        clickPreference(settings, credits);
        assertEquals("Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void notificationSettingsSummariseTheChosenValues() {
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = (SettingsActivity) next(main);
        // The notifications entry is found by its position, index 1 on the screen, and its title
        // is then checked.
        Preference entry = settings.getPreferenceScreen().getPreference(1);
        assertEquals(string(R.string.notifications), entry.getTitle());
        clickPreference(settings, entry);
        SettingsNotificationsActivity notifications = (SettingsNotificationsActivity) next(settings);
        // With nothing stored, each list preference sums up its default entry. Setting the LED
        // colour value to "255" changes the summary to "Blue".
        assertEquals("Default", notifications.findPreference("receive_vibrate_mode").getSummary());
        assertEquals("Green", notifications.findPreference("receive_led_color").getSummary());
        assertEquals("Normal", notifications.findPreference("receive_led_flash").getSummary());
        assertEquals(string(R.string.silent), notifications.findPreference("receive_sound").getSummary());
        ((ListPreference) notifications.findPreference("receive_led_color")).setValue("255");
        assertEquals("Blue", notifications.findPreference("receive_led_color").getSummary());
    }

    @Test
    public void ledAndVibrationParsersReadTheDefaultsAndEveryOfferedValue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The defaults parse to colour 65280, flash {500, 2000} and pattern {0}.
        assertEquals(65280, SettingsActivity.getLEDcolor(prefs));
        assertArrayEquals(new int[] { 500, 2000 }, SettingsActivity.getLEDflash(prefs));
        assertArrayEquals(new long[] { 0 }, SettingsActivity.getVibratorPattern(prefs));
        prefs.edit().putString("receive_led_color", "255").putString("receive_led_flash", "250_1000")
                .putString("receive_vibrate_mode", "0_250_250_250").commit();
        assertEquals(255, SettingsActivity.getLEDcolor(prefs));
        assertArrayEquals(new int[] { 250, 1000 }, SettingsActivity.getLEDflash(prefs));
        assertArrayEquals(new long[] { 0, 250, 250, 250 }, SettingsActivity.getVibratorPattern(prefs));
        // Every value the notification settings offer must parse.
        String[] keys = { "receive_led_color", "receive_led_flash", "receive_vibrate_mode" };
        int[] arrays = { R.array.led_color_values, R.array.led_flash_values, R.array.vibrate_mode_values };
        for (int k = 0; k < 3; k++) {
            for (String value : RuntimeEnvironment.getApplication().getResources().getStringArray(arrays[k])) {
                prefs.edit().putString(keys[k], value).commit();
                SettingsActivity.getLEDcolor(prefs);
                SettingsActivity.getLEDflash(prefs);
                SettingsActivity.getVibratorPattern(prefs);
            }
        }
    }

    private static void clickPreference(SettingsActivity activity, Preference preference) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The preference is matched by identity against the adapter's items, and nothing
            // happens if it is not listed. The click passes a null view with the position as id,
            // and idling the looper lets the started activity or dialog be recorded.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
