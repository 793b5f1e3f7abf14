/*
 * Checks that a sync copies the server's users, workgroups, invitations and tasks into the local
 * DaoSession and later brings them up to date. Each test first builds data on the server through
 * rpc and add, then starts MainActivity, logs Mia in and waits for the first sync. It then changes
 * the server and syncs again, from the menu or through SyncAllRequest. users() must run first,
 * because group() and task() take the tokens it stores.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.MemberOfDao;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import roboguice.RoboGuice;

public class SyncTest extends AppTestBase {

    /**
     * Session tokens from registerRemote, set by users(); group() also compares against mia to
     * choose the invitee's address.
     */
    private String mia, bob;
    private long miaId, bobId;

    private void users() {
        Map<String, String> m = registerRemote("mia@example.org", "Mia", "secret1");
        Map<String, String> b = registerRemote("bob@example.org", "Bob", "secret2");
        mia = m.get("token");
        bob = b.get("token");
        miaId = Long.parseLong(m.get("userid"));
        bobId = Long.parseLong(b.get("userid"));
        // Both accounts start a trial; the first test expects Mia's subscription state to read
        // TRIAL after the sync.
        rpc("User_startTrial", "token", mia);
        rpc("User_startTrial", "token", bob);
    }


    /**
     * Creates a workgroup led by leader and invites member by email. With accept false the
     * invitation stays open, which gives the first test its invited workgroup.
     */
    private long group(String leader, String name, String type, String member, boolean accept) {
        long id = add("Workgroup_createWorkgroup", "token", leader, "name", name, "type", type);
        rpc("Workgroup_inviteMemberByMail", "token", leader, "workgroupId", id,
                "email", member.equals(mia) ? "mia@example.org" : "bob@example.org");
        if (accept) {
            rpc("Workgroup_acceptInvitation", "token", member, "workgroupId", id);
        }
        return id;
    }

    private long task(String token, long group, String summary) {
        return add("Task_addTask", "token", token, "workgroup", group, "category", 2, "summary", summary);
    }

    /**
     * Clears the recorded toasts after the wait, so the next call needs a toast shown after this
     * point.
     */
    private static void synced() {
        waitForToast(string(R.string.message_sync_succeeded));
        ShadowToast.reset();
    }

    @Test
    public void syncFromTheMenuStoresTheServersSubscriptionUsersWorkgroupsAndTasks() {
        users();
        long team = group(mia, "Team", "team", bob, true);
        long boss = group(bob, "Boss", "boss", mia, false);
        long trip = task(bob, team, "Plan trip");

        MainActivity main = start(MainActivity.class, new Intent());
        login(main, "mia@example.org", "secret1");
        synced();

        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        assertEquals(SubscriptionManager.SubscriptionState.TRIAL,
                RoboGuice.getInjector(main).getInstance(SubscriptionManager.class).getState());
        assertEquals("Bob", dao.getRemoteUserDao().load(bobId).getName());
        Workgroup w = dao.getWorkgroupDao().load(team);
        assertEquals(miaId, (long) w.getLeaderId());
        // Two rows: the leader Mia and Bob, who accepted in group().
        assertEquals(2, w.getMemberOfList().size());
        // The workgroup is still only invited because group() ran with accept false for Mia.
        assertTrue(dao.getWorkgroupDao().load(boss).getInvited());
        assertEquals(boss, dao.getInvitedToDao().loadAll().get(0).getWorkgroupId());
        RemoteTask t = dao.getRemoteTaskDao().loadAll().get(0);
        assertEquals("Plan trip", t.getSummary());
        assertEquals(bobId, t.getUserId());
        assertEquals(3, main.getSupportActionBar().getNavigationItemCount());

        // The server changes while the activity runs; the local rows follow only after the menu
        // sync below.
        rpc("Workgroup_acceptInvitation", "token", mia, "workgroupId", boss);
        task(bob, team, "Pack bags");
        rpc("Task_deleteTask", "token", bob, "id", trip);
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        synced();
        assertFalse(dao.getWorkgroupDao().load(boss).getInvited());
        assertEquals(0, dao.getInvitedToDao().count());
        assertEquals("Pack bags", dao.getRemoteTaskDao().loadAll().get(0).getSummary());
        // A count of one shows that the deleted "Plan trip" row was removed and not kept beside
        // the new task.
        assertEquals(1, dao.getRemoteTaskDao().count());
    }

    @Test
    public void incrementalSyncFetchesOnlyChangesAndDropsDeletedAndOrphanedRows() throws Exception {
        users();
        long team = group(mia, "Team", "team", bob, true);
        long club = group(bob, "Club", "team", mia, true);
        long gone = group(bob, "Gone", "team", mia, true);
        long trip = task(bob, team, "Plan trip");
        long bags = task(bob, team, "Pack bags");
        long old = task(bob, gone, "Old task");
        // Keeps the setup rows more than a second older than the changes made after the first
        // sync, which the incremental sync has to tell apart.
        Thread.sleep(1100);

        MainActivity main = start(MainActivity.class, new Intent());
        login(main, "mia@example.org", "secret1");
        synced();
        DaoSession dao = RoboGuice.getInjector(main).getInstance(DaoSession.class);
        // Edits locally a task the server leaves alone; the incremental sync must not overwrite
        // it, as asserted below.
        RemoteTask local = dao.getRemoteTaskDao().load(bags);
        local.setSummary("stale");
        local.update();

        // Four server changes: a deleted task, a new task, a deleted workgroup that holds "Old
        // task", and Mia removed from Club.
        rpc("Task_deleteTask", "token", bob, "id", trip);
        long maps = task(bob, team, "Buy maps");
        rpc("Workgroup_deleteWorkgroup", "token", bob, "workgroupId", gone);
        rpc("Workgroup_uninviteMember", "token", bob, "workgroupId", club, "userId", miaId);
        // Runs the request directly rather than from the menu; the checks below show it applies
        // only what changed.
        new SyncAllRequest(main).execute();
        synced();

        assertNull(dao.getRemoteTaskDao().load(trip));
        // "Old task" was never deleted itself; it goes because its workgroup Gone was deleted.
        assertNull(dao.getRemoteTaskDao().load(old));
        assertEquals("Buy maps", dao.getRemoteTaskDao().load(maps).getSummary());
        assertEquals("stale", dao.getRemoteTaskDao().load(bags).getSummary());
        for (long id : new long[] { gone, club }) {
            assertNull(dao.getWorkgroupDao().load(id));
            assertEquals(0, dao.getMemberOfDao().queryBuilder().where(MemberOfDao.Properties.WorkgroupId.eq(id)).count());
        }
        // Team is the only server workgroup left, so the other row is one the sync keeps.
        assertEquals(2, dao.getWorkgroupDao().count());

        // Unlike the request above, the menu sync replaces the locally edited summary with the
        // server's. The session is cleared before loading, so the check does not read the edited
        // object still held in memory.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        synced();
        dao.clear();
        assertEquals("Pack bags", dao.getRemoteTaskDao().load(bags).getSummary());
    }
}
