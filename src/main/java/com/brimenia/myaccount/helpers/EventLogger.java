/*
 * Sends a named analytics event with one string parameter.
 */
package com.brimenia.myaccount.helpers;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brimenia.myaccount.framework.BaseApplication;

/**
 * Static-only analytics helper. Each event carries the caller's tag as its "tag" parameter.
 */
public abstract class EventLogger {

    public static void logEvent(String tag, String event) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        // Uses the application context, so callers need no activity and none is kept alive.
        FirebaseAnalytics.getInstance(BaseApplication.getAppContext()).logEvent(event, bundle);
    }
}
