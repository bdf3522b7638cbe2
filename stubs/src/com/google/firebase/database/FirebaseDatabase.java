/*
 * Stand-in for the Firebase Realtime Database library's FirebaseDatabase, written for this project
 * from its callers; not the library. Its address is the app's string resource named
 * "firebase_database_url", looked up by name.
 */
package com.google.firebase.database;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /**
     * Each call builds a new instance, where the library returns one shared instance per app.
     */
    public static FirebaseDatabase getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
        return new FirebaseDatabase(context.getString(id));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url);
    }
}
