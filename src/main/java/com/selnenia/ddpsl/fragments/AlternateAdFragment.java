/*
 * Shows a form with an email field, a password field and four checkboxes, and fills it from
 * SLAlternateAdSettings when the fragment has an activity. Pressing save writes every field back
 * to the settings and shows a toast. Save and cancel share one click listener that pops the back
 * stack after the optional save, so the screen closes either way.
 */
package com.selnenia.ddpsl.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLAlternateAdSettings;

public class AlternateAdFragment extends SecureLifecycleFragment{
	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mUseForAll;
	private CheckBox mUserForDDP;
	private CheckBox mUserForBox;
	private CheckBox mUserForSonicWall;
	private SLAlternateAdSettings mAlternateAdSettings;
	
	/**
	 * Shared by the save and cancel buttons; only the save id runs saveAll, then either button
	 * pops this fragment off the back stack.
	 */
	View.OnClickListener mButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.about_ad_save){
				saveAll();
			}
			getActivity().getFragmentManager().popBackStack();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflating through a Holo-themed wrapper context gives these views the Holo theme
		// whatever the activity's theme is.
		Context ctxt = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo);
		View v =  inflater.cloneInContext( ctxt ).inflate(R.layout.about_alternate_ad, container, false);
		mUsername = (EditText)v.findViewById(R.id.edit_email);
		mPassword = (EditText)v.findViewById(R.id.edit_password);
		mUseForAll = (CheckBox) v.findViewById(R.id.use_for_all_cb);
		mUserForDDP = (CheckBox) v.findViewById(R.id.use_for_ddp_cb);
		mUserForBox = (CheckBox) v.findViewById(R.id.use_for_box_cb);
		mUserForSonicWall = (CheckBox) v.findViewById(R.id.use_for_sonicwall_cb);
		Button save = (Button)v.findViewById(R.id.about_ad_save);
		Button cancel = (Button)v.findViewById(R.id.about_ad_cancel);
		save.setOnClickListener(mButtonListener);
		cancel.setOnClickListener(mButtonListener);
		// The superclass sets mActivity only in onActivityCreated, which runs after onCreateView,
		// so it is set here for restoreFromPreferences, which needs an activity to build the
		// settings object.
		mActivity = getActivity();
		if(mActivity!=null){
			restoreFromPreferences();
		}
		return v;
	}


	/**
	 * Returns mAlternateAdSettings when set, otherwise a new SLAlternateAdSettings bound to the
	 * current activity, so callers need getActivity() to be non-null.
	 */
	private SLAlternateAdSettings getAlternateAdSettings() { 
		return (mAlternateAdSettings == null) ? new SLAlternateAdSettings(getActivity()) : mAlternateAdSettings;
	}
	private void saveAll(){
		// The username is the text before the first '@'; limit -1 keeps empty pieces, so "jo@host"
		// gives "jo", "@host" gives "", and text without '@' is kept whole.
		String userStr = mUsername.getText().toString().split("@", -1)[0];
		getAlternateAdSettings().saveUsername(userStr);
		// The full typed text is stored as the email, apart from the username derived above.
		getAlternateAdSettings().saveEmail(mUsername.getText().toString());
		getAlternateAdSettings().savePassword(mPassword.getText().toString());
		getAlternateAdSettings().saveUseForAll(mUseForAll.isChecked());
		getAlternateAdSettings().saveUseForAll(mUseForAll.isChecked());
		getAlternateAdSettings().saveUseForDdp(mUserForDDP.isChecked());
		getAlternateAdSettings().saveUseForBox(mUserForBox.isChecked());
		getAlternateAdSettings().saveUseForSonicWall(mUserForSonicWall.isChecked());
		Toast.makeText(getActivity(), R.string.saved_message, Toast.LENGTH_SHORT).show();
	}
	
	private void restoreFromPreferences(){
		// The username field shows the stored email, matching what saveAll reads from it.
		mUsername.setText(getAlternateAdSettings().getEmail());
		mPassword.setText(getAlternateAdSettings().getPassword());
		mUseForAll.setChecked(getAlternateAdSettings().isUseForAll());
		mUserForDDP.setChecked(getAlternateAdSettings().isUseForDdp());
		mUserForBox.setChecked(getAlternateAdSettings().isUseForBox());
		mUserForSonicWall.setChecked(getAlternateAdSettings().isUseForSonicWall());
	}
}
