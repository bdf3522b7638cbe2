/*
 * Application subclass that, on creation, keeps the application context in a static field for code
 * with no Context of its own, and obtains the Firebase Analytics instance.
 */
package com.brimenia.myaccount.framework;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseApplication extends MultiDexApplication {

    private static Context appContext;
    private FirebaseAnalytics analytics;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
