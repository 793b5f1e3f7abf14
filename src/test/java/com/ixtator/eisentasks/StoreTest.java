/*
 * Checks the subscription rules: the trial, the purchase and receipt paths, the paywall on
 * creating workgroups, the ad in the task editor, and how SubscriptionManager stores and announces
 * state. Most tests begin with loggedIn, which registers Alice on the test server and waits for
 * the first sync. They then read the state from the injector's SubscriptionManager with state.
 * subscriptionStateIsStoredAndAnnouncedOnlyOnChange compares the events posted on the Otto Bus
 * with the broadcasts Robolectric recorded for the subscription-changed action.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.inject.Injector;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.billing.BaseBillingActivity;
import com.ixtator.eisentasks.billing.StoreActivity;
import com.ixtator.eisentasks.billing.SubscriptionChangedReceiver;
import com.ixtator.eisentasks.billing.SubscriptionManager;
import com.ixtator.eisentasks.billing.SubscriptionManager.SubscriptionState;
import com.ixtator.eisentasks.billing.utils.IabHelper;
import com.ixtator.eisentasks.billing.utils.Purchase;
import com.ixtator.eisentasks.events.OnSubscriptionStateChangedEvent;
import com.ixtator.eisentasks.ui.activities.EditLocalTaskActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class StoreTest extends AppTestBase {

    @Test
    public void aFreeUserStartsTheTrialOnlyOnce() {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.menu_store);
        StoreActivity store = (StoreActivity) next(main);
        View tryPro = store.findViewById(R.id.button_try_pro);
        assertEquals(View.VISIBLE, tryPro.getVisibility());
        // Starting the trial finishes the store and sets the state to TRIAL. A second store cannot
        // start it again, and its button stays enabled after the refusal.
        tryPro.performClick();
        waitForToast(string(R.string.message_trial_started));
        assertTrue(store.isFinishing());
        assertEquals(SubscriptionState.TRIAL, state(main));

        store = start(StoreActivity.class, new Intent());
        store.findViewById(R.id.button_try_pro).performClick();
        waitForToast(string(R.string.message_trial_already_used));
        assertTrue(store.findViewById(R.id.button_try_pro).isEnabled());
    }

    @Test
    public void anUnpaidPurchaseAndARefusedReceiptLeaveTheUserFree() throws Exception {
        MainActivity main = loggedIn();
        StoreActivity store = start(StoreActivity.class, new Intent());
        View buy = store.findViewById(R.id.button_buy_pro);
        View verify = store.findViewById(R.id.button_verify_pro);
        // In this environment the purchase fails with the error toast, and both the buy and try
        // buttons stay usable.
        buy.performClick();
        waitForToast("Error during purchase... please try again");
        assertTrue(buy.isEnabled() && store.findViewById(R.id.button_try_pro).isEnabled());

        // The billing helper is private in BaseBillingActivity and is reached through reflection.
        // Adding a purchase to it lets the verify button send that receipt, which the server
        // refuses, so the user stays FREE.
        Field helper = BaseBillingActivity.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        ((IabHelper) helper.get(store)).addPurchase(new Purchase("pro1", "{}", "sig"));
        verify.performClick();
        waitForToast(string(R.string.message_error_verify_payment));
        assertEquals(View.GONE, buy.getVisibility());
        assertTrue(verify.getVisibility() == View.VISIBLE && verify.isEnabled());
        assertEquals(SubscriptionState.FREE, state(main));
    }

    @Test
    public void creatingAWorkgroupWhileFreeOpensTheStore() {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.menu_manageworkgroups);
        Activity manage = next(main);
        shadowOf(manage).clickMenuItem(R.id.menu_addWorkgroup);
        Activity edit = next(manage);
        type(edit, R.id.workgroup_title, "Team");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitForToast(string(R.string.message_subscription_insufficient));
        // A free user saving a new workgroup gets the insufficient-subscription toast, and the
        // editor starts the store.
        assertEquals(StoreActivity.class.getName(), nextIntent(edit).getComponent().getClassName());
    }

    @Test
    public void theTaskEditorShowsTheAdToFreeUsersOnly() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.topleft).performClick();
        Activity list = next(main);
        shadowOf(list).clickMenuItem(R.id.menu_addTask);
        Intent editor = nextIntent(list);
        // The same editor intent is started twice: for a free user the web view loads the ad URL,
        // and after TRIAL it loads nothing and is hidden.
        WebView ad = (WebView) start(EditLocalTaskActivity.class, editor).findViewById(R.id.ads_view);
        assertEquals("http://tracking.kissmyads.com/aff_ad?campaign_id=470&aff_id=3200&format=iframe",
                shadowOf(ad).getLastLoadedUrl());

        RoboGuice.getInjector(main).getInstance(SubscriptionManager.class).updateState(SubscriptionState.TRIAL);
        ad = (WebView) start(EditLocalTaskActivity.class, editor).findViewById(R.id.ads_view);
        assertNull(shadowOf(ad).getLastLoadedUrl());
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void subscriptionStateIsStoredAndAnnouncedOnlyOnChange() {
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        SubscriptionManager sub = injector.getInstance(SubscriptionManager.class);
        final List<Object> events = new ArrayList<Object>();
        injector.getInstance(Bus.class).register(new Object() {
            @Subscribe
            public void on(OnSubscriptionStateChangedEvent e) {
                events.add(e);
            }
        });
        assertEquals(SubscriptionState.FREE, sub.getState());
        // A repeated TRIAL and a null state change nothing, so there is one event and one
        // broadcast. updateState(PRO, false) sends a second broadcast but posts no event.
        sub.updateState(SubscriptionState.TRIAL);
        sub.updateState(SubscriptionState.TRIAL);
        sub.updateState(null);
        assertEquals("TRIAL 1 1", sub.getState() + " " + events.size() + " " + broadcasts());
        sub.updateState(SubscriptionState.PRO, false);
        assertEquals("PRO 1 2", sub.getState() + " " + events.size() + " " + broadcasts());
        // Without an account the user is FREE.
        assertNull(injector.getInstance(ApiKeyProvider.class).getUserId());
        assertEquals(SubscriptionState.FREE, sub.getState());
        assertEquals(2, events.size());
    }

    private MainActivity loggedIn() {
        registerRemote("alice@example.com", "Alice Smith", "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        login(main, "alice@example.com", "secret1");
        waitForToast(string(R.string.message_sync_succeeded));
        return main;
    }

    private static SubscriptionState state(Activity activity) {
        return RoboGuice.getInjector(activity).getInstance(SubscriptionManager.class).getState();
    }

    private static long broadcasts() {
        // Counts every broadcast with the subscription-changed action that the application
        // recorded during this test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> SubscriptionChangedReceiver.SUBSCRIPTION_CHANGED_ACTION.equals(i.getAction())).count();
    }
}
