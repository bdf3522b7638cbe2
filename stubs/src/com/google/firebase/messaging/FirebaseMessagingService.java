/*
 * Stand-in for the Firebase Cloud Messaging library's FirebaseMessagingService, written for this
 * project from its callers; not the library. A plain Service whose two callbacks a subclass
 * overrides; nothing here talks to a messaging server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, where the library's service returns a binder.
        return null;
    }
}
