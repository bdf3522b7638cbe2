package com.brimenia.myaccount.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.android.volley.VolleyError;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.NetworkHelper;

public class SettingsActivity extends androidx.appcompat.app.e_2 {
   
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        v().l().p(R.id.fragment_content, new SettingsFragment()).h();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        N(toolbar);
        F().s(true);

    }

    //==============================================================================================
    //  Overriden Methods
    //==============================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkHelper.cancelPendingRequests(this,"SettingsActivity");
    }

    /**
     *  Settings Fragment
     */
    public static class SettingsFragment extends androidx.preference.g_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Activity activity;
        private SwitchPreference ordersPreference;
        private SwitchPreference offersPreference;

        //==============================================================================================
        //  Overriden Methods
        //==============================================================================================

        @Override
        public void t0(Context context) {
            super.t0(context);

            if (context instanceof Activity){
               activity =(Activity) context;
            }
        }

        @Override
        public void f2(Bundle savedInstanceState, String rootKey) {
            X1(R.xml.preferences);
            PreferenceManager.setDefaultValues(activity, R.xml.preferences, true);

            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);

            // Lookup preferences
            ordersPreference = (SwitchPreference) e("orders");
            offersPreference = (SwitchPreference) e("offers");

            Preference aboutPreference = e("about_preference");
            aboutPreference.Z0(Y(R.string.about_title, "2.2.0"));
            aboutPreference.W0(Y(R.string.about_summary, 51));

            Preference licensePreference = e("licenses_preference");
            licensePreference.U0(preference -> {
                OssLicensesMenuActivity.S(X(R.string.licenses_dialog_preference));
                S1(new Intent(activity, OssLicensesMenuActivity.class));
                return false;
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("orders")){
                // Log event
                EventLogger.logEvent("SettingsActivity", sharedPreferences.getBoolean(key, true) ? "order_notification_enabled" : "order_notification_disabled");
                NetworkHelper.updateOrdersNotification(activity,"SettingsActivity", FirebaseInstanceId.i().n(), "",
                        sharedPreferences.getBoolean(key, true),b -> {
                }, volleyError -> revertOrdersSwitch(sharedPreferences, key, volleyError));
            } else  if (key.equals("offers")){

                // Log event
                EventLogger.logEvent("SettingsActivity", sharedPreferences.getBoolean(key, true) ? "offers_notification_enabled" : "offers_notification_disabled");
                NetworkHelper.updateOffersNotification(activity,"SettingsActivity", FirebaseInstanceId.i().n(), "",
                        sharedPreferences.getBoolean(key, true),b -> {
                        }, volleyError -> revertOffersSwitch(sharedPreferences, key, volleyError));

            }
        }

        @Override
        public void M0() {
            super.M0();
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void E0() {
            super.E0();
            activity = null;
        }

        //==============================================================================================
        //  Private Methods
        //==============================================================================================

        private void revertOrdersSwitch(SharedPreferences sharedPreferences, String key, VolleyError volleyError) {
            ordersPreference.i1(!sharedPreferences.getBoolean(key, true));
            AppHelper.showGenericError(activity);
        }

        private void revertOffersSwitch(SharedPreferences sharedPreferences, String key, VolleyError volleyError) {
            offersPreference.i1(!sharedPreferences.getBoolean(key, true));
            AppHelper.showGenericError(activity);
        }

    }

}
