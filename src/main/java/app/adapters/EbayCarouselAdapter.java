/*
 * Shows a horizontal row of ad cards built from one ads result. The constructor fixes the item
 * list once, taking exact-match items or, when there are none, the similar ones. Each card shows a
 * larger picture, the description and one price. Tapping a card opens the item's URL with a view
 * intent and logs an event. The card holder is an inner class, so its click handler reads the same
 * item list and activity that binding uses.
 */
package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.models.ebay.EbayAdsResult;
import com.brimenia.myaccount.models.ebay.EbayItem;
import com.brimenia.myaccount.models.ebay.EbayItemPrice;

import java.util.ArrayList;
import java.util.List;

public class EbayCarouselAdapter extends RecyclerView.Adapter<EbayCarouselAdapter.CarouselViewHolder> {
    private EbayAdsResult ads;
    /**
     * Filled only in the constructor; binding and the click handler both index into it by adapter
     * position.
     */
    private List<EbayItem> items = new ArrayList<>();
    private Activity activity;

    public EbayCarouselAdapter(EbayAdsResult ads, Activity activity)
    {
        this.ads = ads;
        this.activity = activity;
        // Exact matches win, and similar items are used only when the exact list is empty. For
        // example, 0 exact and 5 similar give 5 cards, while 2 exact and 5 similar give 2. If both
        // lists are empty, the carousel has no cards.
        if(ads.getExactSearchResultItems().size() == 0){
            items.addAll(ads.getSimilarSearchResultItems());
        }
        else{
            items.addAll(ads.getExactSearchResultItems());
        }
    }

    /**
     * Non-static so that onClick can reach the outer items list and activity.
     */
    public class CarouselViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        protected ImageView image;
        protected TextView title;
        protected TextView price;
        protected CardView cardView;

        public CarouselViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            price = v.findViewById(R.id.price);
            cardView = v.findViewById(R.id.carouselCardView);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition maps the tapped card back to its entry in items.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(getAdapterPosition()).getEbayURL()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            EventLogger.logEvent("AdCarouselAdapter", "shop_carousel");
        }
    }

    @NonNull
    @Override
    public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.ebay_carousel_card, viewGroup, false);
        return new CarouselViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {
        // Clears the bitmap a recycled card may still hold, so the previous item's picture is not
        // left showing while the new one loads.
        holder.image.setImageBitmap(null);
        // switch the thumbnail URL to a larger rendition
        Glide.with(activity).load(items.get(position).getPictureURL()
                .replace("/m/", "/d/l600/m/").replace("/140", "")).into(holder.image);
        holder.title.setText(items.get(position).getDescription());
        // A current bid price takes precedence, and the buy-it-now price is used only when the bid
        // is null. Either way the text is the price's title, a space, then its price.
        EbayItemPrice price = items.get(position).getCurrentBidPrice();
        holder.price.setText(price == null ?
                (items.get(position).getBuyItNowPrice().getTitle() + " " + items.get(position).getBuyItNowPrice().getPrice()) :
                (items.get(position).getCurrentBidPrice().getTitle() + " " + items.get(position).getCurrentBidPrice().getPrice()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
