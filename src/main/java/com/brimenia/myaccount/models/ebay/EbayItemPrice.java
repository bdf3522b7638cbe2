package com.brimenia.myaccount.models.ebay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a price as the server sends it: a price string plus a title, with no numeric
 * parsing.
 */
public class EbayItemPrice implements Serializable {

    @SerializedName("Price")
    public String price;

    @SerializedName("Title")
    public String title;

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
