/*
 * Calls ApiService against the stub server and checks both its errors and its parsed results.
 * signedIn stores an account with a given token and userid 1 and returns the injected ApiService,
 * so every call runs as that user. failure turns a call into the simple name of the exception it
 * throws, or "none" if it throws nothing. The test order follows server-side rules: a trial is
 * needed before a workgroup can be created, and a user must accept an invitation to become a
 * member.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.apistub.ApiServer;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import roboguice.RoboGuice;

public class ApiServiceTest extends AppTestBase {

    private static final String ME = "me@example.com", BOB = "bob@example.com", PW = "secret1";

    @Test
    public void serverErrorCodesBecomeTheirExceptions() {
        // The first user registered gets id 1, matching the userid that signedIn stores.
        ApiService api = signedIn(registerRemote(ME, "Me", PW).get("token"));
        assertEquals("DuplicateException", failure(() -> { api.register(ME, PW, "Me"); return null; }));
        assertEquals("LoginFailedException", failure(() -> api.authenticate(ME, "wrong")));
        assertEquals("SubscriptionInsufficientException", failure(() -> api.createWorkgroup("Crew", "boss")));
        // The first startTrial succeeds and the second is refused, so this order matters.
        assertEquals("none", failure(api::startTrial));
        assertEquals("ForbiddenException", failure(api::startTrial));
        // 99 is the id of a workgroup that does not exist.
        assertEquals("NotFoundException", failure(() -> { api.acceptInvitation(99); return null; }));
        assertEquals("JSONRPC2SessionException", failure(() -> { api.register(null, PW, "Me"); return null; }));
        // The default factory does not accept the stub server's certificate, so the call fails as
        // a network error. The trusting factory is put back at once so that later calls can
        // connect.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        assertEquals("NetworkFailException", failure(api::getServerTime));
        HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.trustingSocketFactory());
    }

    @Test
    public void aRejectedTokenIsRenewedThroughTheLoginScreenAndTheCallerAskedToRetry() throws Exception {
        registerRemote(ME, "Me", PW);
        // The account holds a token the server rejects.
        signedIn("stale-token");
        MainActivity main = start(MainActivity.class, new Intent());
        ApiService api = RoboGuice.getInjector(main).getInstance(ApiService.class);
        String[] outcome = new String[1];
        // The call blocks until the login screen finishes, so it runs on its own thread while this
        // thread drives the login screen.
        Thread call = new Thread(() -> outcome[0] = failure(api::getTasks));
        call.start();
        Activity login = next(main);
        type(login, R.id.edit_pass, PW);
        click(login, string(R.string.login));
        waitUntil("the call to end", () -> !call.isAlive());
        // The renewed login does not finish the first call. It throws LoginConfirmedException, and
        // a retry then succeeds with the new token.
        assertEquals("LoginConfirmedException", outcome[0]);
        assertEquals("none", failure(api::getTasks));
    }

    @Test
    public void taskResultsAreParsed() throws Exception {
        ApiService api = signedIn(registerRemote(ME, "Me", PW).get("token"));
        String bob = registerRemote(BOB, "Bob", PW).get("token");
        api.startTrial();
        long crew = api.createWorkgroup("Crew", "boss");
        api.inviteMemberByMail(crew, BOB);
        // Bob (user 2) accepts the invitation, which makes him a member who can be given a task.
        rpc("Workgroup_acceptInvitation", "token", bob, "workgroupId", crew);
        long mine = api.addTask(crew, null, 2, "Mine", "Text");
        long gone = api.addTask(crew, null, 1, "Gone", null);
        // The second argument assigns the task to user 2. The parsed result shows it as Bob's
        // task, assigned from user 1.
        long his = api.addTask(crew, 2L, 3, "His", null);
        api.setDone(mine, true);
        assertEquals(3.0, api.orderTask(mine, gone), 0);
        api.deleteTask(gone);
        long now = System.currentTimeMillis();

        List<RemoteTask> tasks = api.getTasks();
        // Only two tasks remain because "Gone" was deleted.
        assertEquals(2, tasks.size());
        RemoteTask first = tasks.get(0), second = tasks.get(1);
        assertEquals(mine, (long) first.getId());
        assertTrue(first.getDone());
        assertEquals(2, first.getCategory());
        assertEquals("Text", first.getDescription());
        assertEquals(3.0, first.getTaskorder(), 0);
        assertNull(first.getAssignedFrom());
        // The timestamps have whole-second precision, so their millisecond part is always 0.
        assertEquals(0, first.getUpdated().getTime() % 1000);
        assertTrue(Math.abs(now - first.getUpdated().getTime()) < 3000);
        assertEquals(his, (long) second.getId());
        assertFalse(second.getDone());
        assertEquals(2L, second.getUserId());
        assertEquals(1L, (long) second.getAssignedFrom());
        assertEquals(crew, second.getWorkgroupId());

        // now / 1000 - 5 asks for changes in the last five seconds, in server seconds. Only "Gone"
        // comes back flagged as deleted.
        for (RemoteTask t : api.getChangedTasks(now / 1000 - 5)) {
            assertEquals(t.getId() == gone, t.getDeleted());
        }
        // getServerTime returns seconds, so it is compared with now / 1000.
        assertTrue(Math.abs(now / 1000 - api.getServerTime()) < 3);
    }

    @Test
    public void workgroupAndUserResultsAreParsed() throws Exception {
        ApiService api = signedIn(registerRemote(ME, "Me", PW).get("token"));
        String bob = registerRemote(BOB, "Bob", PW).get("token");
        // Bob creates "Club" first, as workgroup 1, and invites me, so Club comes before Crew in
        // my lists.
        rpc("User_startTrial", "token", bob);
        rpc("Workgroup_createWorkgroup", "token", bob, "name", "Club", "type", "team");
        rpc("Workgroup_inviteMemberByMail", "token", bob, "workgroupId", 1L, "email", ME);
        assertTrue(api.startTrial());
        assertEquals("trial", api.getSubscription());
        long crew = api.createWorkgroup("Crew", "boss");
        RemoteUser invited = api.inviteMemberByMail(crew, BOB);
        assertEquals(2L, (long) invited.getId());
        assertEquals("Bob", invited.getName());
        // The entry at index 1 is the invitation of user 2, Bob, to Crew.
        assertEquals(2L, api.getInvitedTo().get(1).getUserId());
        assertEquals(crew, api.getMemberOf().get(0).getWorkgroupId());

        List<Workgroup> all = api.getWorkgroups();
        assertTrue(all.get(0).getInvited());
        assertEquals("team", all.get(0).getType());
        assertEquals(2L, (long) all.get(0).getLeaderId());
        assertFalse(all.get(1).getInvited());
        // uninviteMember returns the user it removed.
        assertEquals(2L, (long) api.uninviteMember(crew, 2L).getId());
        api.deleteWorkgroup(crew);
        List<Workgroup> changed = api.getChangedWorkgroups(0);
        // After deleteWorkgroup, Crew is still listed among the changes, flagged as deleted, while
        // Club is not flagged.
        assertFalse(changed.get(0).getDeleted());
        assertTrue(changed.get(1).getDeleted());
    }

    private static ApiService signedIn(String token) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("userid", "1");
        // The token is stored as the account's password. userid "1" matches the first registered
        // user.
        AccountManager.get(app).addAccountExplicitly(new Account(ME, "com.ixtator.eisentasks"), token, data);
        return RoboGuice.getInjector(app).getInstance(ApiService.class);
    }

    private static String failure(Callable<?> call) {
        try {
            call.call();
            return "none";
        } catch (Exception e) {
            // Only the simple class name is kept, so the assertions compare exception types by
            // name.
            return e.getClass().getSimpleName();
        }
    }
}
