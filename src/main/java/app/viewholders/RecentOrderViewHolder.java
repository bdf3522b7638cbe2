/*
 * Adds the badges container to the shared order-row lookups, so the recent_order layout must hold
 * both the order row ids and badges.
 */
package app.viewholders;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.brimenia.myaccount.R;

/**
 * One row of the recent orders list (layout recent_order): an order row with a row of badges.
 */
public class RecentOrderViewHolder extends OrderViewHolder {
    private LinearLayout badges;

    public RecentOrderViewHolder(@NonNull View itemView) {
        super(itemView);

        badges = itemView.findViewById(R.id.badges);
    }

    public LinearLayout badges() { return badges; }
}
