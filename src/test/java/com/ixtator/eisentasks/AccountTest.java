/*
 * Robolectric tests of the account flows through the real screens: registering, logging in,
 * logging out and renewing a rejected token. The helpers inherited from AppTestBase drive
 * activities and talk to the stub server; registerRemote and rpc create server-side state before a
 * screen is opened. The private helpers read the accounts of type TYPE, get the injected
 * DaoSession, fill in the register form and confirm the dialog fragment tagged "dialog". Each test
 * checks both the UI outcome and what AccountManager and the database hold afterwards.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.activities.RegisterActivity;
import com.ixtator.eisentasks.ui.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import roboguice.RoboGuice;

public class AccountTest extends AppTestBase {

    /**
     * TYPE is the account type queried by accounts() and used to peek tokens. A is the email used
     * for the main account.
     */
    private static final String TYPE = "com.ixtator.eisentasks", A = "alice@example.com";

    @Test
    public void registeringFromTheLoginScreenHandsBackTheEmailToLogInWith() {
        MainActivity main = start(MainActivity.class, new Intent());
        // The sync menu opens the login screen while no account exists.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        Activity login = next(main);
        click(login, string(R.string.register));
        Intent request = nextIntent(login);
        Activity register = start(RegisterActivity.class, request);
        fill(register, "Alice Smith", A, "secret1", "secret1");
        waitForToast(string(R.string.message_register_succeeded));
        assertTrue(register.isFinishing());
        // The test hands the register screen's result to the login screen itself. The assertion
        // below shows the email travels back in it.
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(A, ((EditText) login.findViewById(R.id.edit_email)).getText().toString());
        type(login, R.id.edit_pass, "secret1");
        click(login, string(R.string.login));
        waitUntil("login", login::isFinishing);
        // Finishing the login adds exactly the account for the entered email.
        assertEquals(A, accounts()[0].name);
    }

    @Test
    public void registrationChecksEachFieldAndShowsTheServersDuplicateError() {
        // Created first, so that only the last submission below reaches the duplicate check on the
        // server.
        registerRemote("taken@example.com", "Taken User", "secret1");
        Activity register = start(RegisterActivity.class, new Intent());
        // Each call breaks one rule while the other fields stay valid. "Abcd" fails the
        // 5-character name check, "ab@c" and "a.b" fail the email check, "1234" is too short, and
        // "12345" against "12346" does not match.
        assertEquals(string(R.string.message_register_enter_5_characters), fill(register, "Abcd", "a.b@c", "secret1", "secret1"));
        assertEquals(string(R.string.message_enter_valid_email), fill(register, "Abcde", "ab@c", "secret1", "secret1"));
        assertEquals(string(R.string.message_enter_valid_email), fill(register, "Abcde", "a.b", "secret1", "secret1"));
        assertEquals(string(R.string.message_password_length_insufficient), fill(register, "Abcde", "a.b@c", "1234", "1234"));
        assertEquals(string(R.string.message_password_confirmation_wrong), fill(register, "Abcde", "a.b@c", "12345", "12346"));
        // Every field passes the local checks, so the request reaches the server. The server
        // reports the duplicate, and the screen stays open.
        fill(register, "Abcde", "taken@example.com", "12345", "12345");
        waitForToast(string(R.string.message_duplicate));
        assertFalse(register.isFinishing());
    }

    @Test
    public void aWrongPasswordFailsAndTheRightOneAddsTheAccountAndSyncs() {
        Map<String, String> alice = registerRemote(A, "Alice Smith", "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        Activity login = next(main);
        type(login, R.id.edit_email, A);
        type(login, R.id.edit_pass, "wrong");
        click(login, string(R.string.login));
        waitForToast(string(R.string.message_login_failed));
        // Waits for the progress dialog to close before checking that the failed login left the
        // screen open.
        waitUntil("the progress to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        type(login, R.id.edit_pass, "secret1");
        click(login, string(R.string.login));
        waitForToast(string(R.string.message_sync_succeeded));
        // The userid returned by the server is stored as the account's user data.
        assertEquals(alice.get("userid"), AccountManager.get(main).getUserData(accounts()[0], "userid"));
        assertEquals("Alice Smith", dao(main).getRemoteUserDao().loadAll().get(0).getName());
    }

    @Test
    public void loggingOutFromTheMenuClearsTheAccountsDataButKeepsLocalTasks() {
        Map<String, String> alice = registerRemote(A, "Alice Smith", "secret1");
        // The trial is started first because creating a workgroup without a subscription fails, as
        // ApiServiceTest shows.
        rpc("User_startTrial", "token", alice.get("token"));
        rpc("Workgroup_createWorkgroup", "token", alice.get("token"), "name", "Team", "type", "team");
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = dao(main);
        // This task belongs to the local user and must survive the logout.
        dao.getLocalTaskDao().insert(new LocalTask(null, 1, false, 0, "Local", "", dao.getLocalUserDao().loadAll().get(0).getId()));
        loginAndSync(main);
        // Two rows: the workgroup that already existed locally plus the synced "Team".
        assertEquals(2, dao.getWorkgroupDao().count());
        SubscriptionManager sub = RoboGuice.getInjector(main).getInstance(SubscriptionManager.class);
        assertEquals(SubscriptionManager.SubscriptionState.TRIAL, sub.getState());

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        confirm(main);
        assertEquals(0, accounts().length);
        // The one row left has id -5. The synced "Team" row is gone.
        assertEquals(-5L, (long) dao.getWorkgroupDao().loadAll().get(0).getId());
        assertEquals(1, dao.getWorkgroupDao().count());
        // The sum is zero only when both tables are empty.
        assertEquals(0, dao.getRemoteUserDao().count() + dao.getMemberOfDao().count());
        assertEquals(1, dao.getLocalTaskDao().count());
        assertEquals(SubscriptionManager.SubscriptionState.FREE, sub.getState());
        // Logging out restarts the main screen.
        assertEquals(MainActivity.class.getName(), nextIntent(main).getComponent().getClassName());
    }

    @Test
    public void loggingOutInSettingsAndChangingAccountOnTheLoginScreenRemoveTheAccount() {
        registerRemote(A, "Alice Smith", "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        loginAndSync(main);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = (SettingsActivity) next(main);
        Preference entry = settings.findPreference("pref_logout_login");
        // Calls the preference's click listener directly. The positive button of the alert then
        // confirms, and idling the looper runs the posted logout work.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, accounts().length);
        assertEquals(0, dao(main).getRemoteUserDao().count());
        nextIntent(main); // the restarted main screen

        loginAndSync(main);
        Account account = accounts()[0];
        AccountManager manager = AccountManager.get(main);
        ApiKeyProvider keys = RoboGuice.getInjector(main).getInstance(ApiKeyProvider.class);
        // The server rejected the token: the app drops it, and the next request asks for a login.
        keys.invalidateAuthToken(manager.peekAuthToken(account, TYPE));
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        FragmentActivity login = (FragmentActivity) next(main);
        // The email field is disabled because the login is for the existing account.
        assertFalse(login.findViewById(R.id.edit_email).isEnabled());
        // Logging in again stores the new token as the account's password.
        type(login, R.id.edit_pass, "secret1");
        click(login, string(R.string.login));
        waitUntil("the renewed login", login::isFinishing);
        assertNotNull(manager.getPassword(account));
        // After the renewed login, the stored password and the cached token are the same string.
        assertEquals(manager.peekAuthToken(account, TYPE), manager.getPassword(account));

        keys.invalidateAuthToken(manager.peekAuthToken(account, TYPE));
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        login = (FragmentActivity) next(main);
        // Choosing another account asks for confirmation, and confirming removes the current
        // account.
        click(login, string(R.string.change_account));
        confirm(login);
        assertEquals(0, accounts().length);
        // Closes the login screen that is left open.
        login.finish();
    }

    private static Account[] accounts() {
        // Reads accounts through the application context, so the result does not depend on any one
        // activity.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE);
    }

    private static DaoSession dao(Activity activity) {
        return RoboGuice.getInjector(activity).getInstance(DaoSession.class);
    }

    private static void loginAndSync(MainActivity main) {
        login(main, A, "secret1");
        waitForToast(string(R.string.message_sync_succeeded));
    }

    /**
     * Returns the latest toast text, so each call reports the message that this submission
     * produced.
     */
    private static String fill(Activity register, String name, String email, String password, String confirm) {
        type(register, R.id.edit_name, name);
        type(register, R.id.edit_email, email);
        type(register, R.id.edit_password, password);
        type(register, R.id.edit_password_confirm, confirm);
        register.findViewById(R.id.button_register).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void confirm(FragmentActivity activity) {
        // The first idle lets the fragment transaction run, so the "dialog" fragment can be found.
        // The second runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
