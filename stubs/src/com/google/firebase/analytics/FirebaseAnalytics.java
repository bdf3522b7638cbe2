/*
 * Stand-in for the Firebase Analytics library's FirebaseAnalytics, written for this project from
 * its callers; not the library. It records each event in the log under the tag "FirebaseAnalytics"
 * instead of sending it to a server.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * The context is ignored here, where the library uses it to set up event collection.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + (params != null ? " " + params : ""));
    }
}
