/*
 * Stores one preference and hands over to the login screen. onCreate inflates the layout and wires
 * the button, and openLogin does the work.
 */
package com.brimenia.myaccount.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;

/**
 * First-launch screen. Its button marks the first launch as done, so later launches skip this
 * screen, and opens LoginActivity.
 */
public class OnboardingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        Button getStartedButton = findViewById(R.id.get_started_button);
        getStartedButton.setOnClickListener(this::openLogin);
    }

    /**
     * The false value is written with apply, which updates memory at once, so a launch right after
     * already reads it.
     */
    private void openLogin(View v) {
        // SplashScreenActivity reads this flag from the same preferences file.
        getSharedPreferences(getString(R.string.local_only_prefs_key), MODE_PRIVATE)
                .edit()
                .putBoolean(getString(R.string.isFirstLaunchKey), false)
                .apply();

        Intent intent = new Intent(OnboardingActivity.this, LoginActivity.class);
        startActivity(intent);

        // finish removes onboarding from the back stack, so Back on the login screen does not
        // return here.
        finish();
    }
}
