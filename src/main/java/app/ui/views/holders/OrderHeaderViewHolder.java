/*
 * Caches the views of one order detail header so the adapter can bind them without searching the
 * layout again. The constructor looks every view up once, and the getters hand out those same
 * instances. The holder keeps no order data or listeners of its own, so every text, visibility and
 * click handler is set by whoever binds it.
 */
package app.ui.views.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.R;

/**
 * The header row of the order detail list (layout order_detail_header): order numbers and dates,
 * status with its icon and progress, labels, and the order actions.
 */
public class OrderHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView submissionNoText, orderInfoText, dateReceivedText, dateShippedText;
    private TextView orderStatusText, errorDescriptionText;
    private LinearLayout labelsLayout, statusLayout, actionsLayout;
    private ImageView statusIcon;
    private ProgressBar statusProgressBar;
    /**
     * No click listeners are set here, and a recycled holder keeps whatever listener an earlier
     * order's bind left on these buttons.
     */
    private Button trackPackageButton, downloadInvoiceButton, registrySetButton;

    /**
     * Each lookup needs the matching id in the inflated layout; for an absent id findViewById
     * gives null, and that getter then returns null.
     */
    public OrderHeaderViewHolder(@NonNull View itemView) {
        super(itemView);

        submissionNoText = itemView.findViewById(R.id.submission_no);
        orderInfoText = itemView.findViewById(R.id.order_info);
        dateReceivedText = itemView.findViewById(R.id.date_received);
        dateShippedText = itemView.findViewById(R.id.date_shipped);
        statusLayout = itemView.findViewById(R.id.status_layout);
        statusIcon = itemView.findViewById(R.id.status_icon);
        orderStatusText = itemView.findViewById(R.id.order_status);
        statusProgressBar = itemView.findViewById(R.id.status_progress_bar);
        errorDescriptionText = itemView.findViewById(R.id.error_description);
        labelsLayout = itemView.findViewById(R.id.labels_layout);
        trackPackageButton = itemView.findViewById(R.id.track_package_button);
        actionsLayout = itemView.findViewById(R.id.actions_layout);
        downloadInvoiceButton = itemView.findViewById(R.id.download_invoice_button);
        registrySetButton = itemView.findViewById(R.id.registry_set_button);
    }

    /**
     * Getters return the live views, not copies, so changes made through them show at once and
     * stay on the holder when it is reused for another order.
     */
    public TextView getSubmissionNoText() { return submissionNoText; }

    public TextView getOrderInfoText() { return orderInfoText; }

    public TextView getDateReceivedText() { return dateReceivedText; }

    public TextView getDateShippedText() { return dateShippedText; }

    public LinearLayout getStatusLayout() { return statusLayout; }

    public ImageView getStatusIcon() { return statusIcon; }

    public TextView getOrderStatusText() { return orderStatusText; }

    public ProgressBar getStatusProgressBar() { return statusProgressBar; }

    public TextView getErrorDescriptionText() { return errorDescriptionText; }

    public LinearLayout getLabelsLayout() { return labelsLayout; }

    public Button getTrackPackageButton() { return trackPackageButton; }

    public LinearLayout getActionsLayout() { return actionsLayout; }

    public Button getDownloadInvoiceButton() { return downloadInvoiceButton; }

    public Button getRegistrySetButton() { return registrySetButton; }
}
