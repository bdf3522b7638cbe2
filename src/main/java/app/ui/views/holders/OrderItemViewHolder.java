/*
 * Holds the views of one item row and keeps the image pager's dot indicator in step with the
 * pager. The adapter sets pageCount and calls addPageIndicators after filling the pager. From then
 * on each page change recolours the dots and passes the page back through
 * adapter.setScrollPosition, keyed by the Integer tag on the pager. The holder registers itself as
 * the pager's listener in its constructor.
 */
package app.ui.views.holders;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapters.OrderDetailAdapter;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.AppHelper;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * One item row of the order detail list (layout order_item). Below the image pager it draws one
 * dot per image, moves the selected dot as pages turn, and reports the page to the adapter under
 * the item index that the adapter stores as the pager's tag.
 */
public class OrderItemViewHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    private Activity activity;
    private OrderDetailAdapter adapter;
    private TextView lineItemText, descriptionText, gradeText, countryText, certNoText;
    private ViewPager imagePager;
    private LinearLayout pageIndicatorLayout;
    private Button verifyCertButton, shopButton, valueButton;
    private RecyclerView ebayCarousel;
    private ShimmerFrameLayout ebayLoadingView;
    /**
     * Number of dots selectPageIndicator recolours; it must not exceed the children of
     * pageIndicatorLayout, since getChildAt returns null past the end.
     */
    private int pageCount;

    public OrderItemViewHolder(Activity activity, @NonNull View itemView, OrderDetailAdapter adapter) {
        super(itemView);
        this.activity = activity;
        this.adapter = adapter;

        lineItemText = itemView.findViewById(R.id.line_item);
        descriptionText = itemView.findViewById(R.id.description);
        gradeText = itemView.findViewById(R.id.grade);
        countryText = itemView.findViewById(R.id.country);
        certNoText = itemView.findViewById(R.id.cert_no);
        imagePager = itemView.findViewById(R.id.image_pager);
        pageIndicatorLayout = itemView.findViewById(R.id.page_indicator_layout);
        verifyCertButton = itemView.findViewById(R.id.verify_cert_button);
        shopButton = itemView.findViewById(R.id.shop_button);
        valueButton = itemView.findViewById(R.id.value_button);
        ebayCarousel = itemView.findViewById(R.id.ebay_carousel);
        ebayLoadingView = itemView.findViewById(R.id.ebay_loading_view);

        // Registered once per holder, not per bind, so reusing a row does not stack listeners; the
        // tag tells which item a page change belongs to.
        imagePager.addOnPageChangeListener(this);
    }

    /**
     * Call this with the same count given to addPageIndicators, and before that call, since its
     * selection step reads pageCount.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Adds count dots to the indicator layout, with the pager's current page selected. The
     * caller clears the layout first.
     */
    public void addPageIndicators(int count) {
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            // Each dot is 8dp square with 4dp on each side, so dots sit 16dp apart from centre to
            // centre, and three images take 48dp of width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppHelper.dpToPx(8), AppHelper.dpToPx(8));
            params.leftMargin = AppHelper.dpToPx(4);
            params.rightMargin = AppHelper.dpToPx(4);
            dot.setLayoutParams(params);
            pageIndicatorLayout.addView(dot);
        }
        // Uses the pager's current page rather than page 0, so a pager whose position was already
        // set shows the matching dot.
        selectPageIndicator(imagePager.getCurrentItem());
    }

    /**
     * Colours the dot of the given page with the primary colour and every other dot grey.
     */
    private void selectPageIndicator(int page) {
        for (int i = 0; i < pageCount; i++) {
            pageIndicatorLayout.getChildAt(i).setBackgroundColor(activity.getResources().getColor(
                    i == page ? R.color.colorPrimary : android.R.color.darker_gray));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectPageIndicator(position);
        // The tag must hold an Integer before the first page turn, or the unboxing cast fails.
        // Example: with tag 3 and a swipe to page 2, item 3 is reported at page 2.
        adapter.setScrollPosition((int) imagePager.getTag(), position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public TextView getLineItemText() { return lineItemText; }

    public TextView getDescriptionText() { return descriptionText; }

    public TextView getGradeText() { return gradeText; }

    public TextView getCountryText() { return countryText; }

    public TextView getCertNoText() { return certNoText; }

    public ViewPager getImagePager() { return imagePager; }

    public LinearLayout getPageIndicatorLayout() { return pageIndicatorLayout; }

    public Button getVerifyCertButton() { return verifyCertButton; }

    public Button getShopButton() { return shopButton; }

    public Button getValueButton() { return valueButton; }

    public RecyclerView getEbayCarousel() { return ebayCarousel; }

    public ShimmerFrameLayout getEbayLoadingView() { return ebayLoadingView; }
}
