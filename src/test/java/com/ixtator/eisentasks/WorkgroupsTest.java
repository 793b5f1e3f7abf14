/*
 * Drives the workgroup screens as Me, with Bob as the second account, against the server reached
 * through rpc. Each test creates accounts and workgroups on the server and logs in through
 * loggedIn(). It then clicks through MainActivity, the manage list and EditWorkgroupActivity,
 * checking toasts, list labels, the local DaoSession and the server's answers. The helpers at the
 * end find a list row by its text: the row is the parent of the view holding that text, and its
 * text2 view holds the membership label.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.activities.EditWorkgroupActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class WorkgroupsTest extends AppTestBase {

    private static final String ME = "me@example.com", BOB = "bob@example.com", PW = "secret1";

    @Test
    public void managingWorkgroupsCreatesEditsInvitesRemovesDeletesAndLeaves() {
        String me = registerRemote(ME, "Me", PW).get("token");
        rpc("User_startTrial", "token", me);
        String bob = registerRemote(BOB, "Bob", PW).get("token");
        rpc("User_startTrial", "token", bob);
        // Bob's team is accepted below and Bob's club stays an open invitation, so the manage list
        // labels them differently.
        long team = bobsGroupWithMe(bob, "Bob's team");
        rpc("Workgroup_acceptInvitation", "token", me, "workgroupId", team);
        bobsGroupWithMe(bob, "Bob's club");
        MainActivity main = loggedIn();

        shadowOf(main).clickMenuItem(R.id.menu_manageworkgroups);
        Activity manage = next(main);
        waitUntil("the workgroup list", () -> shows(manage, "Bob's club"));
        // The local workgroup is listed beside the server ones, with its own label.
        assertEquals(string(R.string.membership_local), label(manage, string(R.string.local_workgroup)));
        assertEquals(string(R.string.membership_member), label(manage, "Bob's team"));
        assertEquals(string(R.string.membership_invited), label(manage, "Bob's club"));

        shadowOf(manage).clickMenuItem(R.id.menu_addWorkgroup);
        Activity edit = next(manage);
        type(edit, R.id.workgroup_title, "Crew");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Saving a new workgroup opens a further activity, and the invite steps below run in that
        // one.
        edit = next(edit);
        type(edit, R.id.textview_add_member, BOB);
        click(edit, string(R.string.invite));
        waitForToast(String.format(string(R.string.message_add_email_succeeded), BOB));
        ViewGroup members = (ViewGroup) edit.findViewById(R.id.list_members);
        waitUntil("the invited member", () -> members.getChildCount() == 1);
        // The row shows Bob's name, not the address that was typed.
        assertEquals(String.format(string(R.string.user_invited), "Bob"), label(members.getChildAt(0), android.R.id.text1));
        members.getChildAt(0).performClick();
        // Clicking the member row asks for confirmation; the positive button uninvites him.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("User uninvited successfully");
        waitUntil("the member list to empty", () -> members.getChildCount() == 0);
        for (Object row : (List<?>) rpc("Workgroup_getInvitedTo", "token", me)) {
            assertNotEquals("3", ((Map<?, ?>) row).get("workgroup"));
        }

        type(edit, R.id.workgroup_title, "Crew 2");
        // Picks the team type, which is read back as "team" after the save.
        click(edit, string(R.string.workgroup_team));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil("the edit to close", edit::isFinishing);
        // The test relies on Crew getting id 3, after the two workgroups Bob created on the
        // server.
        Workgroup crew = dao(main).getWorkgroupDao().load(3L);
        assertEquals("Crew 2", crew.getName());
        assertEquals("team", crew.getType());
        waitUntil("the renamed workgroup", () -> shows(manage, "Crew 2"));
        // Me created Crew, so the list now labels Me as its leader.
        assertEquals(string(R.string.membership_leader), label(manage, "Crew 2"));

        // For a workgroup Me leads, the row click opens the edit activity directly.
        clickRow(manage, "Crew 2");
        edit = next(manage);
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.message_delete_workgroup_succeeded));
        assertNull(dao(main).getWorkgroupDao().load(3L));

        clickRow(manage, "Bob's team");
        // For a workgroup Me only belongs to, the click opens a list dialog instead, and its first
        // item leads to the leave confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The confirmation is a support DialogFragment tagged "dialog", so it is reached through
        // dialog() rather than ShadowAlertDialog.
        waitUntil("the leave dialog", () -> dialog(manage) != null);
        ((AlertDialog) dialog(manage).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.message_workgroup_left_succeeded));
        assertNull(dao(main).getWorkgroupDao().load(team));
        // Leaving also takes effect on the server, not only in the local rows.
        assertFalse(rpc("Workgroup_getWorkgroups", "token", me).toString().contains("Bob's team"));
    }

    @Test
    public void invitingChecksTheEmailShapeDuplicatesAndSelfBeforeAskingTheServer() {
        String me = registerRemote(ME, "Me", PW).get("token");
        registerRemote(BOB, "Bob", PW);
        rpc("User_startTrial", "token", me);
        rpc("Workgroup_createWorkgroup", "token", me, "name", "Crew", "type", "boss");
        rpc("Workgroup_inviteMemberByMail", "token", me, "workgroupId", 1L, "email", BOB);
        MainActivity main = loggedIn();
        Intent intent = new Intent(main, EditWorkgroupActivity.class)
                .putExtra("workgroup", dao(main).getWorkgroupDao().load(1L)).putExtra("currentuser_id", 1L);
        Activity edit = start(EditWorkgroupActivity.class, intent);
        ViewGroup members = (ViewGroup) edit.findViewById(R.id.list_members);
        waitUntil("the member list", () -> members.getChildCount() == 1);
        // Two syncs that finish together each redraw the list, and it still shows Bob once.
        Bus bus = RoboGuice.getInjector(edit).getInstance(Bus.class);
        bus.post(new OnSyncAllCompletedEvent());
        bus.post(new OnSyncAllCompletedEvent());
        settle();
        assertEquals(1, members.getChildCount());

        // An empty address, one with no @, and one with no dot after the @ all fail the shape
        // check.
        assertEquals(string(R.string.message_enter_valid_email), invite(edit, ""));
        assertEquals(string(R.string.message_enter_valid_email), invite(edit, "bob.example.com"));
        assertEquals(string(R.string.message_enter_valid_email), invite(edit, "bob@example"));
        assertEquals(string(R.string.message_email_duplicate), invite(edit, "BOB@example.com"));
        assertEquals(string(R.string.message_self_added), invite(edit, "Me@Example.com"));
        settle();
        // The server still returns a single entry for Me, so none of the rejected addresses
        // reached it.
        assertEquals(1, ((List<?>) rpc("Workgroup_getInvitedTo", "token", me)).size());
    }

    @Test
    public void anInvitationIsAcceptedOrRejectedOnTheWorkgroupsPage() {
        String me = registerRemote(ME, "Me", PW).get("token");
        String bob = registerRemote(BOB, "Bob", PW).get("token");
        rpc("User_startTrial", "token", bob);
        long team = bobsGroupWithMe(bob, "Bob's team");
        long club = bobsGroupWithMe(bob, "Bob's club");
        MainActivity main = loggedIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);

        select(main, "Bob's team");
        click(main, string(R.string.yes));
        waitForToast(string(R.string.message_sync_succeeded));
        // Accepting triggers a sync; the row stays and loses its invited flag.
        assertFalse(dao(main).getWorkgroupDao().load(team).getInvited());
        // The single invitation page is replaced by two pages.
        assertEquals(2, pager.getAdapter().getCount());

        select(main, "Bob's club");
        // Clears the accept's sync toast, which would otherwise satisfy the wait below at once.
        ShadowToast.reset();
        click(main, string(R.string.no));
        waitForToast(string(R.string.message_sync_succeeded));
        // Rejecting removes both the local row and the server invitation.
        assertNull(dao(main).getWorkgroupDao().load(club));
        assertEquals(0, ((List<?>) rpc("Workgroup_getInvitedTo", "token", me)).size());
    }

    /**
     * Selects the navigation item at the workgroup's index in loadAll(), so it assumes the action
     * bar lists workgroups in that order. With duplicate names the last match wins. A name that is
     * not found selects nothing and leaves the wait below unmet.
     */
    private static void select(MainActivity main, String name) {
        List<Workgroup> all = dao(main).getWorkgroupDao().loadAll();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getName().equals(name)) {
                main.getSupportActionBar().setSelectedNavigationItem(i);
            }
        }
        ViewPager pager = (ViewPager) main.findViewById(R.id.tasklist_pager);
        // An open invitation shows as one page titled with the invitation string.
        waitUntil("the invitation page", () -> pager.getAdapter().getCount() == 1
                && string(R.string.invitation).equals(pager.getAdapter().getPageTitle(0)));
    }

    /**
     * Resets toasts first, so the text returned comes from this click and not from an earlier one.
     */
    private static String invite(Activity edit, String email) {
        ShadowToast.reset();
        type(edit, R.id.textview_add_member, email);
        click(edit, string(R.string.invite));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Invites Me without accepting; callers accept through rpc where they need Me as a member.
     */
    private static long bobsGroupWithMe(String bob, String name) {
        long id = add("Workgroup_createWorkgroup", "token", bob, "name", name, "type", "boss");
        rpc("Workgroup_inviteMemberByMail", "token", bob, "workgroupId", id, "email", ME);
        return id;
    }

    /**
     * Clears the login sync toast, so the caller's next wait needs a new one.
     */
    private static MainActivity loggedIn() {
        MainActivity main = start(MainActivity.class, new Intent());
        login(main, ME, PW);
        waitForToast(string(R.string.message_sync_succeeded));
        ShadowToast.reset();
        return main;
    }

    private static DaoSession dao(Activity a) {
        return RoboGuice.getInjector(a).getInstance(DaoSession.class);
    }

    /**
     * Returns null until a fragment tagged "dialog" is added; the cast needs the activity to be a
     * FragmentActivity.
     */
    private static android.support.v4.app.DialogFragment dialog(Activity a) {
        return (android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) a)
                .getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * viewWithText fails with an AssertionError when nothing matches; turning that into false lets
     * waitUntil keep polling.
     */
    private static boolean shows(Activity a, String text) {
        try {
            return viewWithText(a, text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * For example, "Bob's team" in the manage list gives the membership label shown under that
     * name.
     */
    private static String label(Activity a, String name) {
        return label((View) viewWithText(a, name).getParent(), android.R.id.text2);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks through the ListView with the row's position and id so its item listener runs, then
     * settles so the activity or dialog it opens is present.
     */
    private static void clickRow(Activity a, String name) {
        View row = (View) viewWithText(a, name).getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }
}
