/*
 * Builds the account home screen, where onCreateView only binds views and the email button, and
 * onResume then fills or refreshes each card in turn: remote banner, dismissible quarterly
 * special, welcome and membership card, recent and pending orders, coin and banknote turnaround
 * tabs, the shows carousel and the package tracker. Membership and profile data come from the
 * arguments bundle written by newInstance, so the fragment has to be created through it.
 * Everything else arrives through asynchronous NetworkHelper or Firebase callbacks, which switch
 * progress bars, shimmer and card visibility. Every NetworkHelper request is tagged with TAG so
 * onPause can cancel them all. Turnaround responses are cached in fields for tab switching, and
 * two preference stores keep the quarterly-special dismissal and a resume counter that triggers an
 * in-app review request on every third resume.
 */
package orders;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.browser.customtabs.CustomTabsIntent;

import app.adapters.RecentOrderAdapter;
import app.adapters.ShowAdapter;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.CustomTabsHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.brimenia.myaccount.models.home.BanknoteTurnaroundTimesModel;
import com.brimenia.myaccount.models.home.MembershipModel;
import com.brimenia.myaccount.models.home.PackageTrackerModel;
import com.brimenia.myaccount.models.home.RecentOrderModel;
import com.brimenia.myaccount.models.home.ShowModel;
import com.brimenia.myaccount.models.home.TurnaroundTimesModel;
import com.brimenia.myaccount.models.orders.OrderModel;
import com.brimenia.myaccount.models.profile.ProfileModel;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {
    /**
     * Used as the log and event prefix, as the dialog tag, and as the request tag that onPause
     * hands to cancelPendingRequests, so any new NetworkHelper call here should pass it too or it
     * will not be cancelled.
     */
    private static final String TAG = "HomeFragment";

    private ProgressBar recentOrdersProgress;
    private RecyclerView recentOrdersRecyclerView;
    private RecyclerView showsRecyclerView;
    private List<RecentOrderModel> recentOrders = new ArrayList<>();
    /**
     * Null until the first shows response arrives; onRequestPermissionsResult checks it before
     * retrying the calendar action.
     */
    private ShowAdapter showsAdapter = null;
    private ShimmerFrameLayout shimmerViewContainer;
    private TextView noRecentOrdersText;
    private Button pendingOrdersButton;

    private TextView expireDay;
    private TextView expireYear;
    private TextView daysRemaining;
    private TextView accountStatus;
    private TextView memberSince;
    private TextView vouchers;

    private TextView usEconomy;
    private TextView usRegular;
    private TextView usExpress;
    private TextView usModernGold;
    private TextView usModern;
    private TextView worldEconomy;
    private TextView worldModernGold;
    private TextView worldExpress;
    private TextView worldRegular;
    private TextView worldModern;

    private View quarterlySpecial;
    private TextView specialEndDate;
    private ImageButton dismissButton;
    private Button emailButton;
    private Button showDirectionsButton;

    private ImageButton collectorsClubUpsell;
    private LinearLayout membershipDashboardContainer;
    private TextView welcomeText;
    private ImageButton bannerImage;
    private View bannerCard;
    private View welcomeCard;
    private View showsCard;

    private MaterialEditText packageTrackerField;
    private TextView packageTrackerResult;
    private Button packageTrackerSearch;
    private ImageButton packageTrackerInfo;

    //Turnaround times
    private View turnaroundTimesCard;
    private TabLayout turnaroundTabs;
    private View turnaroundCoins;
    private View turnaroundBanknotes;
    private LinearLayout coinsContainer;
    private LinearLayout banknotesContainer;
    private ProgressBar coinsProgress;
    private ProgressBar banknotesProgress;

    //Banknotes
    private TextView rarity;
    private TextView highValue;
    private TextView express;
    private TextView regular;
    private TextView specialIssues;
    private TextView value;
    private TextView economy;
    private TextView modern;
    private TextView bulkConsecutive;
    private TextView bulkNonConsecutive;
    private TextView reholder;
    private TextView highValueReholder;

    /**
     * Last coin turnaround response, null until one loads; while it is null, selecting the Coins
     * tab fetches again instead of redrawing from this cache.
     */
    private TurnaroundTimesModel turnaroundTimes = null;
    /**
     * Banknote counterpart of turnaroundTimes, filled by onBanknoteTurnaroundLoaded and read by
     * the Banknotes tab to skip a second request.
     */
    private BanknoteTurnaroundTimesModel banknoteTurnaroundTimes = null;

    /**
     * Only entries longer than seven characters reach the network: a seven-character entry shows
     * the red too-short message and makes no request, while an eight-character one goes to
     * getPackageTracker, whose answer lands in showPackageTrackerResult or onPackageTrackerError.
     */
    private void trackPackage(View v) {
        if(packageTrackerField.getText().toString().length() > 7) {
            NetworkHelper.getPackageTracker(getActivity(), packageTrackerField.getText().toString(), TAG, this::showPackageTrackerResult, this::onPackageTrackerError);
        }
        else {
            packageTrackerResult.setTextColor(getResources().getColor(R.color.red_accent));
            packageTrackerResult.setText(getString(R.string.package_tracker_too_short));
            packageTrackerResult.setVisibility(View.VISIBLE);
            EventLogger.logEvent(TAG, "track_package_too_short");
        }
    }

    /**
     * Static help dialog; closing it only cancels the dialog and changes no state.
     */
    private void showPackageTrackerInfo(View v) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.package_tracker_title))
                .setMessage(getString(R.string.package_tracker_info_message))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.close), (dialog, id) -> dialog.cancel())

                .create()
                .show();
    }

    /**
     * The builder comes from setupQuarterlySpecial, so the page opens with the primary toolbar
     * color and its title shown.
     */
    private void openQuarterlySpecial(CustomTabsIntent.Builder builder, View v) {
        EventLogger.logEvent(TAG, "quarterly_special_banner");
        CustomTabsHelper.openCustomTab(getActivity(),
                builder.build(),
                Uri.parse(getString(R.string.quarterly_special_url)),
                null);
    }

    /**
     * Hides the card and saves the current quarter's end date as text in the activity's private
     * preferences; setupQuarterlySpecial parses that text back with the same df, so both must use
     * one pattern.
     */
    private void hideQuarterlySpecial(SimpleDateFormat df, View v) {
        EventLogger.logEvent(TAG, "hide_quarterly_special");

        quarterlySpecial.setVisibility(View.GONE);
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putString(getString(R.string.quarterly_special_banner_key), df.format(getQuarterlySpecialEndDate()))
                .apply();
    }

    /**
     * Callback for getPendingOrders. An empty array hides the button; otherwise the label carries
     * the count and the click opens the dialog with this exact array, so each new response
     * replaces the listener with fresh data.
     */
    private void showPendingOrdersButton(OrderModel[] orders) {
        if(orders.length > 0) {
            pendingOrdersButton.setVisibility(View.VISIBLE);
            pendingOrdersButton.setText(getString(R.string.pending_orders_count_title, orders.length));
            pendingOrdersButton.setOnClickListener(v -> openPendingOrders(orders, v));
        }
        else {
            pendingOrdersButton.setVisibility(View.GONE);
        }
    }

    /**
     * On failure the button is hidden rather than leaving a stale count from an earlier resume.
     */
    private void onPendingOrdersError(VolleyError error) {
        error.printStackTrace();
        pendingOrdersButton.setVisibility(View.GONE);
    }

    /**
     * Uses the activity's platform FragmentManager rather than the support-library one.
     */
    private void openPendingOrders(OrderModel[] orders, View v) {
        EventLogger.logEvent(TAG, "show_pending_orders");

        FragmentManager fm = getActivity().getFragmentManager();
        PendingOrdersDialogFragment.newInstance(orders).show(fm,
                TAG);
    }

    /**
     * Success callback of getShowsList: stops the shimmer placeholder started by loadShows and
     * reveals the carousel. The adapter and horizontal layout manager are only built while an
     * activity is attached, since both need it as context; each response builds a new adapter and
     * replaces showsAdapter.
     */
    private void showShows(ShowModel[] shows) {
        shimmerViewContainer.setVisibility(View.GONE);
        shimmerViewContainer.stopShimmer();
        showsRecyclerView.setVisibility(View.VISIBLE);
        showsCard.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            showsAdapter = new ShowAdapter(this, getActivity(), Arrays.asList(shows));
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            showsRecyclerView.setLayoutManager(layoutManager);
            showsRecyclerView.setHasFixedSize(true);
            showsRecyclerView.setAdapter(showsAdapter);
        }
    }

    /**
     * On error the whole shows card is hidden, not just the list, so no empty carousel remains.
     */
    private void onShowsError(VolleyError error) {
        shimmerViewContainer.setVisibility(View.GONE);
        shimmerViewContainer.stopShimmer();
        showsCard.setVisibility(View.GONE);
    }

    /**
     * Launches the review flow only if the info request succeeded and the activity is still
     * running, because launchReviewFlow needs a live activity.
     */
    private void onReviewInfoReady(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful() && getActivity() != null && !getActivity().isFinishing()) {
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
            flow.addOnCompleteListener(task1 -> {
                // Nothing to do once the review flow has finished.
            });
        }
    }

    /**
     * Both models travel as Serializable arguments, which the framework keeps when it recreates
     * the fragment; getMembership and getProfile read them back under the same keys.
     */
    public static HomeFragment newInstance(MembershipModel membership, ProfileModel profile) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("membership", membership);
        args.putSerializable("profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Only finds views and wires the email button; all other listeners and data loading happen in
     * onResume, so they are redone each time the screen returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        welcomeCard = v.findViewById(R.id.welcomeCard);
        showsCard = v.findViewById(R.id.showsCard);
        recentOrdersProgress = v.findViewById(R.id.recentOrdersProgress);
        recentOrdersRecyclerView = v.findViewById(R.id.recent_orders_recyclerview);
        showsRecyclerView = v.findViewById(R.id.shows_recyclerview);
        expireDay = v.findViewById(R.id.expireDay);
        vouchers= v.findViewById(R.id.vouchers);
        expireYear = v.findViewById(R.id.expireYear);
        daysRemaining = v.findViewById(R.id.daysRemaining);
        memberSince = v.findViewById(R.id.memberSince);
        accountStatus = v.findViewById(R.id.accountStatus);

        usEconomy = v.findViewById(R.id.usEconomy);
        usRegular = v.findViewById(R.id.usRegular);
        usExpress = v.findViewById(R.id.usExpress);
        usModern = v.findViewById(R.id.usModern);
        usModernGold = v.findViewById(R.id.usModernGold);

        worldEconomy = v.findViewById(R.id.worldEconomy);
        worldExpress = v.findViewById(R.id.worldExpress);
        worldModern = v.findViewById(R.id.worldModern);
        worldRegular = v.findViewById(R.id.worldRegular);
        worldModernGold = v.findViewById(R.id.worldModernGold);

        quarterlySpecial = v.findViewById(R.id.quarterlySpecial);
        dismissButton = v.findViewById(R.id.dismiss_button);
        emailButton = v.findViewById(R.id.email_button);
        welcomeText = v.findViewById(R.id.welcome_text);
        showDirectionsButton = v.findViewById(R.id.show_directions_button);
        collectorsClubUpsell = v.findViewById(R.id.collectors_club_upsell);
        membershipDashboardContainer = v.findViewById(R.id.membership_dashboard_container);
        noRecentOrdersText = v.findViewById(R.id.no_recent_orders);
        shimmerViewContainer = v.findViewById(R.id.shimmer_view_container);
        specialEndDate = v.findViewById(R.id.special_end_date);
        turnaroundTimesCard = v.findViewById(R.id.turnaroundTimesCard);
        pendingOrdersButton = v.findViewById(R.id.pending_orders_button);
        packageTrackerField = v.findViewById(R.id.package_tracker_field);
        packageTrackerResult = v.findViewById(R.id.package_tracker_result);
        packageTrackerSearch = v.findViewById(R.id.package_tracker_search);
        packageTrackerInfo = v.findViewById(R.id.package_tracker_info);

        //Banknotes
        rarity = v.findViewById(R.id.rarity);
        highValue = v.findViewById(R.id.high_value);
        express = v.findViewById(R.id.express);
        regular = v.findViewById(R.id.regular);
        specialIssues = v.findViewById(R.id.special_issues);
        value = v.findViewById(R.id.value);
        economy = v.findViewById(R.id.economy);
        modern = v.findViewById(R.id.modern);
        bulkConsecutive = v.findViewById(R.id.bulk_consecutive);
        bulkNonConsecutive = v.findViewById(R.id.bulk_non_consecutive);
        reholder = v.findViewById(R.id.reholder);
        highValueReholder = v.findViewById(R.id.high_value_reholder);

        bannerImage = v.findViewById(R.id.banner_image);
        bannerCard = v.findViewById(R.id.bannerCard);
        turnaroundTabs = v.findViewById(R.id.turnaround_times_tabs);
        turnaroundCoins = v.findViewById(R.id.turnaround_times_coins);
        turnaroundBanknotes = v.findViewById(R.id.turnaround_times_banknotes);
        coinsContainer = v.findViewById(R.id.turnaround_times_coins_container);
        banknotesContainer = v.findViewById(R.id.turnaround_times_banknotes_container);
        coinsProgress = v.findViewById(R.id.turnaround_times_coins_progress);
        banknotesProgress = v.findViewById(R.id.turnaround_times_banknotes_progress);

        //Event Listeners
        emailButton.setOnClickListener(this::sendEmail);

        return v;
    }

    /**
     * Redraws the banknote panel from banknoteTurnaroundTimes, which must already be non-null;
     * onBanknoteTurnaroundLoaded and the tab listener ensure that before calling. Both spinners
     * and the coin panel are hidden first.
     */
    private void showBanknoteTurnaroundTimes() {
        turnaroundCoins.setVisibility(View.GONE);
        coinsProgress.setVisibility(View.GONE);

        turnaroundBanknotes.setVisibility(View.VISIBLE);
        banknotesProgress.setVisibility(View.GONE);

        //Banknotes
        rarity.setText(banknoteTurnaroundTimes.getRarity());
        highValue.setText(banknoteTurnaroundTimes.getHighValue());
        express.setText(banknoteTurnaroundTimes.getExpress());
        regular.setText(banknoteTurnaroundTimes.getRegular());
        specialIssues.setText(banknoteTurnaroundTimes.getSpecialIssues());
        value.setText(banknoteTurnaroundTimes.getValue());
        economy.setText(banknoteTurnaroundTimes.getEconomy());
        modern.setText(banknoteTurnaroundTimes.getModern());
        bulkConsecutive.setText(banknoteTurnaroundTimes.getBulkConsecutive());
        bulkNonConsecutive.setText(banknoteTurnaroundTimes.getBulkNonConsecutive());
        reholder.setText(banknoteTurnaroundTimes.getReholder());
        highValueReholder.setText(banknoteTurnaroundTimes.getHighValueReholder());
    }

    /**
     * Coin counterpart of showBanknoteTurnaroundTimes: hides the banknote panel and both spinners,
     * then fills the US and world rows from turnaroundTimes, which must already be set.
     */
    private void showCoinTurnaroundTimes() {
        turnaroundBanknotes.setVisibility(View.GONE);
        banknotesProgress.setVisibility(View.GONE);

        turnaroundCoins.setVisibility(View.VISIBLE);
        coinsProgress.setVisibility(View.GONE);

        usRegular.setText(turnaroundTimes.getUsRegular());
        usEconomy.setText(turnaroundTimes.getUsEconomy());
        usExpress.setText(turnaroundTimes.getUsExpress());
        usModern.setText(turnaroundTimes.getUsModern());
        usModernGold.setText(turnaroundTimes.getUsModernGold());
        worldRegular.setText(turnaroundTimes.getWorldRegular());
        worldModern.setText(turnaroundTimes.getWorldModern());
        worldExpress.setText(turnaroundTimes.getWorldExpress());
        worldEconomy.setText(turnaroundTimes.getWorldEconomy());
        worldModernGold.setText(turnaroundTimes.getWorldModernGold());
    }

    /**
     * Dealers get no welcome card at all. Others see their name and then either the membership
     * dashboard, when the subscription is valid, or the join upsell with an inactive status.
     */
    private void updateMembershipCard() {
        //Membership details
        if(getProfile().getIsDealer()) {
            welcomeCard.setVisibility(View.GONE);
        }
        else {
            welcomeCard.setVisibility(View.VISIBLE);
            welcomeText.setText(getString(R.string.welcome_text, getProfile().getName()));

            if (getMembership().getHasValidSubscription()) {
                //Show the dashboard
                collectorsClubUpsell.setVisibility(View.GONE);
                membershipDashboardContainer.setVisibility(View.VISIBLE);

                //Set the status
                accountStatus.setText(getString(R.string.status_active));

                //Set details
                memberSince.setText(getString(R.string.member_since, getMembership().getMembershipStartYear()));
                daysRemaining.setText(getMembership().getDaysToExpire());
                expireDay.setText(getMembership().getExpireDate());
                // The year cell shows the first four characters of the full expiry date, so that
                // value is expected to begin with the year.
                expireYear.setText(getMembership().getExpireDateFull().substring(0, 4));
                // Converted to text because setText with an int would be read as a string resource
                // id.
                vouchers.setText(String.valueOf(getMembership().getVoucherCount()));
            }
            else {
                //Show the upsell
                collectorsClubUpsell.setVisibility(View.VISIBLE);
                membershipDashboardContainer.setVisibility(View.GONE);
                accountStatus.setText(getString(R.string.status_inactive));

                // Only the inactive branch wires the upsell click; in the active branch the upsell
                // is hidden.
                collectorsClubUpsell.setOnClickListener(this::onCollectorsClubClick);
            }
        }
    }

    /**
     * Reads the database root once with a single-value listener, not a live subscription, and
     * takes the image URL, link URL and enabled flag from the banner node's children.
     */
    private void loadBanner() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference();
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Defaults used when a key is missing: empty URLs and a disabled banner.
                String imageUrl = "";
                String url = "";
                boolean isEnabled = false;

                // If the fragment was detached before the data came back, the loop is skipped,
                // isEnabled stays false and the card is hidden, so Glide and the click listener
                // are never set up without an activity.
                if(isAdded() && getActivity() != null) {
                    //Read the banner settings from the snapshot's children
                    for (DataSnapshot banner : dataSnapshot.child("pcgs-banner").getChildren()) {
                        if (banner.getKey().equals("banner-image-url")) {
                            imageUrl = banner.getValue(String.class);
                        } else if (banner.getKey().equals("banner-link-url")) {
                            url = banner.getValue(String.class);
                        } else if (banner.getKey().equals("enabled")) {
                            isEnabled = banner.getValue(Boolean.class);
                        }
                    }
                }

                // The card shows only when the enabled key was found and true; otherwise it is
                // hidden on every load.
                if(isEnabled) {
                    bannerCard.setVisibility(View.VISIBLE);
                    Glide.with(getActivity())
                            .load(imageUrl)
                            .into(bannerImage);
                    // url is reassigned inside the loop, so it is copied to a final local that the
                    // click lambda can capture.
                    final String finalUrl = url;
                    bannerImage.setOnClickListener(view -> {
                        EventLogger.logEvent(TAG, "banner_link");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
                    });
                }
                else {
                    bannerCard.setVisibility(View.GONE);
                }
            }

            // A cancelled read leaves the banner card in whatever state it already had.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Runs on every resume; setOnClickListener replaces the previous listener, so clicks are never
     * handled twice.
     */
    private void setupPackageTracker() {
        packageTrackerSearch.setOnClickListener(this::trackPackage);
        packageTrackerInfo.setOnClickListener(this::showPackageTrackerInfo);
    }

    /**
     * Non-dealers see the banner until they dismiss it. Dismissal saves the current quarter's end
     * date, and the banner comes back once three days have passed after that date. For example,
     * dismissed in May, it saves June 30 and stays hidden until the start of July 3. Any
     * exception, such as unparsable saved text, hides it.
     */
    private void setupQuarterlySpecial() {
        //Quarterly Special
        if(getProfile().getIsDealer()) {
            //Hide the special for dealers
            quarterlySpecial.setVisibility(View.GONE);
        }
        else {
            // Must match the pattern hideQuarterlySpecial saves with, because the stored text is
            // parsed back with this same object.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

            int colorPrimary = getResources().getColor(R.color.color_primary);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(colorPrimary);
            builder.setShowTitle(true);

            //Get saved KV-pair
            //If it doesn't exist, show the special
            //If it exists, compare the current date against the saved date + 3 days
            //If it's 3 days into the next quarter, show special
            //Otherwise hide it
            try {
                //Generate dates
                String savedDate = getActivity().getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.quarterly_special_banner_key), "");
                // Despite its name, this is the current quarter's end date, shown in the banner
                // message, not the stored value.
                String savedDateFormatted = df.format(getQuarterlySpecialEndDate());

                // An empty string is the default from getString, meaning the banner was never
                // dismissed on this activity's preferences.
                if(savedDate.isEmpty()) {
                    //No saved date yet, so show the banner
                    specialEndDate.setText(getString(R.string.quarterly_special_message, savedDateFormatted));
                    quarterlySpecial.setVisibility(View.VISIBLE);
                }
                else {
                    // The parsed date is midnight at the start of the saved day, so adding three
                    // days gives midnight three days later.
                    Date savedDateObj = df.parse(savedDate);
                    Log.d(TAG, savedDate);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(savedDateObj);
                    cal.add(Calendar.DATE, 3);
                    Date expireDate = cal.getTime();

                    Date today = new Date();
                    // Example: saved June 30, expireDate is July 3 at 00:00, so the banner stays
                    // hidden through July 2 and shows from the first moment of July 3.
                    if(today.after(expireDate)) {
                        //3 days into the next qtr. Show the banner
                        specialEndDate.setText(getString(R.string.quarterly_special_message, savedDateFormatted));
                        quarterlySpecial.setVisibility(View.VISIBLE);
                    }
                    else {
                        //Still within the 3 days. Hide the banner
                        quarterlySpecial.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                quarterlySpecial.setVisibility(View.GONE);
            }

            // Listeners are attached even when the banner ended up hidden, so they are ready if it
            // becomes visible on a later resume.
            quarterlySpecial.setOnClickListener(v -> openQuarterlySpecial(builder, v));
            dismissButton.setOnClickListener(v -> hideQuarterlySpecial(df, v));
        }
    }

    /**
     * Pending orders are fetched over the network independently, while recent orders come straight
     * from the membership arguments with no request.
     */
    private void loadRecentOrders() {
        NetworkHelper.getPendingOrders(getActivity(), TAG, this::showPendingOrdersButton, this::onPendingOrdersError);

        if(getMembership().getRecentOrderList().size() > 0) {
            noRecentOrdersText.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recentOrdersRecyclerView.setLayoutManager(layoutManager);
            recentOrdersRecyclerView.setHasFixedSize(true);

            // A new adapter is built on every resume from the same argument list, and
            // notifyDataSetChanged right after setAdapter forces a full redraw.
            RecyclerView.Adapter adapter = new RecentOrderAdapter(getActivity(), getMembership().getRecentOrderList());

            recentOrdersRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        else {
            //Show a message saying that there aren't any recent orders
            noRecentOrdersText.setVisibility(View.VISIBLE);
            recentOrdersRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The shimmer placeholder runs until showShows or onShowsError stops it and hides it.
     */
    private void loadShows() {
        showsRecyclerView.setVisibility(View.GONE);
        shimmerViewContainer.setVisibility(View.VISIBLE);
        shimmerViewContainer.startShimmer();

        NetworkHelper.getShowsList(getActivity(), TAG, this::showShows, this::onShowsError);
    }

    /**
     * While the request is in flight only the banknote spinner is visible; the response goes to
     * onBanknoteTurnaroundLoaded or onBanknoteTurnaroundError.
     */
    private void loadBanknoteTurnaroundTimes() {
        turnaroundCoins.setVisibility(View.GONE);
        coinsProgress.setVisibility(View.GONE);

        turnaroundBanknotes.setVisibility(View.GONE);
        banknotesProgress.setVisibility(View.VISIBLE);

        NetworkHelper.getObject(getActivity(), TAG, getString(R.string.turnaround_times_banknotes_url), BanknoteTurnaroundTimesModel.class, this::onBanknoteTurnaroundLoaded, this::onBanknoteTurnaroundError);
    }

    /**
     * Rebuilt on every resume: clearing listeners and tabs first keeps repeated resumes from
     * adding duplicate tabs or stacking listeners. Tabs are added before the listener exists, so
     * any selection made while adding does not fire it. Coins are always refetched here, ignoring
     * the cache, and the selection returns to Coins.
     */
    private void setupTurnaroundTabs() {
        turnaroundTabs.clearOnTabSelectedListeners();
        turnaroundTabs.removeAllTabs();
        turnaroundTabs.addTab(turnaroundTabs.newTab().setText("Coins"));
        turnaroundTabs.addTab(turnaroundTabs.newTab().setText("Banknotes"));

        turnaroundTabs.setTabGravity(TabLayout.GRAVITY_FILL);

        loadCoinTurnaroundTimes();

        turnaroundTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is Coins and any other position is Banknotes; a cached response is
                // redrawn without a request, otherwise it is fetched.
                if(tab.getPosition() == 0) {
                    //Coins
                    if (turnaroundTimes != null) {
                        showCoinTurnaroundTimes();
                    }
                    else {
                        loadCoinTurnaroundTimes();
                    }
                }
                else {
                    //Banknotes
                    if (banknoteTurnaroundTimes != null) {
                        showBanknoteTurnaroundTimes();
                    }
                    else {
                        loadBanknoteTurnaroundTimes();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Hides both panels and the banknote spinner and shows only the coin spinner until
     * onCoinTurnaroundLoaded or onCoinTurnaroundError replaces it.
     */
    private void loadCoinTurnaroundTimes() {
        turnaroundBanknotes.setVisibility(View.GONE);
        banknotesProgress.setVisibility(View.GONE);

        turnaroundCoins.setVisibility(View.GONE);
        coinsProgress.setVisibility(View.VISIBLE);

        NetworkHelper.getObject(getActivity(), TAG, getString(R.string.turnaround_times_coins_url), TurnaroundTimesModel.class, this::onCoinTurnaroundLoaded, this::onCoinTurnaroundError);
    }

    /**
     * Requests the Play in-app review info and passes the result to onReviewInfoReady; the review
     * API itself decides whether a dialog actually appears.
     */
    private void requestAppReview() {
        // Ask the user if they want to leave a review:
        if(getActivity() != null && !getActivity().isFinishing()) {
            ReviewManager manager = ReviewManagerFactory.create(getActivity());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> onReviewInfoReady(manager, task));
        }
    }

    /**
     * Returns the last day of the current calendar quarter, keeping the current time of day.
     * Months are zero-based: in May MONTH is 4, 4/3 is 1, and 1*3+2 is 5, which is June, whose
     * actual maximum is 30, so the result is June 30.
     */
    private Date getQuarterlySpecialEndDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        //Current quarter
        int currQuarter = cal.get(Calendar.MONTH)/3;
        int currLastMonth = currQuarter * 3 + 2;

        // Start from the first day so the month change cannot roll over into the next month
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, currLastMonth);
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Caches the response before drawing, so later Banknotes tab selections redraw without a
     * request.
     */
    private void onBanknoteTurnaroundLoaded(BanknoteTurnaroundTimesModel response) {
        banknoteTurnaroundTimes = response;
        showBanknoteTurnaroundTimes();
    }

    /**
     * Hides the panel and spinner and shows a generic error; the cache stays null, so selecting
     * the tab again retries.
     */
    private void onBanknoteTurnaroundError(VolleyError error) {
        turnaroundBanknotes.setVisibility(View.GONE);
        banknotesProgress.setVisibility(View.GONE);
        AppHelper.showGenericError(getActivity());
    }

    /**
     * Caches the coin response and draws it; later Coins tab selections reuse this until the next
     * resume refetches.
     */
    private void onCoinTurnaroundLoaded(TurnaroundTimesModel response) {
        turnaroundTimes = response;
        showCoinTurnaroundTimes();
    }

    /**
     * Hides the coin panel and spinner and shows a generic error; turnaroundTimes stays null, so
     * the next Coins selection retries.
     */
    private void onCoinTurnaroundError(VolleyError error) {
        turnaroundCoins.setVisibility(View.GONE);
        coinsProgress.setVisibility(View.GONE);
        AppHelper.showGenericError(getActivity());
    }

    /**
     * Builds a pre-addressed email with the customer number in the subject and device info in the
     * body; the chooser lets the user pick an app, and when none can handle it a short snackbar is
     * shown instead.
     */
    private void sendEmail(View v) {
        EventLogger.logEvent(TAG, "send_email_card");

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(getString(R.string.email_type));
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.pcgs_email)});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_subject_customerno), getProfile().getCustomerNo()));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, AppHelper.getDeviceInfo(getActivity()));

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_message)));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.email_error), Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens the join page in a custom tab styled like the quarterly special, with the primary
     * toolbar color and page title.
     */
    private void onCollectorsClubClick(View v) {
        EventLogger.logEvent(TAG, "collectors_club_banner");

        //Open the join page
        int colorPrimary = getResources().getColor(R.color.color_primary);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(colorPrimary);
        builder.setShowTitle(true);

        CustomTabsHelper.openCustomTab(getActivity(),
                builder.build(),
                Uri.parse(getString(R.string.join_url)),
                null);
    }

    /**
     * A found package shows its event date in green, reformatted from yyyy-MM-dd'T'HH:mm:ss to
     * MM/dd/yyyy; if parsing fails the success message still appears with an empty date. A missing
     * package shows red text with the number of days searched.
     */
    private void showPackageTrackerResult(PackageTrackerModel response) {
        if (response.getPackageFound()) {
            //Success
            //Format the date
            String eventDate = "";
            try {
                // The input pattern has no zone, so the time is read in the device's default time
                // zone and locale.
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date dt = input.parse(response.getPackageDate());
                SimpleDateFormat output = new SimpleDateFormat("MM/dd/yyyy");
                eventDate = output.format(dt);

            } catch (Exception e) {
                eventDate = "";
            }

            packageTrackerResult.setTextColor(getResources().getColor(R.color.green_accent));
            packageTrackerResult.setText(getString(R.string.package_tracker_success, eventDate));
            packageTrackerResult.setVisibility(View.VISIBLE);
            EventLogger.logEvent(TAG, "track_package_found");
        } else {
            //Error
            packageTrackerResult.setTextColor(getResources().getColor(R.color.red_accent));
            packageTrackerResult.setText(getString(R.string.package_tracker_error, response.getSearchDays()));
            packageTrackerResult.setVisibility(View.VISIBLE);
            EventLogger.logEvent(TAG, "track_package_not_found");
        }
    }

    /**
     * Network failures reuse the same result line with a generic error, logged separately from the
     * not-found case.
     */
    private void onPackageTrackerError(VolleyError error) {
        packageTrackerResult.setTextColor(getResources().getColor(R.color.red_accent));
        packageTrackerResult.setText(getString(R.string.generic_error));
        packageTrackerResult.setVisibility(View.VISIBLE);
        EventLogger.logEvent(TAG, "track_package_error");

    }

    /**
     * Cancels this fragment's tagged NetworkHelper requests when the screen is left; onResume
     * starts them all again.
     */
    @Override
    public void onPause() {
        super.onPause();
        NetworkHelper.cancelPendingRequests(getActivity(), TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 99 is handled: when granted, the shows adapter retries its calendar
        // action for the selected show, and denial or any other code does nothing.
        switch (requestCode) {
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if(showsAdapter != null) {
                        showsAdapter.addToCalendar(showsAdapter.getSelectedIndex());
                    }
                    EventLogger.logEvent(TAG, "update_profile_image_camera");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each resume reloads every card in this order, relying on onPause having cancelled the
     * previous requests.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadBanner();
        setupQuarterlySpecial();
        updateMembershipCard();
        loadRecentOrders();
        setupTurnaroundTabs();

        loadShows();

        setupPackageTracker();

        //Request app review, if applicable
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Counts resumes in shared preferences named after the package.
            SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            // The counter lives in preferences named after the package, separate from the activity
            // preferences used for the quarterly banner, and it persists across launches.
            int reviewAppCount = pref.getInt("reviewAppCount", 0);
            reviewAppCount++;
            pref.edit().putInt("reviewAppCount", reviewAppCount).apply();

            // Example: resumes 1 and 2 do nothing, resume 3 requests a review, then 6, 9 and so
            // on.
            if (reviewAppCount % 3 == 0) {
                requestAppReview();
            }
        }
    }

    /**
     * Both getters read the arguments set by newInstance; if the fragment was made another way,
     * getArguments returns null and the call throws.
     */
    public MembershipModel getMembership() {
        return (MembershipModel)getArguments().getSerializable("membership");
    }

    public ProfileModel getProfile() {
        return (ProfileModel)getArguments().getSerializable("profile");
    }
}
