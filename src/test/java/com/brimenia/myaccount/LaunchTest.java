package com.brimenia.myaccount;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brimenia.myaccount.activities.OnboardingActivity;
import com.brimenia.myaccount.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @Test
    public void firstLaunchOpensOnboarding() {
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
