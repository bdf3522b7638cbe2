/*
 * Launches a custom tab and, when no activity can handle it, passes the same uri to a fallback the
 * caller supplies.
 */
package com.brimenia.myaccount.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Static-only helper that opens web pages in a custom tab.
 */
public abstract class CustomTabsHelper {

    /**
     * Opens a uri some other way when no app can show the custom tab.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    /**
     * The fallback runs only when nothing handles the intent, and may be null.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        try {
            // launchUrl throws ActivityNotFoundException when no installed app handles the view
            // intent.
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            // With a null fallback the failure is swallowed and nothing opens.
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        }
    }
}
