/*
 * Shows the user's orders in a list fetched over the network. The list can be narrowed by a
 * spinner of years and "last N months" ranges, or searched from a SearchView in the options menu.
 * onCreateView requests the year list, setupFilters fills the spinner, each spinner choice calls
 * loadOrdersByFilter, and showOrders displays the result. A submitted search replaces the list and
 * sets needsReload, so closing the search view refetches with the last selectedYear and
 * selectedMonths. Every request uses the tag "OrdersFragment", which onPause passes to
 * cancelPendingRequests; the activity field is set in onAttach and cleared in onDetach.
 */
package orders;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.OrderListAdapter;

import com.android.volley.VolleyError;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.brimenia.myaccount.models.orders.OrderModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class OrdersFragment extends Fragment {

    private RecyclerView ordersRecyclerView;
    private ProgressBar progressBar;
    private Spinner filterSpinner;
    private TextView noOrdersText;
    private SearchView searchView;
    private Activity activity;
    // set after a search so closing the search view reloads the filtered list
    private boolean needsReload = false;
    /**
     * Spinner filter state, kept so a closed search can restore it: a year choice sets
     * selectedYear and clears selectedMonths, and a month-range choice clears selectedYear and
     * sets selectedMonths to "3", "6" or "12"; both start empty.
     */
    private String selectedYear = "";
    private String selectedMonths = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OrdersFragment() {
    }

    /**
     * Expects a mixed list of Integer years and String range labels. Spinner reports its initial
     * selection to the listener, so setting the adapter is what triggers the first order load.
     */
    private void populateFilterSpinner(List<Object> itemsToAdd) {
        //create the adapter to fill the spinner
        ArrayAdapter<Object> filterAdapter = new ArrayAdapter<>(activity, R.layout.custom_visible_spinner_textview_bold,
                itemsToAdd);
        filterAdapter.setDropDownViewResource(R.layout.custom_visible_spinner_textview_bold);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Integer items are years, String items are "last N months" ranges
                if (parent.getItemAtPosition(position) instanceof Integer) {
                    selectedYear = String.valueOf(parent.getItemAtPosition(position));
                    selectedMonths = "";
                } else if (parent.getItemAtPosition(position) instanceof String) {
                    selectedYear = "";
                    // Labels are compared with the same localized resources setupFilters added. A
                    // String matching none of them clears selectedYear but leaves selectedMonths
                    // at its previous value.
                    if (parent.getItemAtPosition(position).equals(getString(R.string.filter_last_3_months))) {
                        selectedMonths = "3";
                    } else if (parent.getItemAtPosition(position).equals(getString(R.string.filter_last_6_months))) {
                        selectedMonths = "6";
                    } else if (parent.getItemAtPosition(position).equals(getString(R.string.filter_last_12_months))) {
                        selectedMonths = "12";
                    }
                }
                // Each selection refetches, e.g. picking 2021 sends ("2021", "") and "last 6
                // months" sends ("", "6").
                loadOrdersByFilter(selectedYear, selectedMonths);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name; callers pass the fields. The list and the
     * empty text stay hidden behind the progress bar until showOrders or onOrdersError runs.
     */
    private void loadOrdersByFilter(String selectedYear, String selectedMonths) {

        progressBar.setVisibility(View.VISIBLE);
        ordersRecyclerView.setVisibility(View.GONE);
        noOrdersText.setVisibility(View.GONE);

        // The tag must match the one passed to cancelPendingRequests so this request is cancelled along
        // with the others.
        NetworkHelper.getOrderList(activity, selectedYear, selectedMonths, "OrdersFragment", this::showOrders, this::onOrdersError);
    }

    /**
     * Unlike loadOrdersByFilter, this leaves noOrdersText as it is; showSearchResults hides it on
     * success.
     */
    private void searchOrders(String term) {

        progressBar.setVisibility(View.VISIBLE);
        ordersRecyclerView.setVisibility(View.GONE);

        NetworkHelper.searchOrders(activity, term, "OrdersFragment", this::showSearchResults, this::onSearchError);
    }

    /**
     * A null activity means the fragment was detached while the request was in flight, so the
     * result is dropped. An empty array shows the no-orders text and leaves the list hidden.
     */
    private void showOrders(OrderModel[] orderModelsArray) {

        if (activity != null) {

            if (orderModelsArray.length > 0) {
                noOrdersText.setVisibility(View.GONE);
                ordersRecyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ordersRecyclerView.setAdapter(new OrderListAdapter(activity, Arrays.asList(orderModelsArray)));
            } else {
                progressBar.setVisibility(View.GONE);
                noOrdersText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The list and empty text stay hidden as loadOrdersByFilter left them, so only the generic
     * error is shown.
     */
    private void onOrdersError(VolleyError error) {

        progressBar.setVisibility(View.GONE);
        AppHelper.showGenericError(activity);

        error.printStackTrace();

    }

    /**
     * Unlike showOrders, an empty result still shows the (empty) list instead of the no-orders
     * text.
     */
    private void showSearchResults(OrderModel[] orderModelsArray) {

        if (activity != null) {

            noOrdersText.setVisibility(View.GONE);
            ordersRecyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            ordersRecyclerView.setAdapter(new OrderListAdapter(activity, Arrays.asList(orderModelsArray)));
        }
    }

    /**
     * A failed search is reported as "no orders" in a toast; the list remains hidden from
     * searchOrders.
     */
    private void onSearchError(VolleyError error) {

        progressBar.setVisibility(View.GONE);
        AppHelper.showToast(activity, getString(R.string.no_orders));

        error.printStackTrace();

    }

    /**
     * The reload runs at most once per submitted search because the flag is cleared here.
     * Returning false lets SearchView carry out its default close behaviour.
     */
    private boolean onSearchClosed() {

        if (needsReload) {
            loadOrdersByFilter(selectedYear, selectedMonths);
            needsReload = false;
        }

        return false;
    }

    /**
     * Years come first, then the range labels, and the whole list is reversed. For example, [2022,
     * 2023] becomes [last 3 months, last 6 months, last 12 months, 2023, 2022], so "last 3 months"
     * is the initial selection.
     */
    private void setupFilters(Integer[] years) {

        if (activity != null) {

            ArrayList<Object> itemsToAdd = new ArrayList<>();
            itemsToAdd.addAll(Arrays.asList(years));
            itemsToAdd.add(getString(R.string.filter_last_12_months));
            itemsToAdd.add(getString(R.string.filter_last_6_months));
            itemsToAdd.add(getString(R.string.filter_last_3_months));
            Collections.reverse(itemsToAdd);

            populateFilterSpinner(itemsToAdd);
        }
    }

    /**
     * The spinner is never filled on this path, so no order list is requested.
     */
    private void onFiltersError(VolleyError error) {
        if (activity != null) {
            progressBar.setVisibility(View.GONE);
            AppHelper.showGenericError(activity);
            error.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The progress bar shown here stays up through the chain getYearList, setupFilters,
        // spinner selection and loadOrdersByFilter, until an order result or error arrives.
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        ordersRecyclerView = view.findViewById(R.id.ordersRecyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        filterSpinner = view.findViewById(R.id.filterSpinner);
        noOrdersText = view.findViewById(R.id.no_orders);

        progressBar.setVisibility(View.VISIBLE);
        ordersRecyclerView.setVisibility(View.GONE);
        NetworkHelper.getYearList(activity, "OrdersFragment", this::setupFilters, this::onFiltersError);

        LinearLayoutManager ordersLayoutManager = new LinearLayoutManager(activity);
        ordersLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ordersRecyclerView.setLayoutManager(ordersLayoutManager);
        ordersRecyclerView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(activity, ordersLayoutManager.getOrientation());
        ordersRecyclerView.addItemDecoration(divider);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing this turns late network callbacks that check activity into no-ops.
        this.activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every request tagged "OrdersFragment", including year, filter and search
        // requests still pending.
        NetworkHelper.cancelPendingRequests(getActivity(), "OrdersFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the search action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_orders, menu);

        // Associate searchable configuration with the SearchView
        MenuItem menuItem = menu.findItem(R.id.action_search);

        if (menuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setOnCloseListener(() -> false);
            searchView.setOnSearchClickListener(view -> {});

            // Styles the SearchView's internal query field and its container by their appcompat
            // view ids.
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setHint(getString(R.string.search_orders_hint));

            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Nothing happens while typing; a search runs only on submit.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // needsReload is set so that closing the search view later restores the
                    // spinner-filtered list. Returning false leaves the default submit handling to
                    // SearchView.
                    searchOrders(query);
                    needsReload = true;
                    return false;
                }
            });

            // Replaces the close listener set above, so onSearchClosed is the one that runs.
            searchView.setOnCloseListener(this::onSearchClosed);

            // Assumes current activity is the searchable activity
            SearchManager searchManager =
                    (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

            // Uses this activity's own component as the searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
}
