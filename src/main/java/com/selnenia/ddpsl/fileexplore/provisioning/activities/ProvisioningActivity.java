/*
 * Hosts provisioning and routes its outcome. The provisioning method, root directory and cloud
 * storage type come from the launching Intent extras; method and root are forwarded to whichever
 * fragment is showing. The storage type is used only on completion, as the key for a login
 * timestamp, before control passes to the file explorer.
 */
package com.selnenia.ddpsl.fileexplore.provisioning.activities;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.provisioning.fragments.ProvisioningErrorFragment;
import com.selnenia.ddpsl.fileexplore.provisioning.fragments.ProvisioningFragment;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

/**
 * ProvisioningActivity reads the provisioning method and root from the incoming Intent and
 * shows ProvisioningFragment. It receives callbacks from ProvisioningFragment based on whether
 * provisioning failed or succeeded and navigates accordingly.
 */
public class ProvisioningActivity extends SecureLifecycleActivity implements ProvisioningErrorFragment.OnFragmentInteractionListener, ProvisioningFragment.OnFragmentInteractionListener {

    private ProvisioningFragment mProvisioningFragment;
    private ProvisioningErrorFragment mProvisioningErrorFragment;
    private String mProvisioningMethod;
    private String mProvisioningRootDir;
    private String mCloudStorageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning);
        // Both results are discarded; the calls are made for their effect of loading WebView's
        // cookie store and default settings before a fragment needs them.
        CookieManager.getInstance();
        WebSettings.getDefaultUserAgent(this);
        WebSettings.getDefaultUserAgent(SecureLifecycleApp.getAppContext());
        // Missing extras read as null and are forwarded unchanged to the fragments.
        mProvisioningMethod = getIntent().getStringExtra("PROV_METHOD");
        mProvisioningRootDir = getIntent().getStringExtra("PROV_ROOT");
        mCloudStorageType = getIntent().getStringExtra("key_cloud_storage_type");
        hideActionBar();

        // Only on first creation; after recreation the framework restores the fragment tagged
        // "Provisioning_Fragment", and mProvisioningFragment stays null.
        if (savedInstanceState == null) {
            mProvisioningFragment = new ProvisioningFragment();
            Bundle args = new Bundle();
            args.putString("PROV_METHOD", mProvisioningMethod);
            args.putString("PROV_ROOT", mProvisioningRootDir);
            mProvisioningFragment.setArguments(args);
            // commitAllowingStateLoss lets the commit proceed even after state has been saved,
            // accepting that such a change may not survive restoration.
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, mProvisioningFragment, "Provisioning_Fragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This class never reads the TAG entry back.
        outState.putString("TAG", "Retain_Fragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onProvisioningCancelled(ProvisioningFragment provisioningFragment) {
        // Return result code: RESULT_CANCEL
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onProvisioningComplete(ProvisioningFragment provisioningFragment) {
        // Starts file explore to navigate to ROOT directory
        if (mCloudStorageType != null) { // Remember the login time for this cloud storage type
            // Keyed by storage type and stored as milliseconds since the epoch; with no storage
            // type, no time is recorded.
            new SLSharedPreferences(ProvisioningActivity.this, "pref_cloud_login_time", Context.MODE_PRIVATE).edit().putLongClear(mCloudStorageType, System.currentTimeMillis()).commit();
        }
        onAuthFinish();
    }

    @Override
    public void onProvisioningError(ProvisioningFragment provisioningFragment, String errorMessage) {
        // The error fragment is not added to the back stack.
        mProvisioningErrorFragment = new ProvisioningErrorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString("PROV_METHOD", mProvisioningMethod);
        args.putString("PROV_ROOT", mProvisioningRootDir);
        // A null message becomes an empty string, so ERR_MSG is always present in the error
        // fragment's arguments.
        if (errorMessage == null) {
            errorMessage = "";
        }
        args.putString("ERR_MSG", errorMessage);
        mProvisioningErrorFragment.setArguments(args);
        transaction.replace(R.id.fragmentContainer, mProvisioningErrorFragment, "Provisioning_Error");
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.commitAllowingStateLoss();
    }

    public void onAuthFinish() {
        Intent fileExploreIntent = new Intent();
        // The target is named by explicit package and class; FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing FileExploreMain in the task to the front and closes anything above it.
        fileExploreIntent.setComponent(new ComponentName("com.selnenia.securelifecycle", "com.selnenia.ddpsl.fileexplore.FileExploreMain"));
        fileExploreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The static flag is set before startActivity so it is already in place when
        // FileExploreMain runs.
        FileExploreMain.sNavigateToRoot = true;
        startActivity(fileExploreIntent);
        finish();
    }

    @Override
    public void setupActionBar() {
       //No ActionBar is used for this activity
    }

    @Override
    public boolean isActvityActive() {
        // Returns the flag inherited from SecureLifecycleActivity.
        return isActvityActive;
    }

    /**
     * Call back method for ProvisioningErrorFragment, when the error fragment is finished.
     *
     * @param provisioningErrorFragment Fragment calling this callback
     */
    @Override
    public void onErrorFinishButtonTapped(ProvisioningErrorFragment provisioningErrorFragment) {
        // Finishes without setting a result, so the caller sees RESULT_CANCELED.
        finish();
    }

}
