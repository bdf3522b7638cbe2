/*
 * Stand-in for the Firebase core library's FirebaseApp, written for this project from its callers;
 * not the library. It only holds the application context that FirebaseInitProvider records, for
 * the other Firebase stand-ins in stubs/.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Records the application context; a later call (a new application, as in each Robolectric
     * test) replaces the earlier one.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // The library throws IllegalStateException when the default app already exists; here the
        // new context replaces the old one without a check.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: FirebaseInitProvider has not run");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
