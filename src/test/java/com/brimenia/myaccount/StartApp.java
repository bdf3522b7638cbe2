/*
 * Launches the splash screen with a launcher intent against the local backend and follows the
 * first activity it starts. It launches that activity with the same intent and prints its class
 * name and visible texts. Nothing is asserted: the only failure comes from TestSupport's wait,
 * when the splash starts no activity in time.
 */
package com.brimenia.myaccount;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimenia.myaccount.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher does (BaseApplication, then SplashScreenActivity) against
 * the stub server, and prints the screen it lands on. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, launcher);
        Intent next = TestSupport.nextStarted(splash);
        // The started class is loaded by name and must be an Activity, or asSubclass throws before
        // anything is launched.
        Class<? extends Activity> landed = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = TestSupport.launch(landed, next);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Landed on " + landed.getSimpleName() + ": " + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden or gone views end the walk for their whole subtree, so only what is on screen
        // gets printed. Empty texts are skipped, and each other text is bracketed, for example
        // [Sign in].
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
