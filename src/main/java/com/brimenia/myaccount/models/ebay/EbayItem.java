/*
 * Gson model of a single ad item. Both prices are nested EbayItemPrice objects, and the time left
 * stays a string. Getters are provided for only some of the public fields.
 */
package com.brimenia.myaccount.models.ebay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EbayItem implements Serializable {
    @SerializedName("Description")
    public String description;

    @SerializedName("BuyItNowPrice")
    public EbayItemPrice buyItNowPrice;

    @SerializedName("CurrentBidPrice")
    public EbayItemPrice currentBidPrice;

    @SerializedName("TimeLeft")
    public String timeLeft;

    @SerializedName("PictureURL")
    public String pictureURL;

    @SerializedName("EBayURL")
    public String ebayURL;

    @SerializedName("ItemID")
    public String itemID;

    @SerializedName("TopRatedSeller")
    public boolean topRatedSeller;

    public EbayItemPrice getBuyItNowPrice() {
        return buyItNowPrice;
    }

    public EbayItemPrice getCurrentBidPrice() {
        return currentBidPrice;
    }

    public String getDescription() {
        return description;
    }

    public String getEbayURL() {
        return ebayURL;
    }

    public String getPictureURL() {
        return pictureURL;
    }
}
