/*
 * Drives the local task screens end to end. Tests open a quadrant from the main screen, then add,
 * edit, move, mark done, reorder, clear and delete tasks. They check both what the list shows and
 * what the database holds, through the DaoSession from RoboGuice. The editor is started by hand
 * from the intent the list started, and its result is handed back through the shadow, as the
 * system would. Rows are found by their visible label and located by their ListView position.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.ui.TaskListView;
import com.ixtator.eisentasks.ui.activities.EditLocalTaskActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

public class LocalTasksTest extends AppTestBase {

    /** The app keeps its database in statics, which outlive a test. */
    @Test
    public void aTaskIsAddedEditedAndDeletedFromItsCategory() {
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        // The top-right tile opens the category list on page 1, as the next assertion checks.
        main.findViewById(R.id.topright).performClick();
        Activity list = next(main);
        assertEquals(1, ((ViewPager) list.findViewById(R.id.categories_pager)).getCurrentItem());

        shadowOf(list).clickMenuItem(R.id.menu_addTask);
        Activity edit = openFrom(list);
        type(edit, R.id.todo_edit_summary, "Buy milk");
        returnTo(list, edit);
        waitUntil("the new task listed", () -> shows(list, "Buy milk"));
        // The only task. It takes category 1, from the page it was added on, and a taskorder equal
        // to its id.
        LocalTask task = dao.getLocalTaskDao().loadAll().get(0);
        assertEquals(1, task.getCategory());
        assertEquals(task.getId(), task.getTaskorder(), 0);
        // The order is changed behind the UI to check that a later edit keeps it.
        task.setTaskorder(2.5);
        task.update();

        clickRow(list, "Buy milk", false);
        edit = openFrom(list);
        type(edit, R.id.todo_edit_summary, "Buy oat milk");
        ((Spinner) edit.findViewById(R.id.categorySpinner)).setSelection(2);
        // Spinner position 2 moves the task to category 2, and the pager follows it to page 2.
        returnTo(list, edit);
        waitUntil("the edited task listed", () -> shows(list, "Buy oat milk"));
        // Clearing the session drops its cached entities, so the load reads the stored row instead
        // of the object changed above.
        dao.clear();
        task = dao.getLocalTaskDao().load(task.getId());
        assertEquals(2, task.getCategory());
        assertEquals(2.5, task.getTaskorder(), 0);
        assertEquals(2, ((ViewPager) list.findViewById(R.id.categories_pager)).getCurrentItem());

        clickRow(list, "Buy oat milk", false);
        edit = openFrom(list);
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.message_success_delete_task));
        // Deleting already finished the editor, so returnTo skips the save click.
        returnTo(list, edit);
        assertEquals(0, dao.getLocalTaskDao().count());
        waitUntil("the task gone", () -> !shows(list, "Buy oat milk"));
    }

    @Test
    public void tasksAreMarkedDoneMovedReorderedAndClearedWhenDone() {
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        LocalTaskDao tasks = dao.getLocalTaskDao();
        // The first local user, the one created when the app first opens.
        long user = dao.getLocalUserDao().loadAll().get(0).getId();
        // Index 0 stays unused so that ids[i] belongs to task Ti.
        long[] ids = new long[4];
        for (int i = 1; i <= 3; i++) {
            // Each task Ti gets taskorder i in category 0, the top-left quadrant. Higher orders
            // list higher up, so T1 sits at position 2 below T3 and T2.
            ids[i] = tasks.insert(new LocalTask(null, i, false, 0, "T" + i, null, user));
        }
        main.findViewById(R.id.topleft).performClick();
        Activity list = next(main);
        assertEquals(2, position(list, "T1"));

        ((TaskListView) row(list, "T1").getParent()).moveItem(2, 0);
        waitUntil("T1 on top", () -> position(list, "T1") == 0);
        // T1 dropped above T3, whose order is 3, is expected to get 3.5.
        assertEquals(3.5, tasks.load(ids[1]).getTaskorder(), 0);

        row(list, "T2").findViewById(R.id.done).performClick();
        waitForToast(string(R.string.task_marked_as_done));
        waitUntil("T2 gone from its category", () -> !shows(list, "T2"));

        // A long press opens the move dialog, and its item 3 moves T3 to category 3.
        clickRow(list, "T3", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitForToast(string(R.string.message_task_moved_successfully));
        dao.clear();
        assertEquals(3, tasks.load(ids[3]).getCategory());

        ((ViewPager) list.findViewById(R.id.categories_pager)).setCurrentItem(4);
        // Page 4 lists done tasks, so T2, marked done above, shows there.
        waitUntil("T2 among the done", () -> shows(list, "T2"));
        assertTrue(((CheckBox) row(list, "T2").findViewById(R.id.done)).isChecked());
        shadowOf(list).clickMenuItem(R.id.menu_clearDone);
        // The settle lets the clear-done DialogFragment tagged "dialog" be added before it is
        // looked up.
        settle();
        ((AlertDialog) ((DialogFragment) ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.message_clear_done_success));
        // Only done T2 is removed, leaving T1 and T3.
        assertEquals(2, tasks.count());
        waitUntil("the done list empty", () -> !shows(list, "T2"));
    }

    @Test
    public void theCountersShowTheUsersOpenTasksPerQuadrantAndAllTheirDoneTasks() {
        DaoSession dao = RoboGuice.getInjector(start(MainActivity.class, new Intent())).getInstance(DaoSession.class);
        long user = dao.getLocalUserDao().loadAll().get(0).getId();
        // Each pair is {category, done}. The user has two open tasks in category 0, one open task
        // in category 1, and two done tasks. That gives counters 2, 1, 0, 0 and 2, because done
        // tasks count in the done box whatever their category.
        int[][] tasks = {{0, 0}, {0, 0}, {0, 1}, {2, 1}, {1, 0}};
        for (int[] t : tasks) {
            dao.getLocalTaskDao().insert(new LocalTask(null, 1, t[1] == 1, t[0], "t", null, user));
        }
        // These two rows belong to another user id, so none of the counters may include them.
        dao.getLocalTaskDao().insert(new LocalTask(null, 1, false, 0, "other", null, user + 1));
        dao.getLocalTaskDao().insert(new LocalTask(null, 1, true, 3, "other", null, user + 1));

        // A second MainActivity is started after the inserts, so its counters read the new rows.
        MainActivity main = start(MainActivity.class, new Intent());
        String counts = "";
        for (int tile : new int[] {R.id.topleft, R.id.topright, R.id.bottomleft, R.id.bottomright, R.id.donebox}) {
            counts += ((TextView) main.findViewById(tile).findViewWithTag("counter")).getText() + " ";
        }
        assertEquals("2 1 0 0 2 ", counts);
    }

    @Test
    public void aDroppedTaskIsOrderedBetweenItsNewNeighbours() {
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        long user = dao.getLocalUserDao().loadAll().get(0).getId();
        // Orders 1 to 4 make the list show T4 T3 T2 T1.
        for (int i = 1; i <= 4; i++) {
            dao.getLocalTaskDao().insert(new LocalTask(null, i, false, 0, "T" + i, null, user));
        }
        main.findViewById(R.id.topleft).performClick();
        Activity list = next(main);
        TaskListView view = (TaskListView) row(list, "T1").getParent();

        // T4 moves from the top to the bottom, giving T3 T2 T1 T4. The next move takes T1 from
        // position 2 to 1, and the last takes T3 from 0 to 1.
        view.moveItem(0, 3);
        waitUntil("T4 last", () -> "T3 T2 T1 T4 ".equals(labels(view)));
        view.moveItem(2, 1);
        waitUntil("T1 second", () -> "T3 T1 T2 T4 ".equals(labels(view)));
        view.moveItem(0, 1);
        waitUntil("T3 second", () -> "T1 T3 T2 T4 ".equals(labels(view)));
    }

    /**
     * Reads only the rows now on screen, in screen order, each followed by a space.
     */
    private static String labels(ListView list) {
        String labels = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            labels += ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText() + " ";
        }
        return labels;
    }

    /**
     * The intent that opened the current editor. returnTo needs it to deliver the result to the
     * list.
     */
    private Intent request;

    /** Opens the editor the list started; returnTo hands its result back as the system would. */
    private Activity openFrom(Activity list) {
        request = nextIntent(list);
        return start(EditLocalTaskActivity.class, request);
    }

    private void returnTo(Activity list, Activity edit) {
        // Save is clicked only if the editor is still open. Delete, for instance, finishes it on
        // its own.
        if (!edit.isFinishing()) {
            shadowOf(edit).clickMenuItem(R.id.menu_save);
        }
        assertTrue(edit.isFinishing());
        // Delivers the editor's result code and intent to the list as the result of this request.
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle();
    }

    /**
     * viewWithText fails the test with an AssertionError, which is turned into false here.
     */
    private static boolean shows(Activity activity, String text) {
        try {
            viewWithText(activity, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Climbs from the label to the ListView's direct child, which is the row.
     */
    private static View row(Activity activity, String text) {
        View view = viewWithText(activity, text);
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int position(Activity activity, String text) {
        View row = row(activity, text);
        return ((ListView) row.getParent()).getPositionForView(row);
    }

    private static void clickRow(Activity activity, String text, boolean longPress) {
        View row = row(activity, text);
        ListView list = (ListView) row.getParent();
        int at = list.getPositionForView(row);
        if (longPress) {
            // A long click is made by calling the list's long-click listener directly.
            list.getOnItemLongClickListener().onItemLongClick(list, row, at, list.getItemIdAtPosition(at));
        } else {
            list.performItemClick(row, at, list.getItemIdAtPosition(at));
        }
        // Idling runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
