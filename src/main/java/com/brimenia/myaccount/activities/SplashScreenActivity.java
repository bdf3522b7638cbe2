/*
 * Routes the app at launch. Intents carrying a notification URL, an order number or a URL are
 * forwarded to their target, and this activity finishes without showing anything. Otherwise it
 * shows the splash layout and chooses the next screen from private local preferences: onboarding
 * on the first launch, login when no access token is stored, and otherwise
 * AppHelper.loadMembership. Onboarding and login both start after delayMillis and then finish this
 * activity.
 */
package com.brimenia.myaccount.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;
import com.brimenia.myaccount.helpers.AppHelper;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Milliseconds the splash stays up before onboarding or login opens.
     */
    private final int delayMillis = 600;

    private void openOnboarding() {

        Intent intent = new Intent(SplashScreenActivity.this, OnboardingActivity.class);
        startActivity(intent);

        finish();
    }

    private void openLogin() {
        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
        startActivity(intent);

        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Forward notification and link extras straight to their targets
        if (getIntent().hasExtra("notification_url")) {

            // The checks run in order: notification_url, then orderno, then url. Each returns
            // before the layout is set.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("notification_url")));
            startActivity(i);
            finish();
            return;

        } else if (getIntent().hasExtra("orderno")){
            Intent i = new Intent(this, OrderDetailActivity.class);
            // The number is passed on under the same "orderno" key that OrderDetailActivity reads.
            i.putExtra("orderno", getIntent().getStringExtra("orderno"));
            startActivity(i);
            finish();
            return;

        } else if (getIntent().hasExtra("url")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
            startActivity(i);
            finish();
            return;
        }


        setContentView(R.layout.activity_splashscreen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later this flag lets the window draw the status bar, so the white
            // colour takes effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        //--- Check if this is the first launch
        SharedPreferences preferences = getSharedPreferences(getString(R.string.local_only_prefs_key), MODE_PRIVATE);
        // A missing key counts as a first launch. The flag is not cleared here.
        if (preferences.getBoolean(getString(R.string.isFirstLaunchKey), true)) {

            // The Handler uses the looper of the thread running onCreate, so openOnboarding runs
            // there after 600 ms.
            new Handler().postDelayed(this::openOnboarding, delayMillis);

        } else {
            String token = preferences.getString(getString(R.string.accessTokenKey), "");
            // A missing token reads as "" and leads to login.
            if(token.equals("")){
                new Handler().postDelayed(this::openLogin, delayMillis);
            } else{
                Log.d("SplashScreenActivity", "token present");
                // There is no delay here, and this activity is not finished; the next step is left
                // to loadMembership.
                AppHelper.loadMembership(this, "SplashScreenActivity");
            }
        }

    }

}
