/*
 * Gson model of an ad search response: exact and similar item lists, each with its own "more"
 * link, plus an impression string and a heading for time left. The fields are public, and a key
 * missing from the JSON leaves its field null.
 */
package com.brimenia.myaccount.models.ebay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EbayAdsResult implements Serializable {

    @SerializedName("ExactSearchResultItems")
    public List<EbayItem> exactSearchResultItems;

    @SerializedName("SimilarSearchResultItems")
    public List<EbayItem> similarSearchResultItems;

    @SerializedName("ExactMoreOnEBayLinkURL")
    public String exactMoreOnEBayLinkURL;

    @SerializedName("SimilarMoreOnEBayLinkURL")
    public String similarMoreOnEBayLinkURL;

    @SerializedName("ImpressionPix")
    public String impressionPix;

    @SerializedName("TimeLeftTitle")
    public String timeLeftTitle;

    public List<EbayItem> getExactSearchResultItems() {
        return exactSearchResultItems;
    }

    public List<EbayItem> getSimilarSearchResultItems() {
        return similarSearchResultItems;
    }
}
