/*
 * Checks a first start of MainActivity. It must create the local workgroup with its localized name
 * and a first local user named "Personal", show the workgroup's name, title pager page 0
 * "Personal", and show 0 on the top-left counter.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;

import roboguice.RoboGuice;

public class MainActivityTest extends AppTestBase {

    @Test
    public void openingTheAppCreatesTheLocalWorkgroupAndUserAndShowsTheirCategories() {
        MainActivity main = start(MainActivity.class, new Intent());

        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        // The local workgroup is stored under the fixed id MainActivity.LOCAL_WORKGROUP.
        Workgroup local = dao.getWorkgroupDao().load(MainActivity.LOCAL_WORKGROUP);
        assertEquals(string(R.string.local_workgroup), local.getName());
        assertEquals("Personal", dao.getLocalUserDao().loadAll().get(0).getName());

        // Fails unless a visible view shows the workgroup's name.
        viewWithText(main, string(R.string.local_workgroup));
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);
        assertEquals("Personal", pager.getAdapter().getPageTitle(0));
        TextView counter = (TextView) main.findViewById(R.id.topleft).findViewWithTag("counter");
        assertEquals("0", counter.getText().toString());
    }
}
