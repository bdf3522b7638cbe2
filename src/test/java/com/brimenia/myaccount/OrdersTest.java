/*
 * Drives the orders tab of MainActivity under Robolectric against the backend that TestSupport
 * starts before each test. Each test signs in with a token, launches the splash screen as a
 * launcher would, follows it into MainActivity and clicks the orders tab. openOrders stores the
 * activity and the RecyclerView in fields that the helpers then read. A load is detected when the
 * RecyclerView gets a different adapter instance that has at least one child. Each wait must
 * therefore be given the adapter seen before the action it follows. The tests cover the filter
 * spinner, row taps, empty and failing loads, and toolbar search.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.activities.MainActivity;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.activities.SplashScreenActivity;

import app.adapters.OrderListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The orders tab of the main screen: filters, list, search. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Set by openOrders and read by every helper; both stay null until a test calls it, so row and
     * waitForNewList depend on it having run.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Each test needs the backend started before openOrders signs in and launches the app.
        TestSupport.startBackend();
    }

    /** Signs in, starts the app from the launcher as a phone does, and opens the orders tab. */
    private void openOrders(String token) {
        TestSupport.signIn(token);
        // An ACTION_MAIN intent mirrors a launcher start, and nextStarted hands the intent the
        // splash screen started to the second launch.
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        main = TestSupport.launch(MainActivity.class, TestSupport.nextStarted(splash));
        main.findViewById(R.id.navigation_orders).performClick();
        // The assignment inside the lambda fills the list field on the first poll that finds the
        // view, since the view may not exist right after the click.
        TestSupport.waitUntil(() -> (list = main.findViewById(R.id.ordersRecyclerView)) != null);
    }

    /**
     * Given the adapter seen before an action, this waits until a new one is set and has rendered
     * rows; given null, it accepts the first adapter with children. A load that yields no rows
     * never satisfies this wait.
     */
    private RecyclerView.Adapter<?> waitForNewList(RecyclerView.Adapter<?> old) {
        TestSupport.waitUntil(() -> list.getAdapter() != old && list.getChildCount() > 0);
        return list.getAdapter();
    }

    private String row(int i) {
        // Reads the submission_no text of the i-th laid-out child, which is the i-th row only
        // while the list is unscrolled.
        return ((TextView) list.getChildAt(i).findViewById(R.id.submission_no)).getText().toString();
    }

    /** The orders the server lists for this query, as the app's token sees them. */
    private static int serverCount(String query) throws Exception {
        // Fills the list URL with empty year and months arguments and swaps that query text for
        // the given one, e.g. year=&months=3, then fetches it with the ADA token.
        String body = TestSupport.body(TestSupport.call("GET", TestSupport.app().getString(R.string.order_list_url, "", "")
                .replace("year=&months=", query), TestSupport.ADA_TOKEN));
        // Counts orders by occurrences of the quoted OrderNo key: splitting yields one more piece
        // than there are matches, so a body with three orders gives four pieces and a count of 3.
        return body.split("\"OrderNo\"").length - 1;
    }

    @Test
    public void ordersTabListsTheLastThreeMonthsAndAYearOnPick() throws Exception {
        openOrders(TestSupport.ADA_TOKEN);
        Spinner filter = main.findViewById(R.id.filterSpinner);
        // The initial load uses the default filter, so null stands for the previous adapter.
        RecyclerView.Adapter<?> first = waitForNewList(null);

        Object[] items = new Object[filter.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = filter.getItemAtPosition(i);
        // The spinner mixes strings for rolling ranges with Integer years, so the expected list
        // holds ints that match by equals.
        assertEquals(Arrays.asList("Last 3 months", "Last 6 months", "Last 12 months", 2026, 2025), Arrays.asList(items));
        assertEquals(0, filter.getSelectedItemPosition());
        // The first list must match the server's three-month answer, which ties default position 0
        // to months=3.
        assertEquals(serverCount("year=&months=3"), first.getItemCount());

        // Position 4 is the second year entry, whose list holds three orders with submission
        // 7700103 in the first row.
        filter.setSelection(4);
        RecyclerView.Adapter<?> year = waitForNewList(first);
        assertEquals(3, year.getItemCount());
        assertEquals("Submission 7700103 · Order 4100103", row(0));
    }

    @Test
    public void rowTapOpensTheOrderButNotACancelledOne() {
        openOrders(TestSupport.ADA_TOKEN);
        Spinner filter = main.findViewById(R.id.filterSpinner);
        RecyclerView.Adapter<?> first = waitForNewList(null);
        filter.setSelection(4);
        waitForNewList(first);

        list.getChildAt(1).performClick();   // 4100102, cancelled
        // A null next-started activity shows that the tap on the cancelled row started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the order number, not the submission number, under the
        // orderno extra.
        assertEquals("4100103", detail.getStringExtra("orderno"));

        // A row bound again to the cancelled order drops the listener of the order it showed
        ((OrderListAdapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        // Row 0's view now holds the cancelled order, so a tap must start nothing even though the
        // same view opened 4100103 before.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noOrdersAndFailedLoads() {
        // An expired member with no order in the last three months
        openOrders("tok-ben-19d0a5");
        TextView noOrders = main.findViewById(R.id.no_orders);
        // The empty state makes no_orders visible and hides the list; waitForNewList is not usable
        // here because no rows ever appear.
        TestSupport.waitUntil(() -> noOrders.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // The token stops working: picking a year fails
        TestSupport.signIn("tok-revoked");
        // Resetting the toasts makes sure the awaited error toast comes from this load and not
        // from an earlier one.
        ShadowToast.reset();
        ((Spinner) main.findViewById(R.id.filterSpinner)).setSelection(3);
        TestSupport.waitUntil(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the progress bar must be hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void searchListsMatchesAndClosingReloadsTheFilter() {
        openOrders(TestSupport.ADA_TOKEN);
        RecyclerView.Adapter<?> shown = waitForNewList(null);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        View open = search.findViewById(R.id.search_button);
        View close = search.findViewById(R.id.search_close_btn);

        // Once with the default filter, once after picking a year
        for (int pick : new int[]{0, 4}) {
            Spinner filter = main.findViewById(R.id.filterSpinner);
            // In the first round position 0 is already selected, so no load happens and shown
            // remains the initial adapter.
            if (pick != filter.getSelectedItemPosition()) {
                // Robolectric's setSelection(int) also calls the listener itself: a second load could replace the search
                filter.setSelection(pick, false);
                shown = waitForNewList(shown);
            }
            // The count and first row of the filtered list are kept, so that closing the search
            // can be checked against them and shown to reload the same filter.
            int count = shown.getItemCount();
            String top = row(0);

            assertTrue(open.isShown());
            open.performClick();
            search.setQuery("7700104", true);
            // Submitting the query replaces the adapter with the search result, which for this
            // number holds exactly one order.
            RecyclerView.Adapter<?> found = waitForNewList(shown);
            assertEquals(1, found.getItemCount());
            assertEquals("Submission 7700104 · Order 4100104", row(0));

            // The visible X clears the text, the X again closes the search and reloads the last filter
            assertTrue(close.isShown());
            close.performClick();
            assertEquals("", search.getQuery().toString());
            assertTrue(close.isShown());
            close.performClick();
            assertTrue(search.isIconified());
            // Closing the search sets a new adapter; the checks below show that it repeats the
            // filter picked in this round.
            shown = waitForNewList(found);
            assertEquals(count, shown.getItemCount());
            assertEquals(top, row(0));
        }

        // With a revoked token the search fails, and the test expects the no_orders text as a
        // toast rather than the generic error.
        TestSupport.signIn("tok-revoked");
        ShadowToast.reset();
        open.performClick();
        search.setQuery("4100", true);
        TestSupport.waitUntil(() -> main.getString(R.string.no_orders).equals(ShadowToast.getTextOfLatestToast()));
    }
}
