/*
 * Loads one order's details from the network, shows them in a list, and lets the user share or
 * unshare the order and send its link. onCreate takes the order number from the "orderno" extra or
 * from an opened link, shows a progress bar in place of the content, and asks NetworkHelper for
 * the detail with showOrder and handleError as callbacks. loadingOrderNo and loadCancelled carry
 * an unanswered load across a pause: onPause cancels every request with this activity's tag, and
 * onResume sends the load again. The menu depends on orderDetail, so each change to it calls
 * invalidateOptionsMenu, which leads to onPrepareOptionsMenu.
 */
package com.brimenia.myaccount.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.OrderDetailAdapter;

import com.android.volley.VolleyError;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.brimenia.myaccount.models.orders.OrderDetailModel;

public class OrderDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayout container;
    private ProgressBar progressBar;
    private OrderDetailModel orderDetail;

    private boolean isSharedOrder = false;
    /** The order number while its load awaits an answer, else null. */
    private String loadingOrderNo;
    /** Set when a pause cancels that load; the next resume starts it again. */
    private boolean loadCancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // The extra is the starting value; an opened link below replaces it.
        String orderNo = getIntent().getStringExtra("orderno");

        // An opened link carries the order number as its last path segment
        if (getIntent().getData() != null) {
            try {
                Uri data = getIntent().getData();

                // The whole link string is searched, so "shared-orders" anywhere in it marks the
                // order as shared. That changes the adapter and how a 403 is handled.
                if(data.toString().contains("shared-orders")){
                    isSharedOrder = true;
                }
                // For example, a path ending in /shared-orders/1234 gives orderNo "1234".
                orderNo = data.getLastPathSegment();

            } catch(Exception e)  {
                // A failure while reading the link is only printed, and loading goes on with
                // whatever orderNo holds by then.
                e.printStackTrace();
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.order_detail_activity_title));

        recyclerView = findViewById(R.id.coinListRecyclerView);
        container = findViewById(R.id.container);
        progressBar = findViewById(R.id.progressBar);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        // The content stays hidden until showOrder has a valid order.
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // This is recorded before the request, so a pause before the answer knows there is a load
        // to repeat.
        loadingOrderNo = orderNo;
        // The tag lets cancelPendingRequests drop this request when the activity pauses.
        NetworkHelper.getOrderDetail(this, orderNo,"OrderDetailActivity", this::showOrder, this::handleError);

    }

    private void showOrder(OrderDetailModel orderDetail) {
        // This is cleared first, so a later pause does not replay a load that has already
        // answered.
        loadingOrderNo = null;

        if (orderDetail != null) {
            this.orderDetail = orderDetail;
            // An orderId of zero or less counts as no order. The error is shown, the list stays
            // hidden and the spinner is still removed.
            if (orderDetail.getOrderId() > 0) {
                recyclerView.setAdapter(new OrderDetailAdapter(this, orderDetail, "OrderDetailActivity", isSharedOrder));
                container.setVisibility(View.VISIBLE);
            } else {
                AppHelper.showGenericError(this);
            }
            progressBar.setVisibility(View.GONE);
            // Rebuilds the menu so the share items match the loaded order.
            invalidateOptionsMenu();
        } else {
            // For a null detail only the error is shown, and any earlier orderDetail is kept.
            AppHelper.showGenericError(this);
        }

    }
    private void handleError(VolleyError error){
        loadingOrderNo = null;
        // A 403 on a shared order opens onboarding
        if(isSharedOrder && error!=null && error.networkResponse != null && error.networkResponse.statusCode == 403){
            // This activity is not finished, so it stays below onboarding in the back stack.
            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
        } else{
            progressBar.setVisibility(View.GONE);
            // A 403 on an order that is not shared gives the "not public" toast. Every other
            // failure gives the generic error, including a null error or one with no response.
            if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 403){
                AppHelper.showToast(this, getString(R.string.not_public_order));
            } else{
                AppHelper.showGenericError(this);
            }
        }
    }

    private void toggleShare(Boolean response) {
        // A false answer leaves the flag and the menu unchanged.
        if (response) {

            // The local flag is flipped rather than reloaded. For example, true becomes false, and
            // the menu then offers share again.
            orderDetail.setIsOrderShared(!orderDetail.getIsOrderShared());

            EventLogger.logEvent("OrderDetailActivity", orderDetail.getIsOrderShared() ? "share_order" : "unshare_image");
            invalidateOptionsMenu();

        }
    }

    private void shareOrderUrl(){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The order number, not the order id, is formatted into the shared text.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_order_url, orderDetail.getOrderNo()));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.shared_order_message)));
    }
    private void toggleOrderSharing(){
        // The request sends the order id and is the same for sharing and unsharing. On failure
        // only the error is shown and the flag is kept.
        NetworkHelper.shareOrder(this, String.valueOf(this.orderDetail.getOrderId()), "OrderDetailActivity", this::toggleShare, volleyError -> AppHelper.showGenericError(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                shareOrderUrl();
                return true;
            case R.id.action_share_order:
                toggleOrderSharing();
                return true;
            case R.id.action_unshare_order:
                toggleOrderSharing();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only a load still awaiting its answer is marked for replay. Share requests with the same
        // tag are cancelled too, but they are not retried.
        loadCancelled = loadingOrderNo != null;
        NetworkHelper.cancelPendingRequests(this, "OrderDetailActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadCancelled) {
            loadCancelled = false;
            // The stored order number is sent again with the same callbacks as in onCreate.
            NetworkHelper.getOrderDetail(this, loadingOrderNo, "OrderDetailActivity", this::showOrder, this::handleError);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before a valid order loads, the three items keep the visibility the menu resource gives
        // them.
        if (orderDetail != null) {
            if (orderDetail.getOrderId() > 0) {
                // A shared order offers unshare and sending the link. An unshared one offers only
                // share.
                if (orderDetail.getIsOrderShared()) {
                    MenuItem share = menu.findItem(R.id.action_share_order);
                    share.setVisible(false);
                    MenuItem unshare = menu.findItem(R.id.action_unshare_order);
                    unshare.setVisible(true);
                    MenuItem shareLink = menu.findItem(R.id.action_share);
                    shareLink.setVisible(true);
                } else {
                    MenuItem share = menu.findItem(R.id.action_share_order);
                    share.setVisible(true);
                    MenuItem unshare = menu.findItem(R.id.action_unshare_order);
                    unshare.setVisible(false);
                    MenuItem shareLink = menu.findItem(R.id.action_share);
                    shareLink.setVisible(false);
                }
            }
        }
        return true;
    }

}
