/*
 * Shared base for the app's Robolectric tests. Before each test it resets the static state of the
 * DAO factory and the two pager adapters, then starts and resets the stub API server. It also
 * offers helpers that drive the UI as a user would. Most helpers pump the main looper, because
 * background requests post their results back to it. waitUntil polls a condition for up to 20
 * seconds, settle idles for about a second, and start, next and nextIntent open activities the way
 * the system would. The other helpers find views by visible text, click, type, log in through the
 * account flow, and call the server directly as a second device.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtator.eisentasks.apistub.ApiServer;
import com.ixtator.eisentasks.core.DaoFactory;
import com.ixtator.eisentasks.ui.LocalMemberListPagerAdapter;
import com.ixtator.eisentasks.ui.MemberListPagerAdapter;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every test runs the app under Robolectric against the API replacement from stubs/, with
 * {@link HostAccountManager} playing the device's account service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public abstract class AppTestBase {

    /**
     * Set anew in startServer before every test, so each test gets its own reference.
     */
    protected ApiServer server;

    /** Each test starts like a new app process: the database and caches kept in statics go. */
    @Before
    public void freshProcess() throws Exception {
        // Only non-final statics are touched, since final ones cannot be reassigned through
        // Field.set. Robolectric runs all tests in one JVM, so these statics would otherwise carry
        // over between tests.
        for (Class<?> type : new Class<?>[] {DaoFactory.class, MemberListPagerAdapter.class, LocalMemberListPagerAdapter.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // A Map is emptied in place, so anything still holding that same map object
                    // sees it empty. Every other such static is set to null.
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    @Before
    public void startServer() {
        // reset runs on every test, so each test starts from the server's reset state whatever an
        // earlier test stored.
        server = ApiServer.start();
        server.reset();
        // Every HttpsURLConnection made after this uses the stub server's socket factory,
        // including the app's own requests and those sent by rpc.
        HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.trustingSocketFactory());
    }

    /** Runs the main looper, letting background requests post back, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 20000 ms from the first check. A condition that never holds fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round runs the tasks already posted to the main looper. The 5 ms sleep then
            // gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds, so work posted at the same moment also runs
        // before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets what is running now finish, for a quiet second at most. */
    protected static void settle() {
        // Forty rounds of idle plus a 25 ms sleep, about 1000 ms in all. It never stops early,
        // even when nothing is pending.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible. settle then lets
        // work begun on resume post its results.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The next activity the given one started, opened the way the system would. */
    protected static Activity next(Activity from) {
        // The component's class name picks the activity class to build, and the same intent
        // becomes its launch intent.
        Intent intent = nextIntent(from);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent nextIntent(final Activity from) {
        // getNextStartedActivity consumes the intent it returns, so the intent is kept here. A
        // one-element array is used because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitUntil("an activity started from " + from.getClass().getSimpleName(), () -> {
            found[0] = shadowOf(from).getNextStartedActivity();
            return found[0] != null;
        });
        return found[0];
    }

    protected static View viewWithText(Activity activity, String text) {
        // Depth-first search of the whole window from the decor view. The first match in child
        // order wins.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no view shows " + text);
        }
        return view;
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE is skipped together with all its children. Text in a hidden
        // or gone subtree therefore never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals needs the whole text to match, so a view showing "Buy oat milk" is not
        // found by "Buy milk". Buttons and EditTexts match too, because they are TextViews.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, String text) {
        viewWithText(activity, text).performClick();
        // Idling runs whatever the click handler posted before the test carries on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text is set directly, with no key events.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void waitForToast(final String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Logs in from the main screen: its login entry asks the account service for a token, which
     * opens the login screen, where the user types email and password.
     */
    protected static void login(MainActivity main, String email, String password) {
        // The activity that main starts next is taken to be the login screen.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        Activity login = next(main);
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_pass, password);
        click(login, string(R.string.login));
        // Returns as soon as the login screen is finishing. Whatever the app does after login is
        // left to the caller to wait for.
        waitUntil("login to finish", login::isFinishing);
    }

    /**
     * Calls the server as another user's device would; params are name/value pairs. Fails on an
     * error answer.
     */
    protected static Object rpc(String method, Object... params) {
        // Even indexes hold names and odd indexes hold values. For example, ("email", "a",
        // "password", "p") gives {email=a, password=p}. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        try {
            // A new session is opened for every call, and each request uses id 1.
            JSONRPC2Response response = new JSONRPC2Session(new URL("https://api.tasks-server.example/api.json"))
                    .send(new JSONRPC2Request(method, map, 1));
            if (!response.indicatesSuccess()) {
                throw new AssertionError(method + " answered " + response.getError().getCode());
            }
            return response.getResult();
        } catch (Exception e) {
            // AssertionError is an Error, not an Exception, so an error answer from the check
            // above passes through unwrapped. Network and parse failures are wrapped with the
            // method name.
            throw new AssertionError(method, e);
        }
    }

    /** Creates something on the server as another device would and returns its new id. */
    @SuppressWarnings("unchecked")
    protected static long add(String method, Object... params) {
        // The answer must be a map whose "id" entry is a decimal string. A missing id makes
        // parseLong fail.
        return Long.parseLong(((Map<String, String>) rpc(method, params)).get("id"));
    }

    /** Registers a user on the server and returns their token; the user id is under "userid". */
    @SuppressWarnings("unchecked")
    protected static Map<String, String> registerRemote(String email, String name, String password) {
        // The user is registered and then authenticated with deviceId "other", so the token
        // belongs to a device other than the app under test.
        rpc("User_register", "email", email, "password", password, "name", name);
        return (Map<String, String>) rpc("authenticate", "deviceId", "other", "email", email, "password", password);
    }
}
