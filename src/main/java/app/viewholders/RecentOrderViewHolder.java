package app.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.R;

/**
 * One row of the recent orders list (layout recent_order), with a row of badges.
 */
public class RecentOrderViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout container, badges;
    private TextView submissionNo, orderInfo, status, receivedDate, shippedDate;

    public RecentOrderViewHolder(@NonNull View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);
        badges = itemView.findViewById(R.id.badges);
        submissionNo = itemView.findViewById(R.id.submission_no);
        orderInfo = itemView.findViewById(R.id.order_info);
        status = itemView.findViewById(R.id.status);
        receivedDate = itemView.findViewById(R.id.received_date);
        shippedDate = itemView.findViewById(R.id.shipped_date);
    }

    public LinearLayout container() { return container; }

    public LinearLayout badges() { return badges; }

    public TextView submissionNo() { return submissionNo; }

    public TextView orderInfo() { return orderInfo; }

    public TextView status() { return status; }

    public TextView receivedDate() { return receivedDate; }

    public TextView shippedDate() { return shippedDate; }
}
