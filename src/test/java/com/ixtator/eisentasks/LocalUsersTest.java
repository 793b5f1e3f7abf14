package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;

import roboguice.RoboGuice;

public class LocalUsersTest extends AppTestBase {

    @Test
    public void addingAUserOpensTheirPageAndDeletingItRemovesTheUserWithTheirTasks() {
        MainActivity main = start(MainActivity.class, new Intent());
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);

        shadowOf(main).clickMenuItem(R.id.menu_adduser);
        AlertDialog add = dialog(main);
        ((EditText) ((ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0)).setText("Work");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Work", pager.getAdapter().getPageTitle(1));

        LocalUser work = dao.getLocalUserDao().loadAll().get(1);
        LocalUser personal = dao.getLocalUserDao().loadAll().get(0);
        dao.getLocalTaskDao().insert(new LocalTask(null, 1, false, 0, "report", null, work.getId()));
        dao.getLocalTaskDao().insert(new LocalTask(null, 2, true, 1, "gym", null, work.getId()));
        dao.getLocalTaskDao().insert(new LocalTask(null, 3, false, 0, "milk", null, personal.getId()));

        shadowOf(main).clickMenuItem(R.id.menu_deluser);
        dialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(dao.getLocalUserDao().load(work.getId()));
        assertEquals(1, dao.getLocalTaskDao().loadAll().size());
        assertEquals("milk", dao.getLocalTaskDao().loadAll().get(0).getSummary());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Personal", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    private static AlertDialog dialog(MainActivity main) {
        settle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
