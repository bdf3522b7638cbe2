/*
 * Shows a list of orders in a RecyclerView and starts OrderDetailActivity for a tapped order. The
 * constructor copies the given orders into the adapter's own list, and getItemCount and
 * onBindViewHolder read from that copy. onCreateViewHolder inflates the order layout into an
 * OrderViewHolder. Binding fills the texts, colors the status by its numeric id, and wires the
 * row's click to openOrderDetail with the bound position.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.viewholders.OrderViewHolder;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.models.orders.OrderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that lists orders and opens their details on click
 */
public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own list, filled once by the constructor and not changed afterwards, so later
     * edits to the caller's list do not show here.
     */
    private List<OrderModel> orders = new ArrayList<>();
    /**
     * Activity used for strings, resources and starting the detail screen.
     */
    private Context context;

    public OrderListAdapter(Activity activity, List<OrderModel> orders) {
        this.context = activity;
        // addAll copies the element references into this adapter's own list.
        this.orders.addAll(orders);
    }

    /**
     * Logs the tap, then puts the order number in the "orderno" extra of the intent that starts
     * OrderDetailActivity.
     */
    private void openOrderDetail(int position, View view) {
        EventLogger.logEvent("OrdersAdapter", "view_recent_order");
        Intent orderDetailIntent = new Intent(this.context, OrderDetailActivity.class);
        orderDetailIntent.putExtra("orderno", this.orders.get(position).getOrderNo());
        this.context.startActivity(orderDetailIntent);
    }

    // region RecyclerView Methods
    // ------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return this.orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates OrderViewHolder instances.
        OrderViewHolder orderHolder = (OrderViewHolder) holder;

        orderHolder.submissionNo().setText(this.context.getString(R.string.submission_no, this.orders.get(position).getSubmissionNo(), this.orders.get(position).getOrderNo()));
        // The item count picks the plural form, and the format gets the service level and then the
        // count. For example, a count of 1 picks the current locale's form for one, with arguments
        // (level, 1).
        orderHolder.orderInfo().setText(this.context.getResources().getQuantityString(R.plurals.order_info, this.orders.get(position).getItemCount(), this.orders.get(position).getServiceLevel(), this.orders.get(position).getItemCount()));
        orderHolder.receivedDate().setText(this.context.getString(R.string.received_date, this.orders.get(position).getDateReceived()));
        orderHolder.shippedDate().setText(this.context.getString(R.string.shipped_date, this.orders.get(position).getDateShipped()));
        orderHolder.status().setText(this.orders.get(position).getOrderStatusShort());

        // Each branch sets both the background and the left icon because holders are reused;
        // without clearing, a row bound after a status-100 row would keep the approval icon.
        // Status -1 is red, 100 is green with the icon, and any other id is blue.
        switch (this.orders.get(position).getOrderStatusId()) {
            case -1:
                orderHolder.status().setBackgroundResource(R.drawable.red_rounded_corners);
                orderHolder.status().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case 100:
                orderHolder.status().setBackgroundResource(R.drawable.green_rounded_corners);
                orderHolder.status().setCompoundDrawablesWithIntrinsicBounds(this.context.getResources().getDrawable(R.drawable.ic_approval_white_24dp), null, null, null);
                break;
            default:
                orderHolder.status().setBackgroundResource(R.drawable.blue_rounded_corners);
                orderHolder.status().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }

        // Rows with status -1 get no click listener, and a reused row drops its old one, so tapping
        // them does not open details.
        if(this.orders.get(position).getOrderStatusId() != -1) orderHolder.container().setOnClickListener(view -> this.openOrderDetail(position, view));
        else orderHolder.container().setOnClickListener(null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The view is inflated with the parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order, viewGroup, false);

        return new OrderViewHolder(view);
    }

    // ------------------------------------------------------------------------------------
}
