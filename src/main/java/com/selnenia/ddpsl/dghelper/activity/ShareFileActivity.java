/*
 * Hosts the share screen fragment for a list of SDK file descriptors passed in the launching
 * intent under SDK_FILE_DESCRIPTOR_KEY. Without that extra it shows two toasts and finishes. With
 * it, it adds or reuses a ShareScreenFragment in fragmentBucket. Back and the home arrow both go
 * through the fragment's saveModifications, which can hold the exit and finish later through its
 * cancel callback.
 */
package com.selnenia.ddpsl.dghelper.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddpsl.dghelper.R;
import com.selnenia.ddpsl.dghelper.fragments.ShareScreenFragment;

import java.util.List;

public class ShareFileActivity extends BaseActivity {

    public static final String BASE_FILE_KEY = "BaseFileModel";
    public static final String SDK_FILE_DESCRIPTOR_KEY = "SDK_FILE_DESCRIPTOR_KEY";

    private List<SdkFileDescriptor> sdkFileDescriptorList;
    private ShareScreenFragment shareScreenFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the intent has no extra under this key.
        sdkFileDescriptorList = getIntent().getParcelableArrayListExtra(SDK_FILE_DESCRIPTOR_KEY);
        // Check if files are there to share
        if (sdkFileDescriptorList == null) {
            Toast.makeText(this, "Invalid file", Toast.LENGTH_SHORT).show();
        }
        // handle the files to share

        if (sdkFileDescriptorList != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // On recreation the restored fragment is kept; a new one is added only when none exists.
            if (savedInstanceState != null) {
                // After recreation the fragment manager has already restored the fragment. Reusing
                // it keeps that instance instead of replacing it with a fresh one.
                shareScreenFragment = (ShareScreenFragment) fragmentManager.findFragmentById(R.id.fragmentBucket);
            }
            if (shareScreenFragment == null) {
                shareScreenFragment = ShareScreenFragment.newInstance(sdkFileDescriptorList);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragmentBucket, shareScreenFragment);
                fragmentTransaction.commit();
            }
        } else {
            // finish is called from inside onCreate, and setupActionBar below still runs
            // afterwards.
            Toast.makeText(this, getResources().getString(R.string.no_share_files), Toast.LENGTH_SHORT).show();
            finish();
        }
        setupActionBar();
    }

    @Override
    protected int getContentView() {
        return R.layout.share_screen;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow is handled exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default back runs when there is no fragment or when saveModifications returns false.
        // When it returns true, the activity stays open, and finish runs only if the fragment
        // calls the callback's cancel.
        if (shareScreenFragment == null || !shareScreenFragment.saveModifications(new ShareScreenFragment.ModifyCancelCallback() {
            @Override
            public void cancel() {
                finish();
            }
        })) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the message and closes the activity in one step.
     */
    public void noFilePermission() {
        Toast.makeText(this, "You do not have permission to share this file", Toast.LENGTH_SHORT).show();
        finish();
    }


    @Override
    public void setupActionBar() {
        ActionBar actionBar = getBaseActionBar();
        // Null only when getSupportActionBar gave null in BaseActivity.onCreate.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            setTitle(getString(R.string.filemanager_share));
            actionBar.show();
        }
    }
}
