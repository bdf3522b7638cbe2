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

/**
 * Job that waits for connectivity and then resends the FCM token to the orders and offers
 * endpoints, together with the previously stored token.
 */
public class NetworkConnectionService extends JobService implements ConnectivityReceiver.ConnectivityListener {

    private static final String TAG = NetworkConnectionService.class.getSimpleName();
    private ConnectivityReceiver receiver;

    /**
     * Asynchronous: the success listener can run after the job has already been stopped.
     */
    private void syncTokens(final Context ctx, final String LOGTAG) {
        // get token and resend
        Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
        token.addOnSuccessListener(result -> {
            // get settings
            String stokenChanged = ctx.getString(R.string.oldTokenKey);
            SharedPreferences sp =
                    ctx.getSharedPreferences(ctx.getString(R.string.local_only_prefs_key),
                            MODE_PRIVATE);

            // previously stored token
            String tokenChanged = sp.getString(stokenChanged, "");

            // send the token; on success the matching job is cancelled
            Response.Listener<Boolean> callbackordr =
                    response -> {
                        // Each success cancels only its own job: 1001 after the orders send, 1002
                        // after the offers send. These ids must match the ones used when
                        // scheduling. A failed send leaves its job scheduled. JobScheduler exists
                        // only from Lollipop, hence the check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
                            jobScheduler.cancel(1001);  // confirm the service is no longer needed
                        }
                    };
            Response.Listener<Boolean> callbackofr =
                    response -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
                            jobScheduler.cancel(1002);
                        }
                    };
            Response.ErrorListener callbackordr_error = error -> {};
            Response.ErrorListener callbackofr_error = error -> {};
            NetworkHelper.updateOrdersNotification(ctx, LOGTAG, result.getToken(), tokenChanged,
                    false, callbackordr, callbackordr_error);
            NetworkHelper.updateOffersNotification(ctx, LOGTAG, result.getToken(), tokenChanged,
                    false, callbackofr, callbackofr_error);
        });
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            syncTokens(getApplicationContext(), TAG);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // The receiver is created once per service instance but registered only in onStartJob.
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
        // START_NOT_STICKY: a start made through startService is not recreated if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob" + receiver);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true keeps the job running after this method returns. jobFinished is never
        // called, so the job ends only when stopped or cancelled.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        try {
            // unregisterReceiver throws if the receiver was never registered. The catch absorbs
            // that case.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // the receiver was not registered
        }

        // Returning true asks the system to reschedule the job.
        return true;
    }
}
