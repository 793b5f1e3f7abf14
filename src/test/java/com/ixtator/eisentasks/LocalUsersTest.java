/*
 * Adds two local users through the main screen's dialog and checks that the pager shows and
 * selects each new page. It then deletes the first user and checks that the user and their tasks
 * are gone while another user's task stays. Last, it checks that going up from a user's task list
 * returns to that user's page.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.ui.activities.LocalTaskListActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;

import roboguice.RoboGuice;

public class LocalUsersTest extends AppTestBase {

    @Test
    public void addingAUserOpensTheirPageAndDeletingItRemovesTheUserWithTheirTasks() {
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);

        addUser(main, "Family");
        // Personal is page 0, so the first user added becomes page 1 and is selected.
        assertEquals(1, pager.getCurrentItem());
        addUser(main, "Errands");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Errands", pager.getAdapter().getPageTitle(2));

        LocalUser personal = dao.getLocalUserDao().loadAll().get(0);
        LocalUser family = dao.getLocalUserDao().loadAll().get(1);
        // Personal gets two tasks and Family one, so deleting Personal should leave only "milk".
        dao.getLocalTaskDao().insert(new LocalTask(null, 1, false, 0, "report", null, personal.getId()));
        dao.getLocalTaskDao().insert(new LocalTask(null, 2, true, 1, "gym", null, personal.getId()));
        dao.getLocalTaskDao().insert(new LocalTask(null, 3, false, 0, "milk", null, family.getId()));

        // The delete entry acts on the current page, here Personal.
        pager.setCurrentItem(0);
        shadowOf(main).clickMenuItem(R.id.menu_deluser);
        dialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(dao.getLocalUserDao().load(personal.getId()));
        assertEquals(1, dao.getLocalTaskDao().loadAll().size());
        assertEquals("milk", dao.getLocalTaskDao().loadAll().get(0).getSummary());
        assertEquals(2, pager.getAdapter().getCount());
        // With page 0 gone, the pager shows Family.
        assertEquals("Family", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // Up from Family's task list opens Family's page again.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The tile is taken from Family's own fragment, since the activity holds one such tile per
        // pager page.
        shown.getView().findViewById(R.id.topleft).performClick();
        Intent open = nextIntent(main);
        // The list is opened with the user's id under "user_id".
        assertEquals((long) family.getId(), open.getLongExtra("user_id", 0));
        Activity list = start(LocalTaskListActivity.class, open);
        shadowOf(list).clickMenuItem(android.R.id.home);
        // Up starts MainActivity again. next builds it from that intent, and it should select
        // Family's page.
        ViewPager back = (ViewPager) next(list).findViewById(R.id.tasklist_pager);
        assertEquals("Family", back.getAdapter().getPageTitle(back.getCurrentItem()));
    }

    private static void addUser(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.menu_adduser);
        // The dialog's custom view holds the name field as its first child.
        AlertDialog add = dialog(main);
        ((EditText) ((ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static AlertDialog dialog(MainActivity main) {
        // The settle lets the DialogFragment tagged "dialog" be added before it is looked up.
        settle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
