/*
 * Shows a plain list of pending orders, each row giving the submission number and the date
 * received. The adapter keeps the caller's list itself rather than a copy, so the count and every
 * bind read from that same list. Each row's two text views are looked up once, when the holder is
 * created.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.models.orders.OrderModel;

import java.util.List;

public class PendingOrderAdapter extends RecyclerView.Adapter<PendingOrderAdapter.PendingOrderViewHolder> {
    private List<OrderModel> orders;

    public PendingOrderAdapter(List<OrderModel> orders) {
        this.orders = orders;
    }

    @Override
    public void onBindViewHolder(@NonNull PendingOrderViewHolder viewHolder, int position) {
        viewHolder.submissionNo.setText(this.orders.get(position).getSubmissionNo());
        // The prepped-date view shows the order's date received.
        viewHolder.preppedDate.setText(this.orders.get(position).getDateReceived());
    }

    @NonNull
    @Override
    public PendingOrderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pending_order_item, viewGroup, false);

        return new PendingOrderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    // region Inner Class
    // -------------------------------------------------------------------------------------------

    public class PendingOrderViewHolder extends RecyclerView.ViewHolder {
        TextView submissionNo, preppedDate;

        /**
         * Finds both text views once here, so binding does not search the row layout again on
         * every reuse.
         */
        public PendingOrderViewHolder(@NonNull View itemView) {
            super(itemView);

            submissionNo = itemView.findViewById(R.id.submission_no);
            preppedDate = itemView.findViewById(R.id.prepped_date);
        }
    }

    // -------------------------------------------------------------------------------------------

    // endregion
}
