/*
 * Robolectric tests of the settings screen, push messages and background sync, run against the
 * local backend that TestSupport starts. Every test starts that backend and stores a signed-in
 * token before it does anything else. Each test then drives the app's activities and services
 * directly. It checks the device side (default preferences, notifications, pending jobs, toasts,
 * logs) and also the backend's record of subscribed devices, which it reads back through
 * devices(). Answers to requests arrive after the triggering call returns, so every check on them
 * goes through TestSupport.waitUntil, which advances the main looper while it polls.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.brimenia.myaccount.activities.SettingsActivity;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.services.MyFirebaseMessagingService;
import com.brimenia.myaccount.services.NetworkConnectionService;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMessagingTest {

    /**
     * Taken from Robolectric per test instance, so it is the application of the test that is
     * running.
     */
    private final Application app = TestSupport.app();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.signIn(TestSupport.ADA_TOKEN);
    }

    @Test
    public void settingsSwitchesSubscribeAndUnsubscribeThisDevice() {
        // Both switches start off, so the first click in the loop turns each one on. commit()
        // writes synchronously, so the values are in place before the activity is built.
        defaults().edit().putBoolean("orders", false).putBoolean("offers", false).commit();
        // setup() takes the activity through create, start, resume and visible. The idle() that
        // follows runs the work posted meanwhile, such as the fragment transaction.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        PreferenceFragmentCompat fragment = settings(controller.get());
        // The device token that the backend must list under this user once a switch is on, and
        // drop again once it is off.
        String device = FirebaseInstanceId.getInstance().getToken();
        assertEquals("Version 2.2.0", fragment.findPreference("about_preference").getTitle().toString());
        assertEquals("Build 51", fragment.findPreference("about_preference").getSummary().toString());
        // Back from another screen, the switches still reach the server.
        controller.pause().resume();
        // Each kind goes through on and then off. The first click must add this device to the
        // backend's list for that kind and store true. The second click must remove it and store
        // false. The waits are needed because the request completes only after performClick
        // returns.
        for (String kind : new String[]{"orders", "offers"}) {
            SwitchPreference pref = fragment.findPreference(kind);
            assertFalse(pref.isChecked());
            pref.performClick();
            TestSupport.waitUntil(() -> devices(kind, TestSupport.ADA_TOKEN).contains(device));
            // Reading with the opposite default makes a missing key fail the check instead of
            // passing it. The same holds for the true default two lines below.
            assertTrue(defaults().getBoolean(kind, false));
            pref.performClick();
            TestSupport.waitUntil(() -> !devices(kind, TestSupport.ADA_TOKEN).contains(device));
            assertFalse(defaults().getBoolean(kind, true));
        }
        fragment.findPreference("licenses_preference").performClick();
        // getNextStartedActivity also takes the intent off the queue, so a later call would not
        // see it again.
        Intent licences = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        OssLicensesMenuActivity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals("Open source licenses", screen.getTitle().toString());
        // The list that the build makes from pom.xml: each library with its licence
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The licence text sits in the first child of the first child of the content view. The
        // whole list is passed as the assert message, so a failure prints what was shown.
        String list = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(list, list.contains("(The Apache License, Version 2.0) Volley (com.android.volley:volley:"));
    }

    @Test
    public void settingsSwitchFlipsBackOnceWithErrorWhenServerFails() {
        // No user has this token, so every account call fails with 401, and each switch click is
        // expected to be undone.
        TestSupport.signIn("tok-unknown-0000");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        String generic = app.getString(R.string.generic_error);
        for (String kind : new String[]{"orders", "offers"}) {
            SwitchPreference pref = settings(controller.get()).findPreference(kind);
            // Cleared per kind so that the log counts below cover only this click.
            ShadowLog.clear();
            pref.performClick();
            // The switch moves at once, before any answer. Later the test expects it back on, with
            // the stored value still true.
            assertFalse(pref.isChecked());
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
            // Given time, no further request goes out and the switch stays back where it was.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                sleep();
            }
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(generic, ShadowToast.getTextOfLatestToast());
            // Exactly one 401 in the Volley log means one request and no retry. Exactly one
            // analytics entry containing _notification_ means the failure was logged once per
            // click.
            assertEquals(1, ShadowLog.getLogsForTag("Volley").stream().filter(log -> log.msg.contains("401")).count());
            assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.contains("_notification_")).count());
            assertTrue(pref.isChecked());
            assertTrue(defaults().getBoolean(kind, false));
            // Toasts are reset so that the next kind's count starts at zero. The logs are cleared
            // at the top of the loop.
            ShadowToast.reset();
        }
        controller.pause();
    }

    @Test
    public void pushMessagePostsOnItsChannelAndOpensItsUrl() {
        // Sign-in creates the notification channels; a push can only come after it.
        AppHelper.subscribeNotifications(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Test");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // create() runs only onCreate. The test then calls the messaging callbacks itself, with
        // messages built by message().
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String url = "http://localhost/orders/1234";

        // A message with an orderno entry is expected on the orders channel. Its url entry becomes
        // the ACTION_VIEW intent behind a tap on the notification.
        service.onMessageReceived(message(new RemoteMessage.Notification("Shipped", "Your order shipped"), "orderno", "1234", "url", url));
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("orders", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel("orders"));
        assertEquals("Shipped", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent gives back the intent held inside the notification's PendingIntent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(url, tap.getDataString());

        service.onMessageReceived(message(new RemoteMessage.Notification("Sale", "Offers this week")));
        // Still one notification after the second post, so the offers message takes the place of
        // the order one instead of adding a second.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("offers", shadowOf(manager).getAllNotifications().get(0).getChannelId());
        assertNotNull(manager.getNotificationChannel("offers"));

        // With the tray emptied, a message that has data but no notification part must post
        // nothing.
        manager.cancelAll();
        service.onMessageReceived(message(null, "orderno", "1234"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void newTokenSubscribesForEachSwitchThatIsOn() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String first = UUID.randomUUID().toString();
        // This test stores no switch values, so both kinds count as on, and the first token is
        // expected under both kinds.
        service.onNewToken(first);
        TestSupport.waitUntil(() -> devices("orders", TestSupport.ADA_TOKEN).contains(first)
                && devices("offers", TestSupport.ADA_TOKEN).contains(first));

        // With offers turned off, the second token is expected only under orders.
        defaults().edit().putBoolean("offers", false).commit();
        String second = UUID.randomUUID().toString();
        service.onNewToken(second);
        TestSupport.waitUntil(() -> devices("orders", TestSupport.ADA_TOKEN).contains(second));
        assertFalse(devices("offers", TestSupport.ADA_TOKEN).contains(second));
    }

    @Test
    public void backgroundSyncUnsubscribesWithOldTokenAndCancelsItsJobs() {
        String device = FirebaseInstanceId.getInstance().getToken();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Subscribing first, and waiting until both kinds list the device, gives the background
        // sync something to remove.
        AppHelper.subscribeNotifications(activity, "Test");
        TestSupport.waitUntil(() -> devices("orders", TestSupport.ADA_TOKEN).contains(device)
                && devices("offers", TestSupport.ADA_TOKEN).contains(device));
        // Signed out: the token is kept as the old one, and the sync jobs wait for a network.
        signOut(TestSupport.ADA_TOKEN);
        // Two pending jobs, so that a drop to zero can be told apart from failed requests, which
        // leave both jobs pending.
        JobScheduler scheduler = scheduleSyncJobs(activity);

        NetworkConnectionService service = Robolectric.buildService(NetworkConnectionService.class).create().get();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Called with null parameters. The test expects exactly one connectivity receiver to be
        // registered afterwards.
        service.onStartJob(null);
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        // The active network is reported as connected Wi-Fi before the broadcast, so the receiver
        // finds a network when it runs.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        // All jobs gone is the sign that the sync finished. The next two checks then confirm on
        // the backend that the old token was dropped from both kinds.
        TestSupport.waitUntil(() -> scheduler.getAllPendingJobs().isEmpty());
        assertFalse(devices("orders", TestSupport.ADA_TOKEN).contains(device));
        assertFalse(devices("offers", TestSupport.ADA_TOKEN).contains(device));
        // Stopping the job must unregister the receiver again, which the count of zero checks.
        service.onStopJob(null);
        assertEquals(0, shadowOf(app).getReceiversForIntent(change).size());
    }

    @Test
    public void backgroundSyncLeavesJobsScheduledWhenRequestsFail() {
        // No user has this old token, so the sync's unsubscribe requests fail with 401.
        signOut("tok-unknown-0000");
        JobScheduler scheduler = scheduleSyncJobs(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        NetworkConnectionService service = Robolectric.buildService(NetworkConnectionService.class).create().get();
        service.onStartJob(null);
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("Volley").stream()
                .filter(log -> log.msg.contains("401")).count() == 2);
        // idle() runs whatever the failures posted to the main looper before the jobs are counted.
        // Both jobs must still be pending so the sync can run again later.
        idle();
        assertEquals(2, scheduler.getAllPendingJobs().size());
        service.onStopJob(null);
    }

    @Test
    public void eventLoggerSendsEventWithTagToAnalytics() {
        ShadowLog.clear();
        EventLogger.logEvent("SettingsTest", "test_event");
        // get(0) throws if nothing was logged under that tag. The message must carry both the
        // event name and the tag as tag=SettingsTest.
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.contains("test_event") && logged.contains("tag=SettingsTest"));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs all main-looper work that is due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits 20 ms of real time. An interrupt is kept as the thread's flag instead of ending the
     * test.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static PreferenceFragmentCompat settings(SettingsActivity activity) {
        // The cast fails if some other fragment occupies the fragment_content container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Stores an empty token, which keeps first launch off as signIn does. It also saves the given
     * token under the old-token key, which the background sync tests expect to be used for
     * unsubscribing.
     */
    private void signOut(String oldToken) {
        TestSupport.signIn("");
        app.getSharedPreferences(app.getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.oldTokenKey), oldToken).commit();
    }

    private JobScheduler scheduleSyncJobs(SettingsActivity activity) {
        AppHelper.scheduleSyncJob(activity, 1001);
        AppHelper.scheduleSyncJob(activity, 1002);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        return scheduler;
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The varargs are read as key, value pairs. For example, message(n, "orderno", "1234") gives
     * the data map {orderno=1234}. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private static RemoteMessage message(RemoteMessage.Notification notification, String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        return new RemoteMessage("sender", map, notification);
    }

    /** The stub server's list of the user's subscribed devices for "orders" or "offers". */
    private String devices(String kind, String token) {
        // The list address is the kind's subscribe address with /subscribe removed. A GET there
        // returns the user's devices as a JSON array, so callers' contains() checks are substring
        // checks on that raw text.
        String subscribe = app.getString(kind.equals("orders") ? R.string.subscribe_orders_notification
                : R.string.subscribe_offers_notification);
        try {
            return TestSupport.body(TestSupport.call("GET", subscribe.replace("/subscribe", ""), token));
        } catch (java.io.IOException e) {
            // Wrapping the checked exception lets callers use devices() inside waitUntil lambdas,
            // and any I/O failure still fails the test.
            throw new AssertionError(e);
        }
    }
}
