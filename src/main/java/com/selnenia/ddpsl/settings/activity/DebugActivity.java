package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selnenia.ddpsl.app.SecureLifecycleActivity;

/**
 * Hosts the debug settings page.
 */
public class DebugActivity extends SecureLifecycleActivity {

    public static void showDebugSettingActivity(final Activity activity) {
        activity.startActivity(new Intent(activity, DebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            showFragment(new DebugSettingsFragment());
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
