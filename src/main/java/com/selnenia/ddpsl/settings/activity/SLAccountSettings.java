package com.selnenia.ddpsl.settings.activity;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.fragments.PinCodeFragment;

import java.lang.reflect.Field;

public class SLAccountSettings extends SecureLifecycleActivity {

    private static final String TAG = "SLAccountSettings";
    private static final String Extra_Pin = "pin_code";

    public static final String KEY_DDPSL_APP_LAUNCHED = "isDdpslAppLaunched";

    private final AccountSettingsFragmentCallback mAccountSettingsFragmentCallback = new AccountSettingsFragmentCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragmentcontainer);
        setNavDrawerNeeded(true);

        Fragment fragment = new SLAccountSettingsFragment();
        showFragment(fragment);
        if (savedInstanceState != null && savedInstanceState.getBoolean(Extra_Pin)) {
            // Restore the pin code window
            showPinView();
        }
        // Force the overflow menu button in the action bar
        getOverflowMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isPinCodeWindowShowing()) {
            outState.putBoolean(Extra_Pin, true);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof SLAccountSettingsFragment) {
            ((SLAccountSettingsFragment) fragment).setCallback(mAccountSettingsFragmentCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();

        if (menuItemId == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        MoreSettings.showMoreSettings(mActivity, menuItemId);
        return true;
    }

    @Override
    // Handles a cancelled pin change; all other events go to the super class.
    public void onAppEvent(SLAppState.SLAppEvent pAppEvent, Message pMessageDetails) {
        if (pAppEvent == SLAppState.SLAppEvent.APP_EVENT_USER_CHANGE_PIN_CANCEL) {
            this.userChangePin = false;
            PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_UNINITIALIZED);
            SLAppState.getInstance().resetAppStatus(
                    SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
        } else {
            super.onAppEvent(pAppEvent, pMessageDetails);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void setupActionBar() {
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        showActionBar();
    }

    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to customize menu " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);

        }

    }

    @Override
    public void onBackPressed() {
        PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_UNINITIALIZED);
        finish();
    }

    @Override
    public void pinViewShown() {
        // Do nothing.
    }

    private class AccountSettingsFragmentCallback implements SLAccountSettingsFragment.Callback {

        @Override
        public void onChangePinSelected() {
            SLAccountSettings.this.userChangePin = true;
            SLAccountSettings.this.remoteChangePin = false;
            PinCodeFragment.setPinChangeType('\u0005');
            SLAppState.getInstance().setAppStatus(
                    SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
            runOnUiThread(new Runnable() {
                public void run() {
                    showPinView();
                }
            });
        }

        @Override
        public void onInactivitySelected() {
        }

        @Override
        public void onListItemSelected(String pTitle) {
            Intent intent;
            if (pTitle.equalsIgnoreCase(getString(R.string.settings_app_browser))) {
                android.net.Uri.Builder builder = new Uri.Builder();
                builder.scheme("content");
                builder.authority("web.ddpsl.selnenia.com");
                builder.path("/browsersettings");
                intent = new Intent(Intent.ACTION_EDIT, builder.build());

                startActivity(intent);
            } else if (pTitle.equalsIgnoreCase(getString(R.string.settings_app_file))) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("content");
                builder.authority("fileexplore.ddpsl.selnenia.com");
                builder.path("/filesettings");
                intent = new Intent(Intent.ACTION_EDIT, builder.build());

                startActivity(intent);
            }

            else if (pTitle.equalsIgnoreCase(getString(R.string.settings_about_lifecycle))) {
                AboutActivity.showAboutScreen(mActivity);
            } else if (pTitle.equalsIgnoreCase(getString(R.string.debug))) {
                DebugActivity.showDebugSettingActivity(mActivity);
            }
        }
    }
}
