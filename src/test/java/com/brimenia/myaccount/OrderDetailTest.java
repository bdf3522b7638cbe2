/*
 * Robolectric tests of the order detail screen against the stub backend, each starting with a
 * signed-in token. open() launches the screen and waits until the list shows every adapter item.
 * Helpers then read rows by adapter position: row 0 is the order header and later rows are its
 * items. A click that starts ACTION_VIEW is checked by calling that URL on the server. The h2000dp
 * qualifier gives a screen tall enough for every row to be laid out, so a view holder exists for
 * each position. Tests that change server state, such as sharing, restore it in finally.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.brimenia.myaccount.activities.FullscreenImageActivity;
import com.brimenia.myaccount.activities.OnboardingActivity;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.activities.WebViewActivity;

import app.adapters.OrderDetailAdapter;
import app.network.volley.requests.RequestQueueSingleton;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/** The order detail screen: header, invoice, registry set, items, sharing and shared links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderDetailTest {

    /**
     * Set by open() and replaced by each later open, so the helpers always read the screen opened
     * last.
     */
    private OrderDetailActivity detail;
    /**
     * The list of the current detail screen, with the header at position 0 and the items after it.
     */
    private RecyclerView rows;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Tests that need another token store it themselves after this.
        TestSupport.signIn(TestSupport.ADA_TOKEN);
    }

    /** Opens an order as a row tap does, and waits for it to show. */
    private void open(Intent intent) {
        // Launches the screen from the given intent, whether it holds an order number or a shared
        // link.
        detail = TestSupport.launch(OrderDetailActivity.class, intent);
        rows = detail.findViewById(R.id.coinListRecyclerView);
        // Equal child and item counts mean every row has been bound, which depends on the tall
        // screen fitting all rows.
        TestSupport.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getItemCount());
    }

    private void open(String orderNo) {
        // Builds an explicit intent carrying only the order number.
        open(new Intent(TestSupport.app(), OrderDetailActivity.class).putExtra("orderno", orderNo));
    }

    private View row(int position) {
        // Returns null for a row that is not laid out, and calling itemView on it then throws.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int visibility(int position, int id) {
        return row(position).findViewById(id).getVisibility();
    }

    private String labels() {
        ViewGroup labels = row(0).findViewById(R.id.labels_layout);
        StringBuilder out = new StringBuilder();
        // Adds a ';' after each label, so two labels read "Grades ready;Images ready;" and no
        // labels give an empty string.
        for (int i = 0; i < labels.getChildCount(); i++) out.append(((TextView) labels.getChildAt(i)).getText()).append(';');
        return out.toString();
    }

    /** The status bar's value once its animation has run (the main looper draws its frames). */
    private int progress() {
        ProgressBar bar = row(0).findViewById(R.id.status_progress_bar);
        // The bar's value is read only after its animation has been cleared.
        TestSupport.waitUntil(() -> bar.getAnimation() == null);
        return bar.getProgress();
    }

    /** The URL of the ACTION_VIEW that a click started, once the server has answered it. */
    private String clickAndView(View view) throws Exception {
        view.performClick();
        // getNextStartedActivity also removes the intent, so each click is checked only once.
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The link is fetched without a token, so a 200 shows that the viewer can open it.
        assertEquals(200, status("GET", viewer.getDataString(), null));
        return viewer.getDataString();
    }

    private String clickAndView(int position, int id) throws Exception {
        return clickAndView(row(position).findViewById(id));
    }

    private static String url(int id, Object... args) {
        // Formats a string resource with its arguments; for example share_order_url with "4100101"
        // gives that order's share link.
        return TestSupport.app().getString(id, args);
    }

    /** HTTP status of a call to the stub server. */
    private static int status(String method, String url, String token) throws Exception {
        return TestSupport.call(method, url, token).getResponseCode();
    }

    @Test
    public void headerShowsTheOrderItsHistoryAndTracking() throws Exception {
        open("4100103");
        View header = row(0);
        assertEquals("Submission 7700103 · Order 4100103", text(header, R.id.submission_no));
        assertEquals("Express · 3 items", text(header, R.id.order_info));
        assertEquals("10/22/2025", text(header, R.id.date_received));
        assertEquals("11/30/2025", text(header, R.id.date_shipped));
        assertEquals("Delivered", text(header, R.id.order_status));
        assertEquals(R.drawable.icon_delivered,
                shadowOf(((ImageView) header.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Grades ready;Images ready;", labels());
        assertEquals(View.GONE, visibility(0, R.id.error_description));
        // A delivered order fills the bar to 1000.
        assertEquals(1000, progress());

        // Tapping the status opens a dialog that lists the order's history as numbered steps.
        header.findViewById(R.id.status_layout).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        String steps = ((TextView) history.findViewById(android.R.id.message)).getText().toString();
        assertTrue(steps, steps.startsWith("1) Arrived\nThe package has arrived"));
        assertTrue(steps, steps.contains("7) Delivered\nThe courier reports"));

        // The expected tracking URL is share_order_url with "shared-orders/" replaced by "track/"
        // and the tracking number.
        assertEquals(url(R.string.share_order_url, "").replace("shared-orders/", "track/PX20251130007"),
                clickAndView(0, R.id.track_package_button));
    }

    @Test
    public void progressLabelsAndButtonsFollowTheOrder() {
        open("4100106");   // grading, payment error, no invoice, not shipped
        // This status fills the bar only part of the way, to 428.
        assertEquals(428, progress());
        assertEquals("Payment Required;", labels());
        assertEquals("Payment for this order is past due.", text(row(0), R.id.error_description));
        assertEquals(View.GONE, visibility(0, R.id.track_package_button));
        assertEquals(View.GONE, visibility(0, R.id.actions_layout));

        open("4100104");   // shipped, no invoice
        assertEquals(857, progress());
        assertEquals(View.VISIBLE, visibility(0, R.id.track_package_button));
        assertEquals(View.VISIBLE, visibility(0, R.id.actions_layout));
        assertEquals(View.GONE, visibility(0, R.id.download_invoice_button));
        // The registry-set button is shown even when there is no invoice.
        assertEquals(View.VISIBLE, visibility(0, R.id.registry_set_button));

        open("4100107");   // pending: not a step of the status bar
        assertEquals(0, progress());
        assertEquals("", labels());

        // A null order still produces exactly one row, the empty header, and binding it must not
        // fail.
        rows.setAdapter(new OrderDetailAdapter(detail, null, "OrderDetailActivity", false));   // no order: an empty header
        TestSupport.waitUntil(() -> rows.getChildCount() == 1);
    }

    @Test
    public void invoiceIsSavedAndOfferedThroughAChooser() throws Exception {
        open("4100103");   // the token header lets the server answer
        File pdf = new File(detail.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "4100103.pdf");
        // Deleting the file first means the later content check reads a file written by this
        // click.
        pdf.delete();
        row(0).findViewById(R.id.download_invoice_button).performClick();
        Intent chooser = TestSupport.nextStarted(detail);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri's authority is the app's own package name rather than a file path.
        assertEquals("com.brimenia.myaccount", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/4100103.pdf"));
        // ISO-8859-1 turns each byte into one character, so the check for the PDF signature works
        // on binary content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // With a revoked token the second download is refused, and the screen shows the generic
        // error.
        TestSupport.signIn("tok-revoked");
        // Clearing earlier toasts stops the wait from being satisfied by an old one.
        ShadowToast.reset();
        row(0).findViewById(R.id.download_invoice_button).performClick();
        TestSupport.waitUntil(() -> detail.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadCancelledByAPauseStartsAgainOnResume() {
        RequestQueue queue = RequestQueueSingleton.getInstance(TestSupport.app()).getRequestQueue();
        // Stopping the shared queue holds the first load, so no answer can arrive before the
        // pause.
        queue.stop();   // no answer before the pause
        ActivityController<OrderDetailActivity> screen = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(TestSupport.app(), OrderDetailActivity.class).putExtra("orderno", "4100103")).setup();
        screen.pause();
        queue.start();
        // The rows appear only if resume sends the load again after the pause cancelled the first
        // one.
        screen.resume();
        detail = screen.get();
        rows = detail.findViewById(R.id.coinListRecyclerView);
        TestSupport.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        assertEquals("Submission 7700103 · Order 4100103", text(row(0), R.id.submission_no));
    }

    @Test
    public void registrySetOpensInTheWebView() throws Exception {
        open("4100104");
        row(0).findViewById(R.id.registry_set_button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The intent started by the button is fed into a real launch of the web view screen.
        WebViewActivity web = TestSupport.launch(WebViewActivity.class, intent);
        WebView page = web.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(page);
        String loaded = engine.getLastLoadedUrl();
        // The page URL is the registry base formatted with 880104, with ?webview=true added.
        assertEquals(url(R.string.set_registry_order_base_url, 880104) + "?webview=true", loaded);
        assertEquals(200, status("GET", loaded, null));

        // The engine reports the page, then a followed link; pull-to-refresh loads the one shown
        engine.getWebViewClient().onPageStarted(page, loaded, null);
        assertEquals(View.VISIBLE, web.findViewById(R.id.progress).getVisibility());
        engine.getWebViewClient().onPageFinished(page, loaded);
        assertEquals(View.GONE, web.findViewById(R.id.progress).getVisibility());
        String link = url(R.string.cert_base_url, "41001041");
        engine.getWebViewClient().onPageStarted(page, link, null);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // field, and a change to that field's name in the library would break this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout refresh = web.findViewById(R.id.refreshLayout);
        // The spinner is set first, so the check below shows that the finished page clears it.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A refresh reloads the link that was last started, not the first page loaded.
        assertEquals(link, engine.getLastLoadedUrl());
        engine.getWebViewClient().onPageFinished(page, link);
        assertFalse(refresh.isRefreshing());

        // With history, Back goes back in the web view and leaves the screen open; without
        // history, Back closes it.
        engine.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(web.isFinishing());
        engine.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void itemsShowTheirDetailsAndImages() throws Exception {
        open("4100103");
        View item = row(1);
        assertEquals("Line 1 · Item 1", text(item, R.id.line_item));
        assertEquals("1881-S Silver Dollar", text(item, R.id.description));
        assertEquals("MS65", text(item, R.id.grade));
        assertEquals("USA", text(item, R.id.country));
        assertEquals("Cert #41001031", text(item, R.id.cert_no));
        ViewPager pager = item.findViewById(R.id.image_pager);
        ViewGroup dots = item.findViewById(R.id.page_indicator_layout);
        // Two images give two pages and one indicator dot for each page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());

        // The selected dot follows the page, and each item keeps its page when bound again
        pager.setCurrentItem(1);
        Object pages = pager.getAdapter();
        // The dot of the selected page takes the primary color, and the other dots stay gray.
        assertEquals(detail.getColor(R.color.colorPrimary), ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
        assertEquals(detail.getColor(android.R.color.darker_gray), ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        // Rebinding every row gives each pager a new adapter, yet the item's selected page must
        // carry over.
        rows.getAdapter().notifyDataSetChanged();
        TestSupport.waitUntil(() -> !rows.isLayoutRequested());
        pager = row(1).findViewById(R.id.image_pager);
        assertTrue(pager.getAdapter() != pages);
        assertEquals(1, pager.getCurrentItem());
        // The next item was never moved off its first page, so it still shows page 0.
        assertEquals(0, ((ViewPager) row(2).findViewById(R.id.image_pager)).getCurrentItem());
        // An item with no images hides both its pager and its dots.
        assertEquals(View.GONE, visibility(3, R.id.image_pager));   // no images
        assertEquals(View.GONE, visibility(3, R.id.page_indicator_layout));

        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge matches the pager's scroll position is the one on screen,
            // and only its image is clicked.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).findViewById(R.id.zoomableImage).performClick();
        }
        Intent fullscreen = shadowOf(detail).getNextStartedActivity();
        // The expected image URL is profile_image_base_url with "profile/" replaced by the large
        // reverse image's file name.
        assertEquals(url(R.string.profile_image_base_url, "").replace("profile/", "41001031-rev_large.jpg"),
                fullscreen.getStringExtra("image"));
        FullscreenImageActivity image = TestSupport.launch(FullscreenImageActivity.class, fullscreen);
        ImageView photo = image.findViewById(R.id.zoomableImage);
        // The image loads after the launch, so the test waits until the view has a drawable.
        TestSupport.waitUntil(() -> photo.getDrawable() != null);
        photo.performClick();
        // Tapping the full-screen image starts no further activity.
        assertEquals(null, shadowOf(image).getNextStartedActivity());
    }

    @Test
    public void certAndValueLinksFollowCoinOrBanknote() throws Exception {
        open("4100104");
        // The first item uses the coin cert and value links, and the second item uses the banknote
        // ones, whose value URL takes an extra argument.
        assertEquals(url(R.string.cert_base_url, "41001041"), clickAndView(1, R.id.verify_cert_button));
        assertEquals(url(R.string.coinfacts_base_url, "7297"), clickAndView(1, R.id.value_button));
        assertEquals(url(R.string.cert_banknote_base_url, "41001042"), clickAndView(2, R.id.verify_cert_button));
        assertEquals(url(R.string.valueview_base_url, "1520", 58), clickAndView(2, R.id.value_button));
        // This order has no invoice, so its download button stays hidden.
        assertEquals(View.GONE, visibility(0, R.id.download_invoice_button));
    }

    @Test
    public void shopShowsExactListingsAndASecondTapHidesThem() throws Exception {
        open("4100103");
        View item = row(1);
        RecyclerView carousel = item.findViewById(R.id.ebay_carousel);
        item.findViewById(R.id.shop_button).performClick();
        // Listings arrive after the tap, so the test waits for the carousel to fill.
        TestSupport.waitUntil(() -> carousel.getChildCount() > 0);
        assertEquals(View.GONE, item.findViewById(R.id.ebay_loading_view).getVisibility());
        // Exactly one listing is expected for this coin.
        assertEquals(1, carousel.getAdapter().getItemCount());
        View card = carousel.getChildAt(0);
        assertEquals("1881-S Silver Dollar MS65, graded", text(card, R.id.title));
        assertEquals("Buy now $145.00", text(card, R.id.price));
        assertTrue(clickAndView(card.findViewById(R.id.carouselCardView)).endsWith("/market/item/LS-5003"));
        // A second tap on the same button hides the carousel again.
        item.findViewById(R.id.shop_button).performClick();
        assertEquals(View.GONE, carousel.getVisibility());

        open("4100106");   // no listing of this coin: the carousel stays hidden
        View loading = row(1).findViewById(R.id.ebay_loading_view);
        row(1).findViewById(R.id.shop_button).performClick();
        // When no listing comes back, the loading view is hidden and the carousel is never shown.
        TestSupport.waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, visibility(1, R.id.ebay_carousel));
    }

    private void assertMenu(Menu menu, boolean share, boolean unshare, boolean link) {
        // Each flag is the expected visibility of one toolbar item: share, unshare and the
        // share-link item.
        assertEquals(share, menu.findItem(R.id.action_share_order).isVisible());
        assertEquals(unshare, menu.findItem(R.id.action_unshare_order).isVisible());
        assertEquals(link, menu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void shareTogglesOnTheServerAndOffersTheLink() throws Exception {
        // The order's public URL, which the server should answer without a token only while the
        // order is shared.
        String anyone = url(R.string.order_detail_url) + "4100101";
        open("4100101");
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        try {
            assertMenu(menu, true, false, false);
            menu.performIdentifierAction(R.id.action_share_order, 0);
            // The menu changes only after the server has answered the share call.
            TestSupport.waitUntil(() -> menu.findItem(R.id.action_unshare_order).isVisible());
            assertMenu(menu, false, true, true);
            // A 200 without a token shows that the server now treats the order as shared.
            assertEquals(200, status("GET", anyone, null));

            menu.performIdentifierAction(R.id.action_share, 0);
            // The share link goes through a chooser, and its wrapped ACTION_SEND carries the link
            // as text.
            Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(url(R.string.share_order_url, "4100101"), send.getStringExtra(Intent.EXTRA_TEXT));

            menu.performIdentifierAction(R.id.action_unshare_order, 0);
            TestSupport.waitUntil(() -> menu.findItem(R.id.action_share_order).isVisible());
            assertMenu(menu, true, false, false);
            // After unsharing, the same request without a token gets 403.
            assertEquals(403, status("GET", anyone, null));
        } finally {
            // If a failed step left the order reachable without a token, posts to the share_order
            // endpoint of 880101, so later tests do not start with it shared.
            if (status("GET", anyone, null) == 200) {
                status("POST", url(R.string.share_order, "880101"), TestSupport.ADA_TOKEN);
            }
        }
    }

    @Test
    public void sharedLinkOpensASharedOrderForAnyone() {
        TestSupport.signIn("");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url(R.string.share_order_url, "4100103")));
        // The manifest's intent filters must route the share link to the order detail screen.
        assertEquals(OrderDetailActivity.class.getName(),
                TestSupport.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        open(link);
        // The shared order loads from the link alone and shows the same header as when opened by
        // number.
        assertEquals("Submission 7700103 · Order 4100103", text(row(0), R.id.submission_no));
    }

    @Test
    public void forbiddenOrders() {
        // The link of someone else's order that is not shared leads to onboarding
        detail = TestSupport.launch(OrderDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url(R.string.share_order_url, "4200201"))));
        // An unshared link to another account's order sends the user to onboarding.
        assertEquals(OnboardingActivity.class.getName(), TestSupport.nextStarted(detail).getComponent().getClassName());

        // Someone else's order, by number, is not public
        detail = TestSupport.launch(OrderDetailActivity.class,
                new Intent(TestSupport.app(), OrderDetailActivity.class).putExtra("orderno", "4200202"));
        // By number, the same kind of order only gets a toast, and the wait covers the server's
        // delayed refusal.
        TestSupport.waitUntil(() -> detail.getString(R.string.not_public_order).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner is hidden after the refusal, so the screen does not keep showing a load in
        // progress.
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
    }
}
