/*
 * Turns each broadcast it receives into one yes-or-no call to its listener. The code that
 * registers it decides which broadcasts arrive.
 */
package com.brimenia.myaccount.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener whether the device is connected each time connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and that is reported as not
        // connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The listener must be non-null, or the first broadcast throws here.
        listener.onConnectivityChanged(networkInfo != null && networkInfo.isConnected());
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }
}
