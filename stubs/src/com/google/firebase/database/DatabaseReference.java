/*
 * Stand-in for the Firebase Realtime Database library's DatabaseReference, written for this project
 * from its callers; not the library. A single-value read GETs "<url>.json" over HTTP on a
 * background thread, parses the answer into a tree and hands it to the listener on the main
 * thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {

    private final String url;

    DatabaseReference(String url) {
        this.url = url;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url + ".json").openConnection();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonElement tree = JsonParser.parseReader(reader);
                    mainHandler.post(() -> listener.onDataChange(new DataSnapshot(null, tree)));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | JsonParseException e) {
                // The library does not cancel a read for a lost connection but waits for one; here
                // any I/O or parse failure reaches onCancelled.
                mainHandler.post(() -> listener.onCancelled(new DatabaseError(e.toString())));
            }
        }).start();
    }
}
