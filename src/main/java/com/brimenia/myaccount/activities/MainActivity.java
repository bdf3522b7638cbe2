/*
 * Reads the membership and profile models once from the launch intent and hands them to each
 * fragment it builds. Every bottom-bar tap builds a new fragment and replaces the one in
 * fragment_container, so a fragment's state does not survive a switch. Permission results that
 * arrive here are passed on to the fragments, and the toolbar menu opens SettingsActivity.
 */
package com.brimenia.myaccount.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;
import com.brimenia.myaccount.models.home.MembershipModel;
import com.brimenia.myaccount.models.profile.ProfileModel;

import orders.HomeFragment;
import orders.OrdersFragment;
import orders.ProfileFragment;

/**
 * Main screen. A bottom bar switches between home, orders and profile; home shows first. The
 * models come from AppHelper.openMainActivity as the "membership" and "profile" extras.
 */
public class MainActivity extends BaseActivity {

    private MembershipModel membership;
    private ProfileModel profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When an extra is absent the field is null, and that null is passed on unchecked to
        // HomeFragment or ProfileFragment.
        membership = (MembershipModel) getIntent().getSerializableExtra("membership");
        profile = (ProfileModel) getIntent().getSerializableExtra("profile");

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            // Without this check a rotation would replace the fragment the manager restored, for
            // example Orders, with Home again.
            showFragment(HomeFragment.newInstance(membership, profile));
        }
    }

    /**
     * Returning true marks the tapped item as selected; false, for an unknown id, leaves the
     * selection as it was.
     */
    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_home:
                showFragment(HomeFragment.newInstance(membership, profile));
                return true;
            case R.id.navigation_orders:
                showFragment(OrdersFragment.newInstance());
                return true;
            case R.id.navigation_profile:
                showFragment(ProfileFragment.newInstance(profile));
                return true;
            default:
                return false;
        }
    }

    private void showFragment(Fragment fragment) {
        // commit schedules the replace on the main thread, so the new fragment is not attached yet
        // when this returns; committing after the state has been saved throws.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Hands the result of a permission request made through this activity (ProfileFragment asks
     * for storage with AppHelper.checkStoragePermission) on to the shown fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment the manager holds gets the result, not only the visible one, so each must
        // check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings screen is stacked on top, so Back returns to the same tab.
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
