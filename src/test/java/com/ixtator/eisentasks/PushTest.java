/*
 * Drives the app's GCM push handling end to end against the test server, under Robolectric. A test
 * acts on the server through rpc and its helpers, which leaves a push message queued for a user.
 * push then copies the newest message into a RECEIVE intent, and deliver broadcasts that intent
 * and runs the GCMIntentService that the receiver starts. shown polls the notification shadow for
 * a title and hands back the Notification so its text, intent and settings can be checked. push
 * and workgroupDeleted cancel all notifications first, so a title can only match a notification
 * raised by the current delivery.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.ui.activities.EditRemoteTaskActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class PushTest extends AppTestBase {

    /**
     * Action prefix shared by the REGISTER, REGISTRATION and RECEIVE intents that the tests send
     * and expect.
     */
    private static final String GCM = "com.google.android.c2dm.intent.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationAndAPushReachServerAndUser() {
        // Robolectric's package manager reports this package as installed, so the app goes on to
        // request a GCM registration; the wait below expects that request.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        gsf.applicationInfo = new ApplicationInfo();
        gsf.applicationInfo.packageName = gsf.packageName;
        shadowOf(app.getPackageManager()).installPackage(gsf);
        long me = Long.parseLong(registerRemote("me@example.org", "Maria", "secret1").get("userid"));

        MainActivity main = start(MainActivity.class, new Intent());
        login(main, "me@example.org", "secret1");
        waitUntil("the app asking GCM for a registration", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && (GCM + "REGISTER").equals(i.getAction());
        });
        // The registration reply carries the id "reg-1", and the server must map that id to
        // Maria's user id before the test goes on.
        deliver(new Intent(GCM + "REGISTRATION").putExtra("registration_id", "reg-1"));
        waitUntil("the registration on the server", () -> Long.valueOf(me).equals(server.pushUser("reg-1")));

        // A second user with a trial owns the workgroup and invites Maria, which makes the server
        // queue an invitation push for her.
        String boss = registerRemote("boss@example.org", "Bruno", "secret2").get("token");
        rpc("User_startTrial", "token", boss);
        long garden = create(boss, "Garden");
        invite(boss, garden, "me@example.org");
        push(me);
        assertEquals(string(R.string.owner) + " Bruno", text(shown(app.getString(R.string.invited_to_x, "Garden"))));

        // An "unregistered" extra in the same REGISTRATION action makes the app remove "reg-1"
        // from the server, so pushUser returns null.
        deliver(new Intent(GCM + "REGISTRATION").putExtra("unregistered", "google"));
        waitUntil("the unregistration on the server", () -> server.pushUser("reg-1") == null);
    }

    @Test
    public void eachMessageKindSyncsAndNotifies() {
        // Maria owns Home; Bruno owns Garden, Pond and Shed and invites her to all three, and she
        // accepts only Pond. Later steps rely on this: the Garden invitation is still pending,
        // Pond is a real membership and Shed exists only to be deleted.
        Map<String, String> auth = registerRemote("me@example.org", "Maria", "secret1");
        String mine = auth.get("token");
        long me = Long.parseLong(auth.get("userid"));
        String boss = registerRemote("boss@example.org", "Bruno", "secret2").get("token");
        rpc("User_startTrial", "token", mine);
        rpc("User_startTrial", "token", boss);
        long home = create(mine, "Home");
        long garden = create(boss, "Garden");
        long pond = create(boss, "Pond");
        long shed = create(boss, "Shed");
        invite(boss, garden, "me@example.org");
        invite(boss, pond, "me@example.org");
        invite(boss, shed, "me@example.org");
        rpc("Workgroup_acceptInvitation", "token", mine, "workgroupId", pond);
        login(start(MainActivity.class, new Intent()), "me@example.org", "secret1");

        String carl = registerRemote("carl@example.org", "Carl", "secret3").get("token");
        invite(mine, home, "carl@example.org");
        // Carl rejects the Home invitation, so the next push reports the rejection under Home's
        // invitation title; Bruno then accepts a second one.
        rpc("Workgroup_rejectInvitation", "token", carl, "workgroupId", home);
        push(me);
        assertEquals(app.getString(R.string.rejected_by_x, "Carl"), text(shown(app.getString(R.string.invitation_to_, "Home"))));
        invite(mine, home, "boss@example.org");
        rpc("Workgroup_acceptInvitation", "token", boss, "workgroupId", home);
        push(me);
        assertEquals(app.getString(R.string.accepted_by_x, "Bruno"), text(shown(app.getString(R.string.invitation_to_, "Home"))));

        long task = add("Task_addTask", "token", boss, "workgroup", home, "category", 1L, "summary", "Dig");
        // A request_sync message makes the app sync, and the wait confirms the task reached the
        // local DaoSession before the assignment push names it.
        deliver(new Intent(GCM + "RECEIVE").putExtra("collapse_key", "request_sync"));
        DaoSession dao = RoboGuice.getInjector(app).getInstance(DaoSession.class);
        waitUntil("the synced task", () -> dao.getRemoteTaskDao().load(task) != null);
        rpc("Task_assignTask", "token", boss, "id", task, "userid", me);
        push(me);
        Notification assigned = shown(string(R.string.assigned_to_task));
        assertEquals(app.getString(R.string.x_assigned_you_to_a_task, "Bruno"), text(assigned));
        // A tap on the assignment notification must open the remote task editor.
        assertEquals(EditRemoteTaskActivity.class.getName(), shadowOf(assigned.contentIntent).getSavedIntent().getComponent().getClassName());
        long sand = add("Task_addTask", "token", boss, "workgroup", home, "category", 1L, "summary", "Sand");
        rpc("Task_assignTask", "token", boss, "id", sand, "userid", me);
        push(me);
        assigned = shown(string(R.string.assigned_to_task));
        // A second assignment has to carry the new task, Sand, in the intent's "task" extra and
        // not the Dig task from the first one.
        assertEquals("Sand", ((RemoteTask) shadowOf(assigned.contentIntent).getSavedIntent().getExtras().get("task")).getSummary());

        rpc("Workgroup_leaveWorkgroup", "token", boss, "workgroupId", home);
        push(me);
        assertEquals(app.getString(R.string.workgroup_x, "Home"), text(shown(app.getString(R.string.user_x_left_workgroup, "Bruno"))));

        // The pending Garden invitation is withdrawn, while Maria is removed as a member of Pond;
        // the two cases give different titles.
        rpc("Workgroup_uninviteMember", "token", boss, "workgroupId", garden, "userId", me);
        push(me);
        shown("Uninvited from Garden");
        rpc("Workgroup_uninviteMember", "token", boss, "workgroupId", pond, "userId", me);
        push(me);
        shown("Removed from Pond");
        rpc("Workgroup_deleteWorkgroup", "token", boss, "workgroupId", shed);
        push(me);
        assertEquals("Shed", text(shown("Workgroup deleted")));
    }

    @Test
    public void notificationsFollowTheNotificationSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With no settings stored, the notification uses the platform's default vibration and has
        // no sound.
        Notification n = workgroupDeleted();
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertNull(n.sound);

        // Stored values are split at underscores: "0_250_250_250" becomes the vibrate pattern
        // {0,250,250,250}, and "250_1000" becomes LED on 250 ms and off 1000 ms. A custom pattern
        // also clears DEFAULT_VIBRATE.
        prefs.edit().putString("receive_vibrate_mode", "0_250_250_250").putString("receive_sound", "content://media/internal/audio/media/7")
                .putString("receive_led_color", "16711680").putString("receive_led_flash", "250_1000").commit();
        n = workgroupDeleted();
        assertArrayEquals(new long[] {0, 250, 250, 250}, n.vibrate);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
        assertEquals(16711680, n.ledARGB);
        assertEquals(250, n.ledOnMS);
        assertEquals(1000, n.ledOffMS);

        // Turning vibration off removes both the pattern and the default vibration.
        prefs.edit().putBoolean("receive_vibrate", false).commit();
        n = workgroupDeleted();
        assertNull(n.vibrate);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        // With notifications disabled, a delivery clears the notification that is already shown
        // instead of posting a new one.
        prefs.edit().putBoolean("notification_enable", false).commit();
        deliver(new Intent(GCM + "RECEIVE").putExtra("collapse_key", "workgroup_deleted").putExtra("workgroup", "77"));
        waitUntil("the shown notification cleared", () -> shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /**
     * Workgroup 77 is not among the locally known workgroups, so the notification text falls back
     * to the unknown-workgroup string.
     */
    private Notification workgroupDeleted() {
        notifications().cancelAll();
        deliver(new Intent(GCM + "RECEIVE").putExtra("collapse_key", "workgroup_deleted").putExtra("workgroup", "77"));
        Notification n = shown("Workgroup deleted");
        assertEquals(string(R.string.unknown_workgroup), text(n));
        return n;
    }

    private static long create(String token, String name) {
        return add("Workgroup_createWorkgroup", "token", token, "name", name, "type", "team");
    }

    private static void invite(String token, long workgroup, String email) {
        rpc("Workgroup_inviteMemberByMail", "token", token, "workgroupId", workgroup, "email", email);
    }

    /** Delivers the server's latest push message for the user as GCM would. */
    private void push(long user) {
        List<Map<String, String>> messages = server.pushMessages(user);
        Intent intent = new Intent(GCM + "RECEIVE");
        for (Map.Entry<String, String> e : messages.get(messages.size() - 1).entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        notifications().cancelAll();
        deliver(intent);
    }

    /** Broadcasts the intent as the GCM service would and runs the service the receiver starts. */
    private void deliver(Intent intent) {
        // The broadcast is tagged with the app's package as its category. Robolectric only records
        // services that are started, so the loop finds the GCMIntentService intent and the service
        // is built and run by hand.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        final Intent[] started = new Intent[1];
        waitUntil("GCMIntentService started", () -> {
            started[0] = shadowOf(app).getNextStartedService();
            // Any other started service is taken off the queue and skipped.
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(GCMIntentService.class.getName());
        });
        Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Polls until at least one notification has this exact title. If several match, the last one
     * in the shadow's list is returned; a match is never cleared between polls.
     */
    private Notification shown(String title) {
        final Notification[] found = new Notification[1];
        waitUntil("notification " + title, () -> {
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
