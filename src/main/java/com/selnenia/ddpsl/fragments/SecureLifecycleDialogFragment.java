/*
 * Base for dialog fragments shown in a SecureLifecycleActivity, alongside SecureLifecycleFragment.
 * It caches the host activity, its base context and itself in public fields, sets up the host's
 * action bar on each resume, and dismisses CMAlertDialogFragment dialogs on OK or cancel. Unlike
 * the fragment base it captures these in onCreate, and its setupActionBar hides the action bar
 * before asking the activity to set it up.
 */
package com.selnenia.ddpsl.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;

public class SecureLifecycleDialogFragment extends DialogFragment implements
		CMAlertDialogFragment.CMDialogListener {
	/**
	 * Built from SecureLifecycleFragment's class name, so dialog log lines carry the same tag as
	 * plain fragments.
	 */
	public static String TAG = SecureLifecycleFragment.class.getSimpleName();

	public Activity mActivity;
	public SecureLifecycleDialogFragment mFragment;
	public Context mContext;
	public SecureLifecycleActivity mSecureLifecycleActivity;

	/**
	 * Same defaults as SecureLifecycleFragment: back does not finish the host and is allowed.
	 */
	public boolean backPressExits() {
		return false;
	}

	public boolean allowBackPressed() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be a SecureLifecycleActivity; any other host throws
		// ClassCastException here.
		mSecureLifecycleActivity = (SecureLifecycleActivity) getActivity();
		mContext = mSecureLifecycleActivity.getBaseContext();
		mActivity = getActivity();
		mFragment = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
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

	public View newView = null;

	@Override
	public void onOkDialog(CMAlertDialogFragment dialog, String tag,
			String fileName) {
		// OK and cancel both only dismiss; subclasses override them to act on tag or fileName.
		dialog.dismiss();
	}

	@Override
	public void onCancelDialog(CMAlertDialogFragment dialog, String tag,
			String fileName) {
		dialog.dismiss();
	}

	public void setupActionBar() {
		// Skipped when onCreate has not yet captured the host activity.
		if (mSecureLifecycleActivity != null) {
			mSecureLifecycleActivity.hideActionBar();
			mSecureLifecycleActivity.setupActionBar();
		}
	}

}
