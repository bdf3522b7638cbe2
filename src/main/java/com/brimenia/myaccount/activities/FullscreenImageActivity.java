/*
 * Wraps the single string from the intent in a one-item list and shows it through
 * PhotoPagerAdapter, so there is no other page to swipe to.
 */
package com.brimenia.myaccount.activities;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import app.adapters.PhotoPagerAdapter;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the one image of the "image" extra, zoomable, in a pager of one page.
 */
public class FullscreenImageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        List<String> images = new ArrayList<>();
        // Without the "image" extra the list holds one null entry, which goes to the adapter as it
        // is.
        images.add(getIntent().getStringExtra("image"));

        ViewPager imagePager = findViewById(R.id.image_pager);
        imagePager.setAdapter(new PhotoPagerAdapter(this, images, true));
    }
}
