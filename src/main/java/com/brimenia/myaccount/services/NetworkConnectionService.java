/*
 * Runs as a scheduled job that waits for network connectivity and then resends the device's
 * Firebase token to the orders and offers notification endpoints. onCreate builds a
 * ConnectivityReceiver with this service as its listener, onStartJob registers it for connectivity
 * broadcasts, and each connected callback runs syncTokens. A successful orders update cancels job
 * 1001 and a successful offers update cancels job 1002, while onStopJob unregisters the receiver.
 */
package com.brimenia.myaccount.services;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.NetworkHelper;

public class NetworkConnectionService extends JobService implements ConnectivityReceiver.ConnectivityListener {

    private static final String TAG = NetworkConnectionService.class.getSimpleName();
    private ConnectivityReceiver receiver;

    private void syncTokens(final Context ctx, final String tag) {
        // get token and resend
        Task<InstanceIdResult> instanceIdTask = FirebaseInstanceId.getInstance().getInstanceId();
        // The token is fetched asynchronously, so both updates run inside the success callback; if
        // the fetch fails, no listener here runs and nothing is sent.
        instanceIdTask.addOnSuccessListener(result -> {
            // get settings
            String oldTokenKey = ctx.getString(R.string.oldTokenKey);
            SharedPreferences preferences =
                    ctx.getSharedPreferences(ctx.getString(R.string.local_only_prefs_key),
                            MODE_PRIVATE);

            // previously stored token
            String oldToken = preferences.getString(oldTokenKey, "");

            // send the token; on success the matching job is cancelled
            Response.Listener<Boolean> ordersListener =
                    response -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
                            jobScheduler.cancel(1001);  // confirm the service is no longer needed
                        }
                    };
            Response.Listener<Boolean> offersListener =
                    response -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
                            jobScheduler.cancel(1002);
                        }
                    };
            // Errors are ignored, so after a failed update the matching job is not cancelled and
            // stays scheduled.
            Response.ErrorListener ordersErrorListener = error -> {};
            Response.ErrorListener offersErrorListener = error -> {};
            NetworkHelper.updateOrdersNotification(ctx, tag, result.getToken(), oldToken,
                    false, ordersListener, ordersErrorListener);
            NetworkHelper.updateOffersNotification(ctx, tag, result.getToken(), oldToken,
                    false, offersListener, offersErrorListener);
        });
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // A disconnect, with isConnected false, does nothing; only a connected change triggers a
        // sync, and each repeated connected broadcast sends the tokens again.
        if (isConnected) {
            syncTokens(getApplicationContext(), TAG);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        receiver = new ConnectivityReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // START_NOT_STICKY tells the system not to recreate the service on its own if it is killed
        // after a plain start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob" + receiver);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true keeps the job running after this method returns, since the work happens
        // later in the receiver's callbacks.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onStopJob from failing in that case.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // the receiver was not registered
        }

        // Returning true asks the scheduler to reschedule the job, so a stop that comes before the
        // tokens are synced leads to another attempt.
        return true;
    }
}
