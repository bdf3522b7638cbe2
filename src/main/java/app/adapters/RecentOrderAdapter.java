/*
 * Shows a list of recent orders and starts OrderDetailActivity with the order number of a tapped
 * row. The constructor copies the given list, treating null as empty, and all later reads go to
 * that copy. Each bind fills the texts, rebuilds the badge container from the order's error and
 * readiness flags, colors the status by its text, and sets the row's click listener. Row views
 * come from the recent_order layout, wrapped in a RecentOrderViewHolder.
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

import app.viewholders.RecentOrderViewHolder;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.activities.OrderDetailActivity;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.models.home.RecentOrderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that lists recent orders with their badges and opens their details on click
 */
public class RecentOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<RecentOrderModel> recentOrders = new ArrayList<>();
    private Context context;

    public RecentOrderAdapter(Activity activity, List<RecentOrderModel> recentOrders) {
        this.context = activity;
        // A null list leaves the adapter empty instead of failing.
        if(recentOrders != null) this.recentOrders.addAll(recentOrders);
    }

    /**
     * Puts the order number in the "orderno" extra, just as the order list adapter does, but logs
     * under its own tag.
     */
    private void openOrderDetail(int position, View view) {
        EventLogger.logEvent("RecentOrdersAdapter", "view_recent_order");
        Intent orderDetailIntent = new Intent(this.context, OrderDetailActivity.class);
        orderDetailIntent.putExtra("orderno", this.recentOrders.get(position).getOrderNo());
        this.context.startActivity(orderDetailIntent);
    }

    // region RecyclerView Methods
    // ------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return this.recentOrders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates RecentOrderViewHolder instances.
        RecentOrderViewHolder recentHolder = (RecentOrderViewHolder) holder;

        recentHolder.submissionNo().setText(this.context.getString(R.string.submission_no, this.recentOrders.get(position).getSubmissionNo(), this.recentOrders.get(position).getOrderNo()));
        recentHolder.orderInfo().setText(this.context.getResources().getQuantityString(R.plurals.order_info, this.recentOrders.get(position).getItemCount(), this.recentOrders.get(position).getServiceLevel(), this.recentOrders.get(position).getItemCount()));
        recentHolder.status().setText(this.recentOrders.get(position).getOrderStatus());
        recentHolder.receivedDate().setText(this.context.getString(R.string.received_date, this.recentOrders.get(position).getDateReceived()));
        recentHolder.shippedDate().setText(this.context.getString(R.string.shipped_date, this.recentOrders.get(position).getDateShipped()));

        // Badges are cleared and hidden first because the holder may still carry badges from
        // another order. The container becomes visible again only when a badge is added below.
        recentHolder.badges().removeAllViews();
        recentHolder.badges().setVisibility(View.GONE);

        // A non-empty error replaces all other badges, so only the red error label is shown.
        // Otherwise grades-ready (green) and images-ready (orange) are added independently, so a
        // row shows zero, one or both. With neither, the container stays hidden.
        if(this.recentOrders.get(position).getError() != null && !this.recentOrders.get(position).getError().isEmpty()) {
            recentHolder.badges().setVisibility(View.VISIBLE);
            recentHolder.badges().addView(
                AppHelper.createLabelView(this.context, this.recentOrders.get(position).getError(), 12, this.context.getResources().getDrawable(R.drawable.red_rounded_corners)));
        }
        else {
            if (this.recentOrders.get(position).getGradesReady()) {
                recentHolder.badges().setVisibility(View.VISIBLE);
                recentHolder.badges().addView(
                    AppHelper.createLabelView(this.context, this.context.getString(R.string.grades_ready), 12, this.context.getResources().getDrawable(R.drawable.green_rounded_corners)));
            }

            if (this.recentOrders.get(position).getAreImagesReady()) {
                recentHolder.badges().setVisibility(View.VISIBLE);
                recentHolder.badges().addView(
                    AppHelper.createLabelView(this.context, this.context.getString(R.string.images_ready), 12, this.context.getResources().getDrawable(R.drawable.orange_rounded_corners)));
            }
        }

        // The status is matched as exact, case-sensitive text: "Cancelled" is red, "Delivered" is
        // green with the approval icon, and any other text is blue. The icon is cleared in the
        // other branches so a reused row does not keep it.
        switch (this.recentOrders.get(position).getOrderStatus()) {
            case "Cancelled":
                recentHolder.status().setBackgroundResource(R.drawable.red_rounded_corners);
                recentHolder.status().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

            case "Delivered":
                recentHolder.status().setBackgroundResource(R.drawable.green_rounded_corners);
                recentHolder.status().setCompoundDrawablesWithIntrinsicBounds(this.context.getResources().getDrawable(R.drawable.ic_approval_white_24dp), null, null, null);
                break;

            default:
                recentHolder.status().setBackgroundResource(R.drawable.blue_rounded_corners);
                recentHolder.status().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }

        // Unlike the order list, every row gets a listener whatever its status. The lambda uses
        // the position captured at bind time.
        recentHolder.container().setOnClickListener(view -> this.openOrderDetail(position, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The view is inflated without attaching, because RecyclerView adds it to the parent
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recent_order, viewGroup, false);

        return new RecentOrderViewHolder(view);
    }

    // ------------------------------------------------------------------------------------
}
