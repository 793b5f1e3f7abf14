/*
 * Exercises the list of remote tasks for a team workgroup, using real server data synced into the
 * app. openMiasList builds the scenario on the server, logs Mia in, waits for the sync toast and
 * opens her first quadrant. row, press and save then drive the list and the editor, and onServer
 * reads the resulting task back through Bob's token. The fields bob, miaId, bobId, team and main
 * are filled by openMiasList, so every test must call it before using them.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.activities.RemoteTaskListActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class RemoteTasksTest extends AppTestBase {

    private String bob;
    private long miaId, bobId, team;
    private MainActivity main;


    /** Bob leads the team workgroup with Mia as member; Mia logs in, syncs and taps her first quadrant. */
    private RemoteTaskListActivity openMiasList(String... miasTasks) {
        // Bob owns Team with a trial and adds "Plan trip" in category 2 under his own name; the
        // tasks passed in are created by Mia in category 0, the quadrant opened at the end.
        Map<String, String> m = registerRemote("mia@example.org", "Mia", "secret1");
        Map<String, String> b = registerRemote("bob@example.org", "Bob", "secret2");
        String mia = m.get("token");
        bob = b.get("token");
        miaId = Long.parseLong(m.get("userid"));
        bobId = Long.parseLong(b.get("userid"));
        rpc("User_startTrial", "token", bob);
        team = add("Workgroup_createWorkgroup", "token", bob, "name", "Team", "type", "team");
        rpc("Workgroup_inviteMemberByMail", "token", bob, "workgroupId", team, "email", "mia@example.org");
        rpc("Workgroup_acceptInvitation", "token", mia, "workgroupId", team);
        add("Task_addTask", "token", bob, "workgroup", team, "category", 2, "summary", "Plan trip", "description", "Book flights");
        for (String summary : miasTasks) {
            add("Task_addTask", "token", mia, "workgroup", team, "category", 0, "summary", summary);
        }
        main = start(MainActivity.class, new Intent());
        login(main, "mia@example.org", "secret1");
        toast(R.string.message_sync_succeeded);
        // Spinner entry 1 is the first remote workgroup. Its page 0 must be titled "Mia" before
        // the page's fragment is asked for its view.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);
        waitUntil("Mia's page", () -> "Mia".equals(pager.getAdapter().getPageTitle(0)));
        settle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.topleft).performClick();
        return (RemoteTaskListActivity) next(main);
    }

    /**
     * Resets the recorded toasts, so a later wait for the same message cannot pass on this one.
     */
    private static void toast(int id) {
        waitForToast(string(id));
        ShadowToast.reset();
    }

    /**
     * viewWithText signals a missing view with an AssertionError; this turns that error into
     * false, so the method can serve as a polling condition.
     */
    private static boolean shows(Activity activity, String text) {
        try {
            return viewWithText(activity, text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static View row(Activity activity, String summary) {
        waitUntil("a row " + summary, () -> shows(activity, summary));
        View view = viewWithText(activity, summary);
        // Climbs from the matching text view to the direct child of the list, which is what
        // getPositionForView and the item listeners expect.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void press(Activity activity, String summary, boolean longPress) {
        View row = row(activity, summary);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        if (longPress) {
            // The long-click listener is called directly, which opens the task's option dialog.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        } else {
            list.performItemClick(row, position, 0);
        }
        settle();
    }

    /**
     * For a delete, the confirmation dialog is accepted. Robolectric does not return the editor's
     * result on its own, so it is fed to the list with the editor's own request intent.
     */
    private static void save(Activity list, Activity edit, int item) {
        shadowOf(edit).clickMenuItem(item);
        if (item == R.id.menu_delete) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitUntil("the editor to finish", edit::isFinishing);
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> onServer(String summary) {
        // Bob's view of the tasks covers the whole Team workgroup, including Mia's tasks. The
        // method returns null when no summary matches.
        for (Map<String, String> t : (List<Map<String, String>>) rpc("Task_getTasks", "token", bob)) {
            if (t.get("summary").equals(summary)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void ownerAddsEditsReordersCompletesMovesClearsAndDeletesTasks() throws Exception {
        RemoteTaskListActivity list = openMiasList("Alpha", "Beta");
        shadowOf(list).clickMenuItem(R.id.menu_addTask);
        Activity edit = next(list);
        type(edit, R.id.todo_edit_summary, "Gamma");
        save(list, edit, R.id.menu_save);
        press(list, "Gamma", false);
        edit = next(list);
        type(edit, R.id.todo_edit_summary, "Gamma 2");
        save(list, edit, R.id.menu_save);
        // The edited task stays Mia's on the server.
        assertEquals(String.valueOf(miaId), onServer("Gamma 2").get("user"));

        ListView tasks = (ListView) row(list, "Alpha").getParent();
        // With Alpha, Beta and Gamma 2 in the quadrant, Alpha is expected at position 2.
        assertEquals(2, tasks.getPositionForView(row(list, "Alpha")));
        // The drop listener is private in DragSortListView, so a drag from position 2 to 1 is
        // simulated by calling it through reflection; the app then stores Alpha's new order on the
        // server.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(tasks)).drop(2, 1);
        waitUntil("the new order", () -> onServer("Alpha").get("taskorder").equals("3.5"));
        assertEquals(1, tasks.getPositionForView(row(list, "Alpha")));

        row(list, "Alpha").findViewById(R.id.done).performClick();
        toast(R.string.task_marked_as_done);
        press(list, "Beta", true);
        // Item 2 of the long-press menu moves Beta; the server later shows Beta in category 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        toast(R.string.message_task_moved_successfully);

        ((ViewPager) list.findViewById(R.id.categories_pager)).setCurrentItem(4);
        row(list, "Alpha");
        shadowOf(list).clickMenuItem(R.id.menu_clearDone);
        settle();
        DialogFragment ask = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.message_clear_done_success);

        ((ViewPager) list.findViewById(R.id.categories_pager)).setCurrentItem(0);
        press(list, "Gamma 2", false);
        save(list, next(list), R.id.menu_delete);
        toast(R.string.message_success_delete_task);

        assertNull(onServer("Alpha"));
        assertNull(onServer("Gamma 2"));
        assertEquals("1", onServer("Beta").get("category"));
        DaoSession dao = RoboGuice.getInjector(list).getInstance(DaoSession.class);
        // Only Beta and Bob's "Plan trip" are left in the local store.
        assertEquals(2, dao.getRemoteTaskDao().count());
    }

    @Test
    public void othersSeeTasksInAReadOnlyDialog() {
        openMiasList();
        // Bob has turned Team into a boss workgroup; Mia's device still holds his task.
        Workgroup boss = RoboGuice.getInjector(main).getInstance(DaoSession.class).getWorkgroupDao().load(team);
        boss.setType("boss");
        RemoteTaskListActivity list = start(RemoteTaskListActivity.class, new Intent().putExtra("category_id", 2)
                .putExtra("user_id", bobId).putExtra("workgroup", boss).putExtra("currentuser_id", miaId));

        assertFalse(row(list, "Plan trip").findViewById(R.id.done).isClickable());
        press(list, "Plan trip", false);
        // Tapping someone else's task in this workgroup opens no editor; it shows the task's
        // summary and description in a dialog.
        assertNull(shadowOf(list).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Plan trip", shadowOf(dialog).getTitle());
        assertEquals("Book flights", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void assigningATaskHandsItToTheChosenMember() {
        RemoteTaskListActivity list = openMiasList("Alpha");
        press(list, "Alpha", true);
        // Item 0 of the long-press menu opens the list of members to assign to; it holds only Bob,
        // not Mia herself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        DialogFragment assign = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog members = (AlertDialog) assign.getDialog();
        assertEquals("Bob", shadowOf(members).getItems()[0].toString());
        assertEquals(1, shadowOf(members).getItems().length);
        shadowOf(members).clickOnItem(0);
        waitUntil("Alpha to leave Mia's list", () -> !shows(list, "Alpha"));
        waitForToast(string(R.string.task_successfully_assigned));

        assertEquals(String.valueOf(bobId), onServer("Alpha").get("user"));
        assertEquals(String.valueOf(miaId), onServer("Alpha").get("assignedfrom"));
        DaoSession dao = RoboGuice.getInjector(list).getInstance(DaoSession.class);
        // The assignment is written to the local store as well as to the server.
        assertEquals(bobId, dao.getRemoteTaskDao().load(Long.parseLong(onServer("Alpha").get("_id"))).getUserId());
    }
}
