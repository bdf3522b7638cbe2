/*
 * Assembles the eBay ads request URL from string resources: the base address, then the key id,
 * spec number, keyword, a fixed true flag and the matching count, each appended as a query
 * parameter. The finished URL is logged before it is returned.
 */
package com.brimenia.myaccount.helpers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brimenia.myaccount.R;

public class EbayUrlBuilder {
    public static String buildEbayAdsUrl(Context context, String specNo, String keyword) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.api_url_ebay_ads)).buildUpon();
        // appendQueryParameter percent-encodes names and values, so a keyword containing spaces or
        // ampersands stays within its own parameter.
        builder.appendQueryParameter(context.getString(R.string.api_key_id), context.getString(R.string.api_ebay_key))
                .appendQueryParameter(context.getString(R.string.api_key_specno), specNo)
                .appendQueryParameter(context.getString(R.string.api_key_keyword), keyword)
                .appendQueryParameter(context.getString(R.string.api_ebay_pcgs_only_key), "true")
                .appendQueryParameter(context.getString(R.string.api_ebay_key_matching_count), context.getString(R.string.ebay_matching_count));
        String adsUrl = builder.build().toString();

        Log.d("STRING_TEST", adsUrl);

        return adsUrl;
    }
}
