/*
 * Inflates the debug settings layout with both of its switches hidden, and titles the page with
 * the debug string.
 */
package com.selnenia.ddpsl.settings.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;

public class DebugSettingsFragment extends SecureLifecycleFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.debug_settings_container, container, false);

		// GONE rather than INVISIBLE, so neither switch takes up layout space.
		Switch switchButton = (Switch)view.findViewById(R.id.cot_switch);		
		switchButton.setVisibility(View.GONE);
		
		switchButton = (Switch)view.findViewById(R.id.cot_mock_test);		
		switchButton.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
    public void setupActionBar() {
        super.setupActionBar();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.debug));
    }
}
