/*
 * Hosts either the terms-of-use or the licensing screen, chosen by the menu id that
 * showMoreSettings puts in the launch intent. On first creation the id is read from the extras and
 * the matching fragment is shown; any other id shows nothing. The stored id lets pinViewShown tell
 * the shown fragment to dismiss its action mode. Both Up and Back finish the activity.
 */
package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;

public class MoreSettings extends SecureLifecycleActivity {
    private static final String key_extra = "menuId";
    
    private TermsOfUseFragment mTermsOfUseFragment = null;
    private LicensingFragment mLicensingFragment = null;
    /**
     * -1 means no screen was chosen. It is assigned only on first creation, so after the activity
     * is recreated from saved state it stays -1 and pinViewShown does nothing.
     */
    private int mFragmentId = -1;

    public static void showMoreSettings(final Activity activity, final int menuId) {
        Intent intent = new Intent(activity, MoreSettings.class);
        intent.putExtra(key_extra, menuId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_menu_layout);

        // Runs only on first creation; without extras, menuId stays -1 and no fragment is shown.
        if (null == savedInstanceState) {
            Bundle bundle = getIntent().getExtras();
            int menuId = -1;
            if (null != bundle) {
                // getInt returns 0 when the key is absent, which matches neither menu id.
                menuId = bundle.getInt(key_extra);
                mFragmentId = menuId;
            }

            if (menuId == R.id.menu_term_of_use) {
                mTermsOfUseFragment = new TermsOfUseFragment();
                showFragment(mTermsOfUseFragment);
            } else if (menuId == R.id.menu_licensing) {
                mLicensingFragment = new LicensingFragment();
                showFragment(mLicensingFragment);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the action bar closes this activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void pinViewShown() {
        if (mFragmentId == R.id.menu_term_of_use) {
            mTermsOfUseFragment.dismissActionMode();
        } else if (mFragmentId == R.id.menu_licensing) {
            mLicensingFragment.dismissActionMode();
        }

    }

    @Override
    public void setupActionBar() {
        // When there is no action bar, nothing is configured or shown.
        if (null != mActionBar) {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);

            showActionBar();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the whole activity instead of popping fragments first.
        finish();
    }
}
