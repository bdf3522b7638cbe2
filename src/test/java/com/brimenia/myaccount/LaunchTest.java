/*
 * Robolectric tests that drive the app's launch paths against the stub backend. The paths are the
 * splash routing to onboarding, login, main or a link target; sign-in checks and token storage;
 * main-screen navigation; and the handling of a stored token whose load fails. Each test launches
 * activities through TestSupport and reads the next started intent to see where control went. The
 * tests share state through default preferences, stored tokens, cookies, the job scheduler and the
 * server's subscription lists, so some tests undo their own effects before ending.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.brimenia.myaccount.activities.LoginActivity;
import com.brimenia.myaccount.activities.MainActivity;
import com.brimenia.myaccount.activities.OnboardingActivity;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.activities.SettingsActivity;
import com.brimenia.myaccount.activities.SplashScreenActivity;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.TreeSet;

import orders.HomeFragment;
import orders.OrdersFragment;
import orders.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test and every helper here can reach the stub backend.
        TestSupport.startBackend();
    }

    @Test
    public void firstLaunchOpensOnboarding() {
        // Nothing in a fresh test has marked the first launch as done, so the splash has to choose
        // onboarding.
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void onboardingButtonEndsFirstLaunchAndLaterLaunchOpensLogin() {
        OnboardingActivity onboarding = TestSupport.launch(OnboardingActivity.class, new Intent());
        onboarding.findViewById(R.id.get_started_button).performClick();
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(onboarding).getComponent().getClassName());
        // The onboarding screen closes itself after starting login, so Back cannot return to it.
        assertTrue(onboarding.isFinishing());

        // This second splash launch in the same test picks login, which shows that the button
        // click recorded the end of the first launch.
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void signInStoresTokenSubscribesAndOpensMain() throws Exception {
        LoginActivity login = signInWith("ada.collector", "silver-2026");
        Intent main = TestSupport.nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both extras are present, so membership and profile were loaded before main was started.
        assertNotNull(main.getSerializableExtra("membership"));
        assertNotNull(main.getSerializableExtra("profile"));
        assertEquals(TestSupport.ADA_TOKEN, TestSupport.storedToken(app().getString(R.string.accessTokenKey)));
        // The token must be readable both from storage and through NetworkHelper, the path that
        // later requests take.
        assertEquals(TestSupport.ADA_TOKEN, NetworkHelper.getAccessToken(app()));

        NotificationManager notices = app().getSystemService(NotificationManager.class);
        assertNotNull(notices.getNotificationChannel(app().getString(R.string.orders_notification_channel_id)));
        assertNotNull(notices.getNotificationChannel(app().getString(R.string.offers_notification_channel_id)));
        String device = FirebaseInstanceId.getInstance().getToken();
        for (String kind : new String[]{"orders", "offers"}) {
            // Subscribing happens after sign-in and not during the click, so the server's device
            // list is polled until it holds this device's token.
            TestSupport.waitUntil(() -> server("GET", kind, null).contains(device));
            // Removes the subscription again, so a later read of the same list does not already
            // contain this device.
            server("POST", kind + "/unsubscribe", device);
        }
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsErrorForWrongPassword() {
        LoginActivity login = signInWith("", "silver-2026");
        // An empty user name puts the error on its field rather than sending a request.
        assertEquals(app().getString(R.string.username_error), ((EditText) login.findViewById(R.id.user_name)).getError().toString());
        login = signInWith("ada.collector", "");
        assertEquals(app().getString(R.string.password_error), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());

        // A wrong password reaches the server, and its refusal arrives later, hence the wait for a
        // toast.
        login = signInWith("ada.collector", "copper-2019");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Null here means nothing was ever stored, unlike the empty value left by a sign-out in
        // the offline test.
        assertNull(TestSupport.storedToken(app().getString(R.string.accessTokenKey)));
    }

    @Test
    public void mainScreenSwitchesFragmentsAndOpensSettings() {
        // setup() runs create, start and resume, and the controller is kept so the screen can be
        // torn down at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainIntentForStoredToken()).setup();
        MainActivity main = controller.get();
        // Fragments are swapped after the click is handled, so each check polls rather than
        // reading at once.
        TestSupport.waitUntil(() -> fragmentShown(main) instanceof HomeFragment);
        main.findViewById(R.id.navigation_orders).performClick();
        TestSupport.waitUntil(() -> fragmentShown(main) instanceof OrdersFragment);
        main.findViewById(R.id.navigation_profile).performClick();
        TestSupport.waitUntil(() -> fragmentShown(main) instanceof ProfileFragment);
        // The profile fragment gets the profile as a serializable argument.
        assertNotNull(fragmentShown(main).getArguments().getSerializable("profile"));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        controller.pause().stop().destroy(); // the fragment cancels its requests, none answers the next test
    }

    @Test
    public void failedLoadOfflineSignsOutAndSchedulesJobsForSwitchesOn() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A cookie is set first so the test can show that signing out removes it.
        CookieManager.getInstance().setCookie("http://localhost/", "session=1");
        SplashScreenActivity splash = launchWithUnknownToken(true, false);
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        // The failed token is kept under the old-token key, and the access token is set to an
        // empty string.
        assertEquals("tok-unknown", TestSupport.storedToken(app().getString(R.string.oldTokenKey)));
        assertEquals("", TestSupport.storedToken(app().getString(R.string.accessTokenKey)));
        assertFalse(CookieManager.getInstance().hasCookies());
        // Only the orders switch is on, and exactly one pending job id is expected.
        assertEquals(Set.of(1001), pendingJobs());
    }

    @Test
    public void failedLoadOnlineSchedulesTheJobOfTheFailedUnsubscribe() {
        // Offers is the only switch on, and the device stays online.
        SplashScreenActivity splash = launchWithUnknownToken(false, true);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
        // The job comes only after the server has answered the failed unsubscribe, so the test
        // waits for it.
        TestSupport.waitUntil(() -> !pendingJobs().isEmpty());
        assertEquals(Set.of(1002), pendingJobs());
    }

    @Test
    public void linkExtrasOpenTheirTargets() {
        Intent orderLink = new Intent(Intent.ACTION_MAIN).putExtra("orderno", "12345");
        // An orderno extra skips the normal routing and opens the order detail with the same
        // number.
        Intent next = TestSupport.nextStarted(TestSupport.launch(SplashScreenActivity.class, orderLink));
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12345", next.getStringExtra("orderno"));
        // Both link keys must give the same result: an ACTION_VIEW on the given URL.
        for (String key : new String[]{"url", "notification_url"}) {
            Intent link = new Intent(Intent.ACTION_MAIN).putExtra(key, "http://localhost/join");
            next = TestSupport.nextStarted(TestSupport.launch(SplashScreenActivity.class, link));
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals("http://localhost/join", next.getDataString());
        }
    }

    private static Context app() {
        return TestSupport.app();
    }

    private static LoginActivity signInWith(String user, String password) {
        // Fills both fields and clicks, then returns without waiting, so callers either check
        // field errors at once or wait for a server answer.
        LoginActivity login = TestSupport.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** MainActivity's intent as a launch with a stored token makes it through loadMembership. */
    private static Intent mainIntentForStoredToken() {
        // Storing the token first makes the splash skip login, and the assertion stops callers
        // from being handed login's intent by mistake.
        TestSupport.signIn(TestSupport.ADA_TOKEN);
        Intent main = TestSupport.nextStarted(TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private static androidx.fragment.app.Fragment fragmentShown(MainActivity main) {
        // Returns null while no fragment has been added to the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static SplashScreenActivity launchWithUnknownToken(boolean ordersOn, boolean offersOn) {
        // commit() writes at once, so the splash reads these switch values when it launches.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("orders", ordersOn).putBoolean("offers", offersOn).commit();
        // Stores tok-unknown before the launch, so the splash starts from that stored token.
        TestSupport.signIn("tok-unknown");
        return TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static Set<Integer> pendingJobs() {
        // The ids are collected into a set, so comparisons ignore the order in which the scheduler
        // lists them.
        Set<Integer> ids = new TreeSet<>();
        for (JobInfo job : ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    /** A notifications call of ada's at the stub server (GET kind reads her subscribed devices back). */
    private static String server(String method, String path, String device) {
        try {
            // Builds the URL from login_url by replacing "login" with "notifications/" plus the
            // path; for example "offers/unsubscribe" gives a URL ending in
            // notifications/offers/unsubscribe.
            HttpURLConnection c = TestSupport.call(method, app().getString(R.string.login_url)
                    .replace("login", "notifications/" + path), TestSupport.ADA_TOKEN);
            // Only POST calls pass a device; GET reads the list with no DeviceID header.
            if (device != null) {
                c.setRequestProperty("DeviceID", device);
            }
            return TestSupport.body(c);
        } catch (Exception e) {
            // Rethrows as an unchecked error, so the lambdas given to waitUntil can call this and
            // any failure still fails the test.
            throw new AssertionError(e);
        }
    }
}
