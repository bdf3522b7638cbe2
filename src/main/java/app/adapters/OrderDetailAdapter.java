/*
 * Drives the order detail screen as a list. Adapter position 0 is a header with the order summary,
 * status progress, labels and action buttons, and each later position shows one order item. Two
 * per-item lists, expansion flags and saved pager pages, run parallel to the order's items and are
 * indexed by adapter position minus one. Buttons bound in onBindViewHolder start intents, download
 * the invoice through OkHttp, or load ads into an item's carousel through NetworkHelper. The ads
 * then reach EbayCarouselAdapter through bindEbayAds.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.views.holders.OrderHeaderViewHolder;
import app.ui.views.holders.OrderItemViewHolder;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.activities.WebViewActivity;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.NetworkHelper;
import com.brimenia.myaccount.helpers.ProgressBarAnimation;
import com.brimenia.myaccount.models.ebay.EbayAdsResult;
import com.brimenia.myaccount.models.orders.OrderDetailModel;
import com.brimenia.myaccount.models.orders.OrderItemModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class OrderDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OrderDetailModel order;
    private Activity activity;
    private String orderLabel;
    /**
     * One flag per order item, at index adapter position minus one. All flags start false and are
     * flipped only by toggleItemDetails.
     */
    private List<Boolean> expandedItems = new ArrayList<>();
    /**
     * Last pager page per order item, all starting at 0. setScrollPosition updates it, and binding
     * restores it.
     */
    private List<Integer> scrollPositions = new ArrayList<>();
    private boolean showAllItems;

    public OrderDetailAdapter(Activity activity, OrderDetailModel order, String orderLabel,
                              boolean showAllItems){
        this.activity = activity;
        this.order = order;
        this.orderLabel = orderLabel;
        this.showAllItems = showAllItems;
        // Both lists get one entry per order item, so they stay the same length as
        // getOrderItems(). With no order or no items they stay empty.
        if(order != null && order.getOrderItems() != null && !order.getOrderItems().isEmpty()){
            for(OrderItemModel item : order.getOrderItems()){
                expandedItems.add(false);
                scrollPositions.add(0);
            }
        }
    }

    /**
     * Builds a numbered HTML list of status entries. For two entries the result is "<b>1)
     * name</b>", the description, a blank line, then "<b>2) name</b>" and so on. The dialog's only
     * button just closes it.
     */
    private void showStatusHistory(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.order_status))
                .setNegativeButton(activity.getString(R.string.close), (dialogInterface, i) -> {
                })
                .setCancelable(true);
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < order.getOrderStatusDetails().size(); i++){
            stringBuilder.append("<b>").append(i + 1).append(") ").append(order.getOrderStatusDetails().get(i).getStatusName()).append("</b>");
            stringBuilder.append("<br>");
            stringBuilder.append(order.getOrderStatusDetails().get(i).getExtendedStatusDescription());
            stringBuilder.append("<br>");
            stringBuilder.append("<br>");
        }
        // The two-argument fromHtml exists only from API 24 (N). Older devices use the
        // single-argument form.
        builder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(stringBuilder.toString()));
        builder.create().show();
    }

    private void trackPackage(View v){
        EventLogger.logEvent("OrderDetailAdapter", "track_package");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.getTrackingUrl())));
    }

    /**
     * Shows a progress indicator and sends a GET to the invoice URL for this order number. The
     * access token goes in a header whose name comes from resources. The call is enqueued, so the
     * method returns at once and the result arrives in the callback below.
     */
    private void downloadInvoice(View v){
        AppHelper.showProgress(activity, activity.getString(R.string.downloading_invoice_progress));
        Request request = new Request.Builder()
                .url(activity.getString(R.string.download_invoice_url, order.getOrderNo()))
                .addHeader(activity.getString(R.string.membership_token_key), NetworkHelper.getAccessToken(activity))
                .build();
        // OkHttp runs these callbacks on a background thread, which is why the error dialogs are
        // posted with runOnUiThread.
        NetworkHelper.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppHelper.dismissProgress();
                if(response.isSuccessful()) {
                    // Saves the invoice as <orderNo>.pdf in the app's own Downloads directory. A
                    // second download of the same order writes to the same path.
                    File pdfFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()
                            + "/" + order.getOrderNo() + ".pdf");
                    // Closing in finally releases the file even if the copy throws. The exception
                    // then leaves onResponse and reaches OkHttp.
                    BufferedSink sink = Okio.buffer(Okio.sink(pdfFile));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                    }
                    Log.d("OrderDetailAdapter", pdfFile.getPath()+"");
                    // FileProvider turns the file into a content URI. The authority given must
                    // match a provider the app declares, or getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile(activity, "com.brimenia.myaccount", pdfFile);
                    Intent pdfOpenIntent = new Intent(Intent.ACTION_SEND);
                    pdfOpenIntent.setType("application/pdf");
                    pdfOpenIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // Without this grant, the app picked from the chooser could not read the
                    // content URI.
                    pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(pdfOpenIntent, activity.getString(R.string.download_invoice));
                    activity.startActivity(chooser);
                }
                else{
                    // Only the error path closes the response here; on success, writeAll consumes
                    // the body.
                    response.close();
                    activity.runOnUiThread(() -> AppHelper.showGenericError(activity));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppHelper.dismissProgress();
                activity.runOnUiThread(() -> AppHelper.showGenericError(activity));
            }
        });
    }

    /**
     * Opens the in-app web view on a URL built from the order id, not the order number.
     */
    private void openRegistrySet(View v){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", activity.getString(R.string.set_registry_order_base_url, order.getOrderId()));
        activity.startActivity(intent);
    }

    /**
     * Currency items use the banknote certificate URL template and all others use the general one.
     * Both templates take the item's certificate number. position is an item index, not an adapter
     * position.
     */
    private void openCertificate(int position, View v){
        Intent intent = order.getOrderItems().get(position).getIsCurrency() ?
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.cert_banknote_base_url,
                order.getOrderItems().get(position).getCertNo()))) :
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.cert_base_url,
                        order.getOrderItems().get(position).getCertNo())));
        activity.startActivity(intent);
    }

    /**
     * Flips the item's flag. Collapsing hides the carousel at once. Expanding marks the item as
     * expanded and starts an asynchronous ad load into this holder.
     */
    private void toggleItemDetails(int position, RecyclerView.ViewHolder holder, View v){
        if(expandedItems.get(position)){
            expandedItems.set(position, false);
            ((OrderItemViewHolder)holder).getEbayCarousel().setVisibility(View.GONE);
        }
        else{
            expandedItems.set(position, true);
            loadEbayAds((OrderItemViewHolder) holder, order.getOrderItems().get(position));
        }
    }

    /**
     * Currency items open one URL template filled with spec number and grade, and other items open
     * another filled with the spec number only. The logged event name says which template was
     * used.
     */
    private void openValueView(int position, View v){
        Intent intent = order.getOrderItems().get(position).getIsCurrency() ?
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.valueview_base_url,
                        order.getOrderItems().get(position).getSpecNo(),
                        order.getOrderItems().get(position).getGrade()))) :
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.coinfacts_base_url,
                        order.getOrderItems().get(position).getSpecNo())));

        EventLogger.logEvent("OrderDetailAdapter", order.getOrderItems().get(position).getIsCurrency() ?
                "valueview" : "coinfacts");
        activity.startActivity(intent);
    }

    private void bindEbayAds(OrderItemViewHolder holder, EbayAdsResult result){
        // The carousel shows only for a non-null result with at least one exact-match item and a
        // live activity reference. So a result holding only similar items is hidden here, even
        // though EbayCarouselAdapter could show them.
        if (result != null && !result.getExactSearchResultItems().isEmpty() && activity != null) {
            holder.getEbayCarousel().setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            holder.getEbayCarousel().setLayoutManager(layoutManager);

            EbayCarouselAdapter adapter = new EbayCarouselAdapter(result, activity);
            holder.getEbayCarousel().setAdapter(adapter);
        } else {
            holder.getEbayCarousel().setVisibility(View.GONE);

        }

        // The shimmer is stopped and hidden in both branches, so every finished load ends the
        // loading state.
        holder.getEbayLoadingView().stopShimmer();
        holder.getEbayLoadingView().setVisibility(View.GONE);
    }

    /**
     * Hides the carousel and shows a shimmer while ads are requested by the item's spec number.
     * Success goes through bindEbayAds, and an error hides both the carousel and the shimmer.
     */
    private void loadEbayAds(OrderItemViewHolder holder, OrderItemModel item){
        holder.getEbayCarousel().setVisibility(View.GONE);
        holder.getEbayLoadingView().setVisibility(View.VISIBLE);
        holder.getEbayLoadingView().startShimmer();
        NetworkHelper.getEbayAds(activity, item.getSpecNo(), "", result -> {
            // A holder recycled for another item meanwhile only stops loading.
            bindEbayAds(holder, holder.getAdapterPosition() - 1 == order.getOrderItems().indexOf(item) ? result : null);
        }, error -> {
            holder.getEbayCarousel().setVisibility(View.GONE);
            holder.getEbayLoadingView().stopShimmer();
            holder.getEbayLoadingView().setVisibility(View.GONE);
        });
    }

    /**
     * Finds the current status among the status details and scales its 1-based rank to 0–1000.
     * Index 1 of 4 details gives (2/4)*1000 = 500. If details are null or no id matches, progress
     * stays 0. The bar then animates from 0 to that value over 800 ms.
     */
    private void animateProgress(OrderHeaderViewHolder holder){
        holder.getOrderStatusText().setTypeface(null, Typeface.BOLD);
        int progress = 0;
        for(int i = 0; order.getOrderStatusDetails() != null && i < order.getOrderStatusDetails().size(); i++){
            if(order.getOrderStatusId() == order.getOrderStatusDetails().get(i).getOrderStatusId()){
                progress = (int)(((float)(i+1)/order.getOrderStatusDetails().size())*1000);
                break;
            }
        }
        ProgressBarAnimation anim = new ProgressBarAnimation(holder.getStatusProgressBar(), 0, progress);
        anim.setDuration(800);


        holder.getStatusProgressBar().startAnimation(anim);
    }

    /**
     * position is an item index. Because it is an int, remove deletes by index rather than by
     * value, and add puts the new value back in the same slot, so the list length never changes.
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public void setScrollPosition(int position, int scroll){
        scrollPositions.remove(position);
        scrollPositions.add(position, scroll);
    }

    @Override
    public int getItemCount(){
        // The header row always exists, so the count is at least 1, even with no order. With 3
        // items the count is 4.
        return (order != null && order.getOrderItems() != null) ? 1 + order.getOrderItems().size() : 1;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is an order item. onCreateViewHolder and
        // onBindViewHolder switch on exactly these two values.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()){
            case 0:
                // With no order the header row keeps its layout's empty views.
                if (order == null) break;
                OrderHeaderViewHolder headerViewHolder = (OrderHeaderViewHolder) holder;
                animateProgress(headerViewHolder);
                headerViewHolder.getSubmissionNoText().setText(activity.getString(R.string.submission_no,
                        order.getSubmissionNo(), order.getOrderNo()));
                // The item count picks the plural form and is also passed as a format argument,
                // after the service level.
                headerViewHolder.getOrderInfoText().setText(activity.getResources().getQuantityString(
                        R.plurals.order_info, order.getItemCount(), order.getServiceLevel(),
                        order.getItemCount()));
                headerViewHolder.getDateReceivedText().setText(order.getDateReceived());
                headerViewHolder.getDateShippedText().setText(order.getDateShipped());
                headerViewHolder.getOrderStatusText().setText(order.getOrderStatus());

                if(!TextUtils.isEmpty(order.getErrorDescription())){
                    headerViewHolder.getErrorDescriptionText().setVisibility(View.VISIBLE);
                    headerViewHolder.getErrorDescriptionText().setText(order.getErrorDescription());
                }
                else{
                    headerViewHolder.getErrorDescriptionText().setVisibility(View.GONE);
                }

                // A rebound header holder would otherwise keep the labels from its last bind. They
                // are added afterwards in fixed order: error, grades ready, being imaged, images
                // ready.
                headerViewHolder.getLabelsLayout().removeAllViews();
                if(order.getError() != null && !order.getError().isEmpty()){
                    headerViewHolder.getLabelsLayout().setVisibility(View.VISIBLE);
                    headerViewHolder.getLabelsLayout().addView(AppHelper.createLabelView(activity,
                            order.getError(), 13f, activity.getResources().getDrawable(R.drawable.red_rounded_corners)));
                }
                if(order.getGradesReady()){
                    headerViewHolder.getLabelsLayout().setVisibility(View.VISIBLE);
                    headerViewHolder.getLabelsLayout().addView(AppHelper.createLabelView(activity,
                            activity.getString(R.string.grades_ready), 13f, activity.getResources().getDrawable(R.drawable.green_rounded_corners)));
                }
                if(order.getIsBeingImaged()){
                    headerViewHolder.getLabelsLayout().setVisibility(View.VISIBLE);
                    headerViewHolder.getLabelsLayout().addView(AppHelper.createLabelView(activity,
                            activity.getString(R.string.being_imaged), 13f, activity.getResources().getDrawable(R.drawable.blue_rounded_corners)));
                }
                if(order.getAreImagesReady()){
                    headerViewHolder.getLabelsLayout().setVisibility(View.VISIBLE);
                    headerViewHolder.getLabelsLayout().addView(AppHelper.createLabelView(activity,
                            activity.getString(R.string.images_ready), 13f, activity.getResources().getDrawable(R.drawable.orange_rounded_corners)));
                }


                // Status ids without their own case, for example 6, fall to the default and get
                // the same icon as 9.
                switch (order.getOrderStatusId()){
                    case 1:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_arrived));
                        break;
                    case 2:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_received));
                        break;
                    case 3:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_grading));
                        break;
                    case 4:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_encapsulation));
                        break;
                    case 5:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_qa));
                        break;
                    case 7:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_shipped));
                        break;
                    case 8:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_crackout));
                        break;
                    case 9:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_processing));
                        break;
                    case 100:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_delivered));
                        break;
                    default:
                        headerViewHolder.getStatusIcon().setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_processing));
                }

                // With no status details, no listener is set here, so tapping the status area
                // shows nothing.
                if(order.getOrderStatusDetails() != null && !order.getOrderStatusDetails().isEmpty()){
                    headerViewHolder.getStatusLayout().setOnClickListener(v -> showStatusHistory(v));
                }

                // The track button hides when there is no ship date, the ship date is exactly
                // "N/A", or the tracking URL is empty.
                if(order.getDateShipped() == null || order.getDateShipped().equals("N/A") || TextUtils.isEmpty(order.getTrackingUrl())){
                    headerViewHolder.getTrackPackageButton().setVisibility(View.GONE);
                }
                else{
                    headerViewHolder.getTrackPackageButton().setVisibility(View.VISIBLE);
                    headerViewHolder.getTrackPackageButton().setOnClickListener(v -> trackPackage(v));
                }

                // The actions area shows when an invoice is available or the status id is 7 or
                // 100. Inside it, each button has its own condition. For example, status 7 with no
                // invoice shows the registry button and hides the invoice button.
                if(!order.getIsInvoiceAvailable() &&
                        order.getOrderStatusId() != 7 && order.getOrderStatusId() != 100){
                    headerViewHolder.getActionsLayout().setVisibility(View.GONE);
                }
                else{
                    headerViewHolder.getActionsLayout().setVisibility(View.VISIBLE);
                    if (order.getIsInvoiceAvailable()) {
                        headerViewHolder.getDownloadInvoiceButton().setVisibility(View.VISIBLE);
                        headerViewHolder.getDownloadInvoiceButton().setOnClickListener(v -> downloadInvoice(v));
                    }
                    else{
                        headerViewHolder.getDownloadInvoiceButton().setVisibility(View.GONE);
                    }


                    if(order.getOrderStatusId() == 7 || order.getOrderStatusId() == 100){
                        headerViewHolder.getRegistrySetButton().setVisibility(View.VISIBLE);
                        headerViewHolder.getRegistrySetButton().setOnClickListener(v -> openRegistrySet(v));
                    }
                    else{
                        headerViewHolder.getRegistrySetButton().setVisibility(View.GONE);
                    }
                }
                break;
            case 1:
                // Adapter rows are offset by the header, so row 1 is item 0.
                int itemPosition = position - 1;

                // The line/item label shows only when both numbers are positive, so a 0 in either
                // hides it.
                if(order.getOrderItems().get(itemPosition).getLineNo() > 0 && order.getOrderItems().get(itemPosition).getItemNo() > 0) {
                    ((OrderItemViewHolder)holder).getLineItemText().setVisibility(View.VISIBLE);
                    ((OrderItemViewHolder)holder).getLineItemText().setText(activity.getString(
                            R.string.line_item_no, order.getOrderItems().get(itemPosition).getLineNo(),
                            order.getOrderItems().get(itemPosition).getItemNo()));
                }else{
                    ((OrderItemViewHolder)holder).getLineItemText().setVisibility(View.GONE);
                }
                ((OrderItemViewHolder)holder).getDescriptionText().setText(order.getOrderItems().get(itemPosition).getDescription());
                ((OrderItemViewHolder)holder).getGradeText().setText(order.getOrderItems().get(itemPosition).getDisplayGrade());
                ((OrderItemViewHolder)holder).getCountryText().setText(order.getOrderItems().get(itemPosition).getCountry());
                ((OrderItemViewHolder)holder).getCertNoText().setText(TextUtils.isDigitsOnly(order.getOrderItems().get(itemPosition).getCertNo()) ?
                        activity.getString(R.string.order_item_cert_no, order.getOrderItems().get(itemPosition).getCertNo()) :
                        order.getOrderItems().get(itemPosition).getCertNo());

                // A null image list hides the pager and its indicators. An empty but non-null list
                // still shows them with no pages.
                if(order.getOrderItems().get(itemPosition).getImages() == null){
                    ((OrderItemViewHolder)holder).getImagePager().setVisibility(View.GONE);
                    ((OrderItemViewHolder)holder).getPageIndicatorLayout().setVisibility(View.GONE);
                }
                else{
                    ((OrderItemViewHolder)holder).getImagePager().setVisibility(View.VISIBLE);
                    ((OrderItemViewHolder)holder).getPageIndicatorLayout().setVisibility(View.VISIBLE);

                    // Each URL is lowercased in full, then "_max" becomes "_small".
                    // PhotoPagerAdapter later turns "_small" into "_large" for the fullscreen
                    // view.
                    List<String> smallImages = new ArrayList<>();
                    for(String image : order.getOrderItems().get(itemPosition).getImages()){
                        smallImages.add(image.toLowerCase().replace("_max", "_small"));
                    }
                    PhotoPagerAdapter adapter = new PhotoPagerAdapter(activity, smallImages, false);
                    ((OrderItemViewHolder)holder).getImagePager().setAdapter(adapter);
                    ((OrderItemViewHolder)holder).getImagePager().setTag(itemPosition);
                    ((OrderItemViewHolder)holder).setPageCount(smallImages.size());
                    ((OrderItemViewHolder)holder).getPageIndicatorLayout().removeAllViews();
                    ((OrderItemViewHolder)holder).addPageIndicators(smallImages.size());
                    // A new pager adapter starts on page 0, so only a saved page above 0 needs
                    // restoring. It is restored without animation.
                    if(scrollPositions.get(itemPosition) > 0){
                        ((OrderItemViewHolder)holder).getImagePager().setCurrentItem(scrollPositions.get(itemPosition), false);
                    }
                }

                if(order.getOrderItems().get(itemPosition).getDisplayCertNoLink()) {
                    // The event is logged on every bind of a row with a certificate link, not when
                    // the button is tapped.
                    EventLogger.logEvent(OrderDetailAdapter.class.getSimpleName(), "cert_verification");
                    ((OrderItemViewHolder)holder).getVerifyCertButton().setVisibility(View.VISIBLE);
                    ((OrderItemViewHolder)holder).getVerifyCertButton().setOnClickListener((v) -> {
                        openCertificate(itemPosition, v);
                    });
                }
                else{
                    ((OrderItemViewHolder)holder).getVerifyCertButton().setVisibility(View.GONE);
                }

                // Shop and value buttons appear only for all-digit spec numbers and a country
                // equal to exactly "USA". Each bind starts with the carousel hidden.
                if(TextUtils.isDigitsOnly(order.getOrderItems().get(itemPosition).getSpecNo())
                && order.getOrderItems().get(itemPosition).getCountry().equals("USA")){
                    EventLogger.logEvent(OrderDetailAdapter.class.getSimpleName(), "shop_carousel");
                    ((OrderItemViewHolder)holder).getShopButton().setVisibility(View.VISIBLE);
                    ((OrderItemViewHolder)holder).getEbayCarousel().setVisibility(View.GONE);
                    ((OrderItemViewHolder)holder).getShopButton().setOnClickListener((v) -> {
                        // The lambda captures this bind's item index and holder, and both are
                        // replaced on the next bind of the row.
                        toggleItemDetails(itemPosition, holder, v);
                    });

                    ((OrderItemViewHolder)holder).getValueButton().setVisibility(View.VISIBLE);
                    ((OrderItemViewHolder)holder).getValueButton().setOnClickListener((v) -> {
                        openValueView(itemPosition, v);
                    });
                }
                else{
                    ((OrderItemViewHolder)holder).getValueButton().setVisibility(View.GONE);
                    ((OrderItemViewHolder)holder).getShopButton().setVisibility(View.GONE);
                    ((OrderItemViewHolder)holder).getEbayCarousel().setVisibility(View.GONE);
                }
                break;
            default: break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.order_detail_header, parent, false);
                holder = new OrderHeaderViewHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.order_item, parent, false);
                // Item holders receive this adapter as well as the activity.
                holder = new OrderItemViewHolder(activity, v, this);
                break;
            default: break;
        }
        return holder;
    }
}
