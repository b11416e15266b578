/*
 * Lets the user edit the check-in interval held statically by DdpslAbstractLoginService. The field
 * is prefilled with the current value, and the done button parses it as a long and stores it
 * before popping the back stack. Text that fails to parse shows a toast and leaves the screen open
 * with the old interval unchanged.
 */
package com.selnenia.ddpsl.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;

public class CheckinTimeFragment extends SecureLifecycleFragment {

	private EditText mCheckinInterval;
	private Button mDone;

	public CheckinTimeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context ctxt = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
		View v = inflater.cloneInContext(ctxt).inflate(R.layout.checkin_time,
				container, false);

		mCheckinInterval = (EditText) v.findViewById(R.id.checkin_time_edit);
		mCheckinInterval.setText(String.valueOf(DdpslAbstractLoginService
				.getCheckinInterval()));
		mDone = (Button) v.findViewById(R.id.checkin_time_button);
		// onDone uses mActivity for the toast and the back stack, and the superclass fills it only
		// later, in onActivityCreated.
		mActivity = getActivity();
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});

		return v;
	}

	private void onDone() {

		// Long.parseLong rejects empty text, decimals and values past the long range, so "60000"
		// stores 60000 while "" or "1.5" shows the toast; "-5" parses and is stored.
		String text = mCheckinInterval.getText().toString();
		long checkinInterval = 0;
		try {
			checkinInterval = Long.parseLong(text);
		} catch (Exception e) {
			Toast.makeText(mActivity, "Please enter the time in millsecs",
					Toast.LENGTH_SHORT).show();
			return;
		}
		DdpslAbstractLoginService.setCheckinInterval(checkinInterval);
		mActivity.getFragmentManager().popBackStack();

	}



}
