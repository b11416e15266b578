package com.selnenia.ddpsl.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;

/**
 * Common Super Class for Fragments that are being displayed in a
 * {@link SecureLifecycleActivity}
 */
public class SecureLifecycleFragment extends Fragment implements
        CMAlertDialogFragment.CMDialogListener {
    /**
     * Shared by subclasses as their log tag.
     */
    public static String TAG = SecureLifecycleFragment.class.getSimpleName();

    public Activity mActivity;
    public SecureLifecycleFragment mFragment;
    public Context mContext;
    public SecureLifecycleActivity mSecureLifecycleActivity;

    public SecureLifecycleFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a SecureLifecycleActivity or this cast throws. These fields stay null
        // until this point, so code in onCreateView has to call getActivity() itself.
        mSecureLifecycleActivity = (SecureLifecycleActivity) getActivity();
        mContext = mSecureLifecycleActivity.getBaseContext();
        mFragment = this;
        mActivity = getActivity();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the bar is set up again when this fragment returns from
        // the back stack.
        setupActionBar();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Both buttons only dismiss the dialog. Override these to act on the user's choice.
     */
    @Override
    public void onOkDialog(CMAlertDialogFragment dialog, String tag,
                           String fileName) {
        dialog.dismiss();
    }

    @Override
    public void onCancelDialog(CMAlertDialogFragment dialog, String tag,
                               String fileName) {
        dialog.dismiss();
    }

    public void setupActionBar() {
        // Null before onActivityCreated, in which case nothing is set up.
        if (mSecureLifecycleActivity != null) {
            mSecureLifecycleActivity.setupActionBar();
        }
    }

    /**
     * Should the {@link SecureLifecycleActivity} finish when the user presses the
     * back button when displaying this {@link Fragment}.
     *
     * @return false by default. If overridden to true, then the Activity will finish
     * when back is pressed while this Fragment is being displayed.
     */
    public boolean backPressExits() {
        return false;
    }

    /**
     * Should backPressed be allowed.
     */
    public boolean allowBackPressed() {
        return true;
    }
}
