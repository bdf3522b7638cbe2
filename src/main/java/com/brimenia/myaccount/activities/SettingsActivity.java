/*
 * Shows the settings screen: the activity hosts a preference fragment under a toolbar whose up
 * button finishes it. The fragment builds its list from R.xml.preferences and listens to the
 * default SharedPreferences. When the "orders" or "offers" switch changes, it logs an event and
 * sends the new value with the Firebase token through NetworkHelper. If the request fails, the
 * switch is set back while the listener is removed, so the revert does not send another request.
 * The listener is added in onCreatePreferences and onResume and removed in onPause. Requests
 * tagged "SettingsActivity" are cancelled when the activity pauses.
 */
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

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
   
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // replace drops any fragment already in fragment_content before adding a fresh
        // SettingsFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new SettingsFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
        // The fragment's notification requests use this same tag, so an update still in flight is
        // dropped here and its callbacks do not run.
        NetworkHelper.cancelPendingRequests(this,"SettingsActivity");
    }

    /**
     *  Settings Fragment
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Held from onAttach to onDetach and used as the Context for preferences, requests and
         * errors. It is null after detach.
         */
        private Activity activity;
        private SwitchPreference ordersPreference;
        private SwitchPreference offersPreference;

        //==============================================================================================
        //  Overriden Methods
        //==============================================================================================

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Only an Activity is kept; any other context leaves the field null.
            if (context instanceof Activity){
               activity =(Activity) context;
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
            // With readAgain set to true, defaults are applied on every creation. Keys already
            // stored keep their values.
            PreferenceManager.setDefaultValues(activity, R.xml.preferences, true);

            // This starts listening at once. onResume adds the listener back after onPause has
            // removed it.
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);

            // Lookup preferences
            ordersPreference = findPreference("orders");
            offersPreference = findPreference("offers");

            Preference aboutPreference = findPreference("about_preference");
            // The title and summary are format strings filled in here with fixed arguments.
            aboutPreference.setTitle(getString(R.string.about_title, "2.2.0"));
            aboutPreference.setSummary(getString(R.string.about_summary, 51));

            Preference licensePreference = findPreference("licenses_preference");
            licensePreference.setOnPreferenceClickListener(preference -> {
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.licenses_dialog_preference));
                startActivity(new Intent(activity, OssLicensesMenuActivity.class));
                // Returning false leaves the default click handling in place after the licenses
                // screen starts.
                return false;
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("orders")){
                // Log event
                EventLogger.logEvent("SettingsActivity", sharedPreferences.getBoolean(key, true) ? "order_notification_enabled" : "order_notification_disabled");
                // The stored value has already changed, and a missing key reads as true. The empty
                // string is passed through as given, success needs no action, and a failure runs
                // revertOrdersSwitch.
                NetworkHelper.updateOrdersNotification(activity,"SettingsActivity", FirebaseInstanceId.getInstance().getToken(), "",
                        sharedPreferences.getBoolean(key, true),b -> {
                }, volleyError -> revertOrdersSwitch(sharedPreferences, key, volleyError));
            } else  if (key.equals("offers")){

                // Log event
                EventLogger.logEvent("SettingsActivity", sharedPreferences.getBoolean(key, true) ? "offers_notification_enabled" : "offers_notification_disabled");
                // Same flow as for orders, with its own event names and the offers revert.
                NetworkHelper.updateOffersNotification(activity,"SettingsActivity", FirebaseInstanceId.getInstance().getToken(), "",
                        sharedPreferences.getBoolean(key, true),b -> {
                        }, volleyError -> revertOffersSwitch(sharedPreferences, key, volleyError));

            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening resumes together with the fragment, so changes made while it is paused are
            // not sent.
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removing the listener on pause keeps background changes from starting requests.
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        //==============================================================================================
        //  Private Methods
        //==============================================================================================

        private void revertOrdersSwitch(SharedPreferences sharedPreferences, String key, VolleyError volleyError) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // After the change the stored value is the new one, so negating it restores the old
            // state; for example, a switch just turned on (true) is unchecked. Without the
            // unregister, the write from setChecked would call onSharedPreferenceChanged and send
            // a request for the reverted value.
            ordersPreference.setChecked(!sharedPreferences.getBoolean(key, true));
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            AppHelper.showGenericError(activity);
        }

        private void revertOffersSwitch(SharedPreferences sharedPreferences, String key, VolleyError volleyError) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // Same revert as for orders, applied to the offers switch.
            offersPreference.setChecked(!sharedPreferences.getBoolean(key, true));
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            AppHelper.showGenericError(activity);
        }

    }

}
