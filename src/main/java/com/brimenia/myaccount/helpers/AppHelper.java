/*
 * Static helpers for the signed-in flow, notification subscriptions, background sync jobs, a
 * progress dialog and small view utilities. Sign-in finishes through loadMembership, which fetches
 * the membership, then loadProfileAndOpen, which fetches the profile, then openMainActivity, which
 * hands both models to MainActivity. A failure at either fetch shows a generic error and calls
 * logout. logout clears the stored access token and cookies and returns to LoginActivity.
 * showProgress, dismissProgress and isProgressShowing share one static dialog reference, so only
 * one dialog is tracked at a time.
 */
package com.brimenia.myaccount.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callbacks.PermissionCallback;

import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.activities.LoginActivity;
import com.brimenia.myaccount.activities.MainActivity;
import com.brimenia.myaccount.models.home.MembershipModel;
import com.brimenia.myaccount.models.profile.ProfileModel;
import com.brimenia.myaccount.services.NetworkConnectionService;

/**
 * Declared abstract and holding only static members, so callers use it through the class and never
 * create an instance.
 */
public abstract class AppHelper {


    /**
     * The one dialog shared by showProgress, dismissProgress and isProgressShowing. showProgress
     * overwrites this reference, so only the most recently shown dialog can be closed through
     * dismissProgress.
     */
    private static ProgressDialog progressDialog;

    /**
     * Signs the user out and leaves the calling activity for LoginActivity. When
     * NetworkHelper.getNetworkType returns 0, sync jobs are scheduled at once: id 1001 if the
     * "orders" preference is true, id 1002 if "offers" is true. Otherwise the same jobs are
     * scheduled only from the error callbacks of the unsubscribe requests: 1001 when the orders
     * request fails, 1002 when the offers request fails. Every job also needs API 21 or later. The
     * token and cookie clearing below runs immediately and does not wait for those callbacks.
     */
    public static void logout(Activity activity, String tag) {
        if (NetworkHelper.getNetworkType(activity) == 0) {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("orders", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scheduleSyncJob(activity, 1001);
            }

            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("offers", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scheduleSyncJob(activity, 1002);
            }

        } else {
            // These callbacks can arrive after the activity has been finished below; they use it
            // only as a Context for preferences and job scheduling.
            AppHelper.unsubscribeFromTopics(activity, tag,
                    response -> {
                        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("orders", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scheduleSyncJob(activity, 1001);
                        }
                    },
                    error -> {
                        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("offers", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scheduleSyncJob(activity, 1002);
                        }
                    });
        }

        // Keep the current access token as the old one, then clear it
        activity.getSharedPreferences(activity.getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE)
                .edit()
                .putString(activity.getString(R.string.oldTokenKey), activity.getSharedPreferences(activity.getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE).getString(activity.getString(R.string.accessTokenKey), ""))
                .apply();

        // Must stay after the copy above, which reads the token from this same preferences file;
        // clearing first would store the empty string as the old token.
        activity.getSharedPreferences(activity.getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE)
                .edit()
                .putString(activity.getString(R.string.accessTokenKey), "")
                .apply();

        // Removes every WebView cookie, so pages loaded after sign-out do not send the cookies set
        // before it.
        CookieManager.getInstance().removeAllCookie();
        // finish only marks the activity for closing, so the startActivity call that follows still
        // works from it.
        activity.finish();
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Second step after loadMembership. Any profile error shows a toast and logs out. tag is
     * both the request tag and the log tag.
     */
    private static void loadProfileAndOpen(Activity activity, String tag, MembershipModel membershipModel) {
        NetworkHelper.getProfile(activity,
                tag,
                response -> {
                    Log.d(tag, response.toString());
                    // The membership from the first step and this profile response travel together
                    // as extras.
                    openMainActivity(activity, membershipModel, response);
                },
                error -> {
                    showGenericError(activity);
                    logout(activity, tag);
                    Log.d(tag, error.toString());
                }
        );
    }

    /**
     * Puts the models under the extra keys "membership" and "profile". Finishing after the start
     * takes the calling screen off the back stack.
     */
    private static void openMainActivity(Activity activity, MembershipModel membershipModel, ProfileModel profileModel){
        Intent i = new Intent(activity, MainActivity.class);
        i.putExtra("membership", membershipModel);
        i.putExtra("profile", profileModel);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Creates the notification channels first, then sends the Firebase instance token to both the
     * orders and offers endpoints with the enable flag set to true. Both results are ignored.
     * Because the listener is registered with the activity, it is not delivered once that activity
     * stops.
     */
    public static void subscribeNotifications(Activity activity, String tag) {
        AppHelper.createNotificationChannels(activity);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity,
                instanceIdResult -> {
                    NetworkHelper.updateOrdersNotification(activity, tag, instanceIdResult.getToken(), "", true,
                            success -> {

                            },
                            error -> {

                            });

                    NetworkHelper.updateOffersNotification(activity, tag, instanceIdResult.getToken(), "", true,
                            success -> {

                            },
                            error -> {

                            });
                });
    }

    /**
     * Sends the instance token to both endpoints with the enable flag set to false. Success is
     * ignored, and each failure goes to the caller's matching listener. The listener is not tied
     * to an activity, so it still runs after logout has finished its activity. If getInstanceId
     * fails, neither caller listener is called.
     */
    public static void unsubscribeFromTopics(Context context, String tag, Response.ErrorListener ordersErrorListener, Response.ErrorListener offersErrorListener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                instanceIdResult -> {
                    NetworkHelper.updateOrdersNotification(context, tag, instanceIdResult.getToken(), "", false,
                            success -> {

                            },
                            ordersErrorListener);

                    NetworkHelper.updateOffersNotification(context, tag, instanceIdResult.getToken(), "", false,
                            success -> {

                            },
                            offersErrorListener);
                });
    }

    /**
     * Schedules NetworkConnectionService to run no earlier than 1000 ms and no later than 2000 ms
     * from now, on any network. The job persists across reboots. Scheduling again with the same id
     * (1001 or 1002 from logout) replaces the pending job with that id instead of adding a second
     * one.
     */
    public static void scheduleSyncJob(Activity activity, int id) {
        JobInfo job = new JobInfo.Builder(id,
                new ComponentName(activity, NetworkConnectionService.class))
                .setRequiresCharging(false)
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);
    }

    /**
     * The progress dialog is shown before the request, and both the success and the error path
     * dismiss it. On success only the status code is logged before the toast.
     */
    public static void uploadProfilePicture(Activity activity, Bitmap bitmap, String tag) {
        showProgress(activity, activity.getString(R.string.updating_profile_picture));
        NetworkHelper.uploadPhoto(activity, tag, bitmap,
                response -> {
                    Log.d("PROFILE", String.valueOf(response.statusCode));
                    dismissProgress();
                    Toast.makeText(activity, activity.getString(R.string.profile_image_updated), Toast.LENGTH_LONG).show();
                },
                error -> {
                    error.printStackTrace();
                    dismissProgress();
                    showGenericError(activity);
                });
    }

    /**
     * Has three outcomes. If permission is denied and a rationale is due, a dialog offers the app
     * settings page and the callback is not called. If permission is denied with no rationale, the
     * system prompt is shown, and the result reaches the activity's onRequestPermissionsResult
     * under requestCode, not the callback. If permission is granted, the callback receives
     * requestCode at once.
     */
    public static void checkStoragePermission(Activity activity, int requestCode, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.permission_request_title))
                        .setMessage(activity.getString(R.string.storage_permission_denied_message))
                        .setPositiveButton(activity.getString(R.string.permission_enable), (dialog, which) -> {
                            // Opens this app's own details page in system settings, where the user
                            // can grant the permission by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        })
                        .setNegativeButton(activity.getString(R.string.close), (dialog, which) -> { })
                        .setCancelable(false)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGranted(requestCode);
            }
        }
    }

    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showGenericError(Context context) {
        Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Not cancelable, so back presses and outside taps do not close it; only dismissProgress does.
     */
    public static void showProgress(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The reference is cleared only when the dialog is showing; a dialog that is no longer showing
     * keeps its reference until the next showProgress.
     */
    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Builds a bold white label sized in sp, wrapped to its content, vertically centred, with a 6
     * dp right margin. The LinearLayout params mean it is meant to be added to a LinearLayout. For
     * example, at density 2.0 the margin becomes 12 px.
     */
    public static TextView createLabelView(Context context, String text, float textSize, Drawable background) {
        TextView labelView = new TextView(context);
        Typeface face = Typeface.defaultFromStyle(Typeface.BOLD);
        labelView.setTextColor(context.getResources().getColor(android.R.color.white));
        labelView.setTypeface(face);
        labelView.setTextSize(textSize);
        labelView.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = AppHelper.dpToPx(6);
        params.gravity = Gravity.CENTER_VERTICAL;
        labelView.setLayoutParams(params);
        labelView.setBackground(background);

        return labelView;
    }

    /**
     * Runs only on API 26 and later, where notifications need a channel. Each channel id doubles
     * as its visible name. Orders use high importance and offers default importance. Creating an
     * existing id again leaves its importance unchanged.
     */
    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelOrders = new NotificationChannel(context.getString(R.string.orders_notification_channel_id), context.getString(R.string.orders_notification_channel_id), NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel channelOffers = new NotificationChannel(context.getString(R.string.offers_notification_channel_id), context.getString(R.string.offers_notification_channel_id), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channelOrders);
            notificationManager.createNotificationChannel(channelOffers);
        }
    }

    /**
     * Uses the system display density and truncates toward zero. For example, 6 dp at density
     * 2.625 gives 15.75, which becomes 15 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * First step of opening the main screen. A successful membership is passed on to the profile
     * fetch, and any error shows a toast and logs out. tag is both the request tag and the log
     * tag.
     */
    public static void loadMembership(Activity activity, String tag) {
        NetworkHelper.getMembership(activity,
                tag,
                response -> {
                    Log.d(tag, response.toString());
                    loadProfileAndOpen(activity, tag, response);
                },
                error -> {
                    showGenericError(activity);
                    logout(activity, tag);
                    Log.d(tag, error.toString());
                }
        );
    }


    /**
     * The format resource must accept five arguments in this order: the fixed string "2.2.0", the
     * fixed number 51, the SDK level, the device brand and the device name.
     */
    public static String getDeviceInfo(Context context){
        return String.format(context.getString(R.string.email_body_stats), "2.2.0", 51, Build.VERSION.SDK_INT, Build.BRAND, Build.DEVICE);
    }
}
