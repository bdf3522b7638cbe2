package com.brimenia.myaccount.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.NetworkHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * url must not be null, because Uri.parse throws on null. This is why onMessageReceived passes
     * "" when the data has no url, and an empty url opens the app.
     */
    private void showNotification(String title, String text, String url, String channelId) {
        Intent intent = url.isEmpty() ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With FLAG_ONE_SHOT the PendingIntent can be sent only once. Request code 0 is shared by
        // every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // channelId must name a channel that already exists. From Android 8 onward, a notification
        // posted to an unknown channel is not shown.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_shield_grey600_24dp)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */ , notificationBuilder.build());
    }

    /**
     * Sends the token for the order and offer notifications enabled in the preferences.
     *
     * @param token firebase token for a device
     */
    private void forwardToSubscribers(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Results and errors are ignored, so a failed send is neither retried nor reported here.
        Response.Listener<Boolean> dummyListener = response -> {};
        Response.ErrorListener dummyErrorListener = error -> {};
        // Both preferences default to true, so a device whose settings were never changed sends
        // both tokens.
        if ( prefs.getBoolean("orders", true) )
            NetworkHelper.updateOrdersNotification(this, "MyFirebaseMsgService", token, "", true, dummyListener, dummyErrorListener);
        if ( prefs.getBoolean("offers", true) )
            NetworkHelper.updateOffersNotification(this, "MyFirebaseMsgService", token, "", true, dummyListener, dummyErrorListener);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // get the channel to use depending on supplied data
        int channelIdResourceForOrderOrOffer = remoteMessage.getData().get("orderno") != null ?
                R.string.orders_notification_channel_id : R.string.offers_notification_channel_id;
        String channelId = getString(channelIdResourceForOrderOrOffer);
        // Data-only messages are only logged. Notification messages that arrive while the app is
        // in the background are shown by the system and do not reach this method.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("url") != null ? remoteMessage.getData().get("url") : "", channelId);
        }
    }

    /**
     * Called when the FCM registration token is updated.
     *
     * @param token firebase token for a device
     */
    @Override
    public void onNewToken(String token) {
        // The new token is forwarded to both endpoints on every refresh.
        super.onNewToken(token);

        // forward changes of token to all subscribers
        forwardToSubscribers(token);
    }

}
