/*
 * Checks which member pages MainActivity shows for each workgroup in the navigation spinner, using
 * workgroups built on the server for Mia. group creates a workgroup and optionally accepts each
 * invitation, select switches the spinner and waits for the member pager, and page swipes to a
 * page and flattens its visible text with texts for contains checks. The spinner holds the local
 * entry first, then the workgroups in id order, so Team, Boss and Club are entries 1, 2 and 3.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtator.eisentasks.ui.MemberListPagerAdapter;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class RemoteWorkgroupTest extends AppTestBase {


    /**
     * members holds pairs of invitee email and token, so its length must be even. A null token
     * leaves that invitation pending.
     */
    private static long group(String leader, String name, String type, String... members) {
        long id = add("Workgroup_createWorkgroup", "token", leader, "name", name, "type", type);
        for (int i = 0; i < members.length; i += 2) {
            rpc("Workgroup_inviteMemberByMail", "token", leader, "workgroupId", id, "email", members[i]);
            if (members[i + 1] != null) {
                rpc("Workgroup_acceptInvitation", "token", members[i + 1], "workgroupId", id);
            }
        }
        return id;
    }

    /** Picks the spinner entry (local first, then the workgroups by id) and waits for its pages. */
    private static PagerAdapter select(MainActivity main, int position, String firstTitle) {
        main.getSupportActionBar().setSelectedNavigationItem(position);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);
        // The wait ends only once the member pager adapter is in place and its first page carries
        // the expected title, so an adapter left from the previous entry does not count.
        waitUntil("the pages of workgroup " + position, () -> pager.getAdapter() instanceof MemberListPagerAdapter
                && firstTitle.equals(pager.getAdapter().getPageTitle(0)));
        return pager.getAdapter();
    }

    /** Shows the page as the user swipes to it and returns all the text on it. */
    private static String page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);
        pager.setCurrentItem(position);
        settle();
        // After setCurrentItem and settle, instantiateItem returns the fragment already attached
        // for that position, and its view is read.
        return texts(((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView());
    }

    private static String texts(View v) {
        // Each TextView adds its text followed by "|", in depth-first order; for example, a view
        // with the text "1" that follows another text view produces "|1|" in the result.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    @Test
    public void workgroupPagesShowTheUserFirstDenyOthersInABossWorkgroupAndOfferTheInvitation() {
        String mia = registerRemote("mia@example.org", "Mia", "secret1").get("token");
        String bob = registerRemote("bob@example.org", "Bob", "secret2").get("token");
        String cat = registerRemote("cat@example.org", "Cat", "secret3").get("token");
        rpc("User_startTrial", "token", bob);
        long team = group(bob, "Team", "team", "mia@example.org", mia);
        group(bob, "Boss", "boss", "mia@example.org", mia, "cat@example.org", cat);
        group(bob, "Club", "team", "mia@example.org", null);
        add("Task_addTask", "token", bob, "workgroup", team, "category", 2, "summary", "Plan trip");

        MainActivity main = start(MainActivity.class, new Intent());
        login(main, "mia@example.org", "secret1");
        waitForToast(string(R.string.message_sync_succeeded));

        PagerAdapter pages = select(main, 1, "Mia");
        assertEquals("Bob", pages.getPageTitle(1));
        // Bob's page in Team shows a count of 1, his single "Plan trip" task.
        assertTrue(page(main, 1).contains("|1|"));

        // In the boss workgroup Mia gets her own quadrants, while the pages of Bob and Cat show
        // only the permission-denied text.
        pages = select(main, 2, "Mia");
        assertEquals(3, pages.getCount());
        assertTrue(page(main, 0).contains(string(R.string.category_do_now)));
        for (int i = 1; i < 3; i++) {
            assertEquals(i == 1 ? "Bob" : "Cat", pages.getPageTitle(i));
            assertTrue(page(main, i).contains(string(R.string.permission_denied)));
        }

        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        waitForToast(string(R.string.message_sync_succeeded));
        assertEquals("Mia", pages.getPageTitle(0));

        // Club has only a pending invitation, so a single page offers it.
        pages = select(main, 3, string(R.string.invitation));
        assertEquals(1, pages.getCount());
        assertTrue(page(main, 0).contains(string(R.string.invited_to_workgroup)));

        // Back to the local workgroup before the remote pages are ready: the local pages stay.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        // The main looper runs one task at a time, up to 1000, until the loading view appears,
        // meaning remote pages are still being prepared. Switching to the local entry at that
        // point must leave the "Personal" pages in place once the pending work finishes.
        for (int i = 0; i < 1000 && main.findViewById(R.id.loading).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        main.getSupportActionBar().setSelectedNavigationItem(0);
        settle();
        assertEquals("Personal", ((ViewPager) main.findViewById(R.id.tasklist_pager)).getAdapter().getPageTitle(0));
    }
}
