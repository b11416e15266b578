package com.selnenia.ddpsl.controls;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

/**
 * A dialog with an optional title and message and no buttons. The message can change while it is
 * showing, through updateProgress.
 */
public class CMProgressDialogFragment extends DialogFragment {

	public static final String CM_DIALOG_TAG = CMProgressDialogFragment.class.getSimpleName();

	public static CMProgressDialogFragment newInstance(int title, String message, boolean cancelable) {
		CMProgressDialogFragment frag = new CMProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		frag.cancelable = cancelable;
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The caller becomes the target fragment with pid as the request code. This form is never
	 * cancellable.
	 */
	public static CMProgressDialogFragment newInstance(
			Fragment caller, int pid, int title, String message) {
		CMProgressDialogFragment frag = new CMProgressDialogFragment();
		frag.setTargetFragment(caller, pid);
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("message", message);
		frag.cancelable = false;
		frag.setArguments(args);
		return frag;
	}

	int mNum;
	private boolean cancelable = false;
	private Activity mActivity = null;
	private TextView mMessageTV = null;
	private TextView mTitleTV = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog1 = new Dialog(getActivity(),R.style.CMTheme_Dialog_Progress);
		// Only true is applied to the dialog. onCreateView applies the same flag to the
		// fragment itself.
		if (cancelable) {
			dialog1.setCancelable(cancelable);
		}
		return dialog1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cm_progress_dialog, container, false);
		// If the arguments are missing, the exception is swallowed and -1 keeps the title hidden.
		// A title of 0 hides it too.
		int title = -1;
		try {
			title = getArguments().getInt("title");
		} catch (Exception e) {
		}

		String message = null;
		try {
			message = getArguments().getString("message");
		} catch (Exception e) {
		}

		mTitleTV = (TextView)v.findViewById(android.R.id.title);
		if (title > 0) {
			mTitleTV.setText(title);
		}
		else {
			mTitleTV.setVisibility(View.GONE);
			View mTitleDivider = v.findViewById(R.id.titleDivider);
            if(mTitleDivider != null)
				mTitleDivider.setVisibility(View.GONE);
		}

		mMessageTV = (TextView)v.findViewById(android.R.id.message);
		if (message != null) {
			mMessageTV.setText(message);
		}

		super.setCancelable(cancelable);
		return v;
	}

	/**
	 * Has no effect until onCreateView has found the message view.
	 */
	public void updateProgress(String msg) {
		if (mMessageTV != null) {
			mMessageTV.setText(msg);
		}
	}
}
