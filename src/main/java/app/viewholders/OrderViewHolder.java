/*
 * Looks up the views of one order row once so the list adapter can bind them through accessors
 * named without a get prefix. RecentOrderViewHolder extends it, so a subclass's layout must carry
 * these ids too.
 */
package app.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.R;

/**
 * One row of the order list (layout order).
 */
public class OrderViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout container;
    private TextView submissionNo, orderInfo, receivedDate, shippedDate, status;

    /**
     * The lookups run in this constructor, so a subclass finds its own extra views after them.
     */
    public OrderViewHolder(@NonNull View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);
        submissionNo = itemView.findViewById(R.id.submission_no);
        orderInfo = itemView.findViewById(R.id.order_info);
        receivedDate = itemView.findViewById(R.id.received_date);
        shippedDate = itemView.findViewById(R.id.shipped_date);
        status = itemView.findViewById(R.id.status);
    }

    /**
     * Accessors return the live views, so whatever a bind sets on them stays when the holder is
     * reused.
     */
    public LinearLayout container() { return container; }

    public TextView submissionNo() { return submissionNo; }

    public TextView orderInfo() { return orderInfo; }

    public TextView receivedDate() { return receivedDate; }

    public TextView shippedDate() { return shippedDate; }

    public TextView status() { return status; }
}
