/*
 * Runs the Home tab end to end under Robolectric. Each test stores a token and lets
 * SplashScreenActivity load the account from the stub backend that TestSupport starts, then builds
 * MainActivity from the intent the splash screen started. Helpers read views by id, bind list rows
 * directly through their adapters, and poll with waitUntil for answers that arrive asynchronously.
 * divert reroutes chosen request paths through a proxy: a closed port makes them fail, and a local
 * HttpServer returns a fixed reply. tearDown restores the default selector and stops what each
 * test started.
 */
package com.brimenia.myaccount;

import static com.brimenia.myaccount.TestSupport.ADA_TOKEN;
import static com.brimenia.myaccount.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.activities.MainActivity;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.activities.SplashScreenActivity;
import com.brimenia.myaccount.models.home.MembershipModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

/** The Home screen: MainActivity as a launch with a stored token opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Tokens of two more stub accounts: as the tests below expect, BEN is a lapsed member without
     * pending orders and CORA a dealer.
     */
    private static final String BEN = "tok-ben-19d0a5", CORA = "tok-cora-5be913";
    /**
     * Month, day and year with zero padding, the form the app shows and stores dates in.
     */
    private static final DateTimeFormatter US = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /**
     * Captured at class load, before any divert, so tearDown can put the real selector back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    /**
     * Nothing is expected to listen on port 1 of loopback, so requests diverted there fail like a
     * network error.
     */
    private static final int CLOSED_PORT = 1;

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Only the banner test creates it; it is null otherwise.
     */
    private HttpServer fake;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the stub backend's data.
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Walks the activity through its closing callbacks so its work ends with the test;
        // controller is null when a test never opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        // ProxySelector.setDefault is process-wide, so a divert left in place would carry into the
        // next test.
        ProxySelector.setDefault(DIRECT);
        if (fake != null) fake.stop(0);
    }

    /** SplashScreenActivity with a stored token loads membership and profile and opens MainActivity (Home). */
    private void open(String token, MembershipModel membership) {
        // The stored token decides which stub account the splash screen loads.
        TestSupport.signIn(token);
        // The splash screen's next started intent is the MainActivity launch, carrying the
        // membership and profile extras it loaded.
        Intent intent = TestSupport.nextStarted(TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)));
        // A given model overrides the loaded one, so a test can feed states the stub server does
        // not serve.
        if (membership != null) intent.putExtra("membership", membership);
        // setup runs create, start and resume, so the Home fragment is committed and its first
        // loads have begun.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    private void open(String token) {
        open(token, null);
    }

    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches every view in the window, the toolbar included.
        return text(main.getWindow().getDecorView(), id);
    }

    private int visibility(int id) {
        return v(id).getVisibility();
    }

    private void waitShown(int id, int visibility) {
        // Polls until the view reaches the state, letting pending replies and the main looper run
        // in between.
        waitUntil(() -> visibility(id) == visibility);
    }

    private void resume() {
        // The tests use a pause and resume to make Home run its resume work again.
        controller.pause().resume();
    }

    /** Lets the main looper and the server run for about a second. */
    private static void settle() {
        // The counter sits in an array so the lambda can change it; the condition turns true on
        // the 26th poll.
        int[] ticks = {0};
        waitUntil(() -> ++ticks[0] > 25);
    }

    private Intent started() {
        return TestSupport.nextStarted(main);
    }

    /**
     * A custom tab arrives as a view intent that carries EXTRA_SESSION, which a plain view intent
     * lacks.
     */
    private static void assertCustomTab(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    private String base() {
        // Removes every "join" from the join link, so a join_url of X/join gives X/, the root the
        // other links are expected under.
        return main.getString(R.string.join_url).replace("join", "");
    }

    /** Row at position of a list, made and bound by its adapter as the list does. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // The holder is built and bound fresh rather than taken from the laid-out list, so
        // off-screen positions work and each call returns a new view.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private View showRow(String title) {
        RecyclerView list = v(R.id.shows_recyclerview);
        waitUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The matching row is built a second time for the return, and a title that no show has
            // fails the test.
            if (text(row(list, i), R.id.title).equals(title)) return row(list, i);
        }
        throw new AssertionError("no show " + title);
    }

    private static String badge(View row, int rowId, int index) {
        // Reads the text of the badge at index in the given badge row; that child must be a
        // TextView.
        return ((TextView) ((ViewGroup) row.findViewById(rowId)).getChildAt(index)).getText().toString();
    }

    private static String quarterEnd() {
        YearMonth now = YearMonth.now();
        // (m-1)/3*3+3 maps a month to the last month of its quarter: May gives 4/3*3+3 = 6, June;
        // December gives 12; January gives 3.
        return now.withMonth((now.getMonthValue() - 1) / 3 * 3 + 3).atEndOfMonth().format(US);
    }

    private String dismissedDay() {
        // getPreferences is the activity's own private file, where the tests expect Home to keep
        // the dismissed quarter end.
        return main.getPreferences(Context.MODE_PRIVATE).getString(main.getString(R.string.quarterly_special_banner_key), null);
    }

    private void dismissedOn(LocalDate day) {
        // commit writes synchronously, so the resume that follows already reads the new day.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString(main.getString(R.string.quarterly_special_banner_key), day.format(US)).commit();
    }

    /** Sends the app's requests whose path starts with path through a proxy on port (a closed one fails them). */
    private static void divert(String path, int port) {
        // Replaces the process-wide selector that HttpURLConnection consults. Requests whose path
        // starts with path go to the HTTP proxy on the loopback port, and all others connect
        // directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().startsWith(path)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    // 1. Membership card

    @Test
    public void activeMemberSeesTheMembershipCard() {
        open(ADA_TOKEN);
        assertEquals("Welcome, Ada Lindqvist", text(R.id.welcome_text));
        assertEquals("Active", text(R.id.accountStatus));
        assertEquals(View.GONE, visibility(R.id.collectors_club_upsell));
        assertEquals("Member since 2014", text(R.id.memberSince));
        // The expected day count is computed from today, so the assertion holds on any run date.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2029, 6, 30)) + " days", text(R.id.daysRemaining));
        assertEquals("Jun 30", text(R.id.expireDay));
        assertEquals("2029", text(R.id.expireYear));
        assertEquals("3", text(R.id.vouchers));
    }

    @Test
    public void lapsedMemberSeesTheUpsellThatOpensTheJoinPage() {
        open(BEN);
        assertEquals("Inactive", text(R.id.accountStatus));
        assertEquals(View.GONE, visibility(R.id.membership_dashboard_container));
        // With the dashboard hidden, a tap on the upsell must open join_url in a custom tab.
        v(R.id.collectors_club_upsell).performClick();
        assertCustomTab(main.getString(R.string.join_url), started());
    }

    @Test
    public void dealerSeesNoMembershipCardAndNoSpecial() {
        open(CORA);
        assertEquals(View.GONE, visibility(R.id.welcomeCard));
        assertEquals(View.GONE, visibility(R.id.quarterlySpecial));
    }

    // 2. Quarterly special

    @Test
    public void quarterlySpecialShowsTheQuarterEndAndOpensItsPage() {
        open(ADA_TOKEN);
        assertEquals(View.VISIBLE, visibility(R.id.quarterlySpecial));
        // The end date is the last day of the current quarter, as quarterEnd computes it.
        assertEquals("Offer ends " + quarterEnd(), text(R.id.special_end_date));
        v(R.id.quarterlySpecial).performClick();
        assertCustomTab(main.getString(R.string.quarterly_special_url), started());
    }

    @Test
    public void dismissStoresTheQuarterEndAndKeepsTheSpecialHidden() {
        open(ADA_TOKEN);
        v(R.id.dismiss_button).performClick();
        assertEquals(View.GONE, visibility(R.id.quarterlySpecial));
        // Dismissing stores that quarter end, not today's date.
        assertEquals(quarterEnd(), dismissedDay());
        // After a resume, the stored date still keeps the card hidden.
        resume();
        assertEquals(View.GONE, visibility(R.id.quarterlySpecial));
    }

    @Test
    public void specialReturnsThreeDaysPastTheDismissedDay() {
        open(ADA_TOKEN);
        // Two days after the stored day the card stays hidden; at three days it shows again.
        dismissedOn(LocalDate.now().minusDays(2));
        resume();
        assertEquals(View.GONE, visibility(R.id.quarterlySpecial));
        dismissedOn(LocalDate.now().minusDays(3));
        resume();
        assertEquals(View.VISIBLE, visibility(R.id.quarterlySpecial));
    }

    // 3. Banner

    @Test
    public void enabledBannerShowsItsImageAndOpensItsLink() {
        open(ADA_TOKEN);
        waitShown(R.id.bannerCard, View.VISIBLE);
        // The image loads asynchronously, so the card can be visible before its drawable is set.
        waitUntil(() -> ((ImageButton) v(R.id.banner_image)).getDrawable() != null);
        v(R.id.banner_image).performClick();
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(base() + "shows/winter-numismatic-expo", link.getDataString());
    }

    @Test
    public void disabledBannerHidesTheCard() throws IOException {
        open(ADA_TOKEN);
        waitShown(R.id.bannerCard, View.VISIBLE);
        // Port 0 lets the system pick a free port; the server then answers every request with a
        // tree whose banner is disabled.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            byte[] tree = "{\"pcgs-banner\":{\"banner-link-url\":\"x\",\"enabled\":false}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, tree.length);
            ex.getResponseBody().write(tree);
            ex.close();
        });
        fake.start();
        // Only requests under /firebase go to the fake server, and the rest still reach the stub
        // backend.
        divert("/firebase", fake.getAddress().getPort());
        // The resume makes Home fetch the banner again, and enabled false hides the card.
        resume();
        waitShown(R.id.bannerCard, View.GONE);
    }

    // 4. Recent orders

    @Test
    public void recentOrdersListTheNewestAndOpenTheirDetail() {
        open(ADA_TOKEN);
        // Position 0 holds the account's newest order.
        View row = row(v(R.id.recent_orders_recyclerview), 0);
        assertEquals("Submission 7700108 · Order 4100108", text(row, R.id.submission_no));
        assertEquals("Regular · 1 item", text(row, R.id.order_info));
        assertEquals("Received: 12/10/2026", text(row, R.id.received_date));
        assertEquals("Shipped: N/A", text(row, R.id.shipped_date));
        assertEquals("Pending", text(row, R.id.status));
        // The container carries the click that opens OrderDetailActivity with the order number as
        // "orderno".
        row.findViewById(R.id.container).performClick();
        Intent detail = started();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4100108", detail.getStringExtra("orderno"));
    }

    @Test
    public void recentOrderBadgesAndStatusColours() {
        open(BEN);
        // For BEN, position 1 holds a delivered order and position 0 a received one.
        View delivered = row(v(R.id.recent_orders_recyclerview), 1), received = row(v(R.id.recent_orders_recyclerview), 0);
        TextView status = delivered.findViewById(R.id.status);
        // getCreatedFromResId names the drawable resource behind the background, so the colour is
        // checked by resource id.
        assertEquals(R.drawable.green_rounded_corners, shadowOf(status.getBackground()).getCreatedFromResId());
        // A delivered status also gets a left compound drawable.
        assertNotNull(status.getCompoundDrawables()[0]);
        assertEquals("Grades ready", badge(delivered, R.id.badges, 0));
        assertEquals(R.drawable.blue_rounded_corners, shadowOf(received.findViewById(R.id.status).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, received.findViewById(R.id.badges).getVisibility());
        // Reopening replaces controller and main for the rest of the test.
        open(ADA_TOKEN);
        View failed = row(v(R.id.recent_orders_recyclerview), 2);
        assertEquals(1, ((ViewGroup) failed.findViewById(R.id.badges)).getChildCount());
        assertEquals("Payment Required", badge(failed, R.id.badges, 0));
    }

    @Test
    public void noRecentOrdersShowsTheMessage() {
        // An account model with no recent orders must hide the list and show the message.
        open(ADA_TOKEN, new Gson().fromJson("{\"ValidSubscription\":false,\"RecentOrders\":[]}", MembershipModel.class));
        assertEquals(View.VISIBLE, visibility(R.id.no_recent_orders));
        assertEquals(View.GONE, visibility(R.id.recent_orders_recyclerview));
    }

    // 5. Pending orders

    @Test
    public void pendingOrdersButtonCountsThemAndListsThemInADialog() {
        open(ADA_TOKEN);
        // The button appears only after the pending orders reply arrives.
        waitShown(R.id.pending_orders_button, View.VISIBLE);
        assertEquals("Pending orders (2)", text(R.id.pending_orders_button));
        v(R.id.pending_orders_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.pending_orders_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("7700108", text(row(list, 0), R.id.submission_no));
        // Rows show the submission number and prepped date, the higher submission number first.
        assertEquals("12/10/2026", text(row(list, 0), R.id.prepped_date));
        assertEquals("7700107", text(row(list, 1), R.id.submission_no));
    }

    @Test
    public void noPendingOrdersOrAFailedLoadHidesTheButton() {
        open(ADA_TOKEN);
        waitShown(R.id.pending_orders_button, View.VISIBLE);
        // After the token changes, the next load on resume is for BEN, who has no pending orders,
        // so the button hides.
        TestSupport.signIn(BEN);
        resume();
        waitShown(R.id.pending_orders_button, View.GONE);
        TestSupport.signIn(ADA_TOKEN);
        resume();
        waitShown(R.id.pending_orders_button, View.VISIBLE);
        // With the pending endpoint diverted to a closed port the load fails, and that hides the
        // button as well.
        divert("/api/orders/pending", CLOSED_PORT);
        resume();
        waitShown(R.id.pending_orders_button, View.GONE);
    }

    // 6. Turnaround times

    @Test
    public void turnaroundTabsLoadOnceAndShowTheirTimes() {
        open(ADA_TOKEN);
        waitShown(R.id.turnaround_times_coins, View.VISIBLE);
        assertEquals("45 business days", text(R.id.usEconomy));
        assertEquals("30 business days", text(R.id.worldModernGold));
        TabLayout tabs = v(R.id.turnaround_times_tabs);
        // Selecting tab 1 loads and shows the banknote times.
        tabs.getTabAt(1).select();
        waitShown(R.id.turnaround_times_banknotes, View.VISIBLE);
        assertEquals("25 business days", text(R.id.rarity));
        assertEquals("50 business days", text(R.id.value));
        assertEquals("8 business days", text(R.id.high_value_reholder));
        assertEquals(View.GONE, visibility(R.id.turnaround_times_coins));
        // Switching back and forth shows the panels already loaded without waiting.
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, visibility(R.id.turnaround_times_coins));
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, visibility(R.id.turnaround_times_banknotes));
        // A resume must not add the tabs a second time.
        resume();
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void failedTurnaroundLoadShowsTheGenericError() {
        // Diverted before open, so the first turnaround load already fails.
        divert("/api/turnaround", CLOSED_PORT);
        open(ADA_TOKEN);
        waitUntil(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner is also hidden after the failure.
        assertEquals(View.GONE, visibility(R.id.turnaround_times_coins_progress));
    }

    // 7. Shows

    @Test
    public void showsListTheirDatesLocationAndBadges() {
        open(ADA_TOKEN);
        View row = showRow("Midwest Money Market");
        assertEquals("Feb", text(row, R.id.month));
        assertEquals("10", text(row, R.id.day));
        // The dates line spells out both days, and the year of the end date.
        assertEquals("Thursday, February 10 to Saturday, February 12, 2039", text(row, R.id.dates));
        assertEquals("County Fairgrounds, Fairview, TX", text(row, R.id.location));
        assertEquals("ON-SITE COIN GRADING", badge(row, R.id.first_row, 0));
        // A single badge fits in the first row, so the second row stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.second_row).getVisibility());
    }

    @Test
    public void showBadgesGoTwoPerRowSkippingEmptyOnes() {
        open(ADA_TOKEN);
        View row = showRow("Spring Currency Show");
        // Two badges fill the first row and the rest go to the second; an empty badge takes no
        // place.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.first_row)).getChildCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.second_row).getVisibility());
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.second_row)).getChildCount());
        assertEquals("EARLY BIRD", badge(row, R.id.second_row, 0));
    }

    @Test
    public void showButtonsOpenDirectionsThePageAndTheCalendar() {
        open(ADA_TOKEN);
        View row = showRow("Midwest Money Market");
        row.findViewById(R.id.directions_button).performClick();
        Intent directions = started();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The location is form-encoded: spaces become + and commas become %2C.
        assertEquals(base() + "directions?to=County+Fairgrounds%2C+Fairview%2C+TX", directions.getDataString());
        row.findViewById(R.id.show_url_button).performClick();
        assertCustomTab(base() + "shows/midwest-money-market", started());
        row.findViewById(R.id.add_to_calendar_button).performClick();
        // The first tap has no calendar permission yet, so it asks for it.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CALENDAR}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        // The permission is granted in the shadow app, and the result is delivered through
        // MainActivity, which passes it to the fragments so the add can finish.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent event = started();
        // The calendar insert is an edit intent on the event item type, with the title and
        // location as extras.
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Midwest Money Market", event.getStringExtra("title"));
        assertEquals("County Fairgrounds, Fairview, TX", event.getStringExtra("eventLocation"));
    }

    // 8. Package tracker

    private void track(String number) {
        ((TextView) v(R.id.package_tracker_field)).setText(number);
        // The number goes in the field before the search click reads it.
        v(R.id.package_tracker_search).performClick();
    }

    private void assertTracker(String message, int colour) {
        // Waits for the message, then checks the colour that marks success in green or failure in
        // red.
        waitUntil(() -> text(R.id.package_tracker_result).equals(message));
        assertEquals(main.getResources().getColor(colour), ((TextView) v(R.id.package_tracker_result)).getCurrentTextColor());
    }

    @Test
    public void trackerShowsTheArrivalOfAKnownPackageAndItsInfo() {
        open(ADA_TOKEN);
        track("TRK4100107A");
        assertTracker("Your package arrived on 12/03/2026", R.color.green_accent);
        v(R.id.package_tracker_info).performClick();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(main.getString(R.string.package_tracker_info_message), text(info, android.R.id.message));
    }

    @Test
    public void trackerSendsOnlyNumbersOfEightCharactersOrMore() {
        open(ADA_TOKEN);
        // Seven characters are rejected without a request.
        track("TRK4100");
        assertTracker(main.getString(R.string.package_tracker_too_short), R.color.red_accent);
        // After about a second of settling the message is unchanged, so no reply replaced it.
        settle();
        assertEquals(main.getString(R.string.package_tracker_too_short), text(R.id.package_tracker_result));
        // Eight characters are enough for the number to be sent, and the stub knows no such
        // package.
        track("TRK41001");
        assertTracker("Package not found in the last 30 days", R.color.red_accent);
    }

    @Test
    public void trackerNetworkFailureShowsTheGenericError() {
        open(ADA_TOKEN);
        // Tracker requests fail, and the message falls back to the generic error.
        divert("/api/tracker", CLOSED_PORT);
        track("TRK4100107A");
        assertTracker(main.getString(R.string.generic_error), R.color.red_accent);
    }

    // 9. Email card, 10. review

    @Test
    public void emailCardOffersAnEmailToSupport() {
        open(ADA_TOKEN);
        v(R.id.email_button).performClick();
        Intent chooser = started();
        // The email intent goes out wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Customer no. 100231", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.2.0 (build 51)"));
    }

    private static boolean reviewAsked() {
        // In this setup a review prompt shows only as a PlayCore log line, so the test looks for
        // it in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            if (item.msg.contains("requestInAppReview")) return true;
        }
        return false;
    }

    @Test
    public void thirdResumeAsksForAReviewThatFailsQuietly() {
        // open counts as the first resume, so the two resumes below are the second and third.
        open(ADA_TOKEN);
        resume();
        assertFalse(reviewAsked());
        resume();
        assertTrue(reviewAsked());
        settle();
        // After the third resume the stored count is 3.
        assertEquals(3, main.getSharedPreferences(main.getPackageName(), 0).getInt("reviewAppCount", 0));
        // A failed review prompt opens nothing and shows no dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
