/*
 * Checks the two fields, sends them with NetworkHelper.login, and on success saves the token
 * before the calls that follow. The disabled button and the visible progress bar mark a request in
 * flight. Only the error path restores them.
 */
package com.brimenia.myaccount.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.NetworkHelper;

/**
 * Sign-in screen. The token the server answers is stored where SplashScreenActivity and
 * NetworkHelper.getAccessToken read it; then notifications are subscribed and loadMembership
 * opens MainActivity.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Passed with the login request and the helper calls as their tag.
     */
    private static final String TAG = "LoginActivity";

    private EditText userNameField;
    private EditText passwordField;
    private Button signInButton;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameField = findViewById(R.id.user_name);
        passwordField = findViewById(R.id.password);
        signInButton = findViewById(R.id.sign_in_button);
        progressBar = findViewById(R.id.progressBar);

        signInButton.setOnClickListener(this::signIn);
    }

    /**
     * An empty field gets an error on screen and nothing is sent.
     */
    private void signIn(View v) {
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();

        // The user name is checked first, so when both fields are empty only its error shows.
        if (TextUtils.isEmpty(userName)) {
            userNameField.setError(getString(R.string.username_error));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.password_error));
            return;
        }

        // Disabling the button stops a second tap from sending another login while the first is
        // pending.
        progressBar.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        NetworkHelper.login(this, userName, password, TAG, this::onSignedIn, this::onSignInError);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so any
     * read of the token after this method starts sees it.
     */
    private void onSignedIn(String token) {
        getSharedPreferences(getString(R.string.local_only_prefs_key), MODE_PRIVATE)
                .edit()
                .putString(getString(R.string.accessTokenKey), token)
                .apply();

        // Both helpers run only after the token is in place, in this order.
        AppHelper.subscribeNotifications(this, TAG);
        AppHelper.loadMembership(this, TAG);
    }

    /**
     * A wrong user name or password, like any other failure, shows the generic error.
     */
    private void onSignInError(VolleyError error) {
        // Restoring both controls lets the user correct the fields and try again.
        progressBar.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        AppHelper.showGenericError(this);
    }
}
