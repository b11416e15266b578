package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selnenia.ddpsl.app.SecureLifecycleActivity;

/**
 * Hosts the About page; its applications row leads to the applications list.
 */
public class AboutActivity extends SecureLifecycleActivity {

    public static void showAboutScreen(final Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            showFragment(new AboutFragment());
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AboutFragment) {
            ((AboutFragment) fragment).setCallback(new AboutFragment.Callback() {
                @Override
                public void onApplicationsSelected() {
                    showFragment(new ApplicationsFragment());
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupActionBar() {
        if (null != mActionBar) {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            showActionBar();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
