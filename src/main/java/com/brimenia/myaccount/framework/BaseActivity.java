package com.brimenia.myaccount.framework;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's base activity. Every activity but SettingsActivity extends it.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
