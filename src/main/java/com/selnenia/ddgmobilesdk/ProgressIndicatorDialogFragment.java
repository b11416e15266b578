package com.selnenia.ddgmobilesdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * <p>A DialogFragment that shows progress indicator.</p>
 * <p/>
 * <p>Pass in title, message to the {@link #newInstance(int, String, boolean)} method to show
 * progress indicator Dialog alerts. Note that the title and message are optional.
 * The dialog can be made un-cancelable by passing in cancelable as false.</p>
 */
public class ProgressIndicatorDialogFragment extends DialogFragment {
    /**
     * Kept on the instance and not in the arguments; only onCreateDialog reads it.
     */
    private boolean cancelable = false;
    private TextView mMessageTV = null;
    private TextView mTitleTV = null;

    /**
     * Create a new instance of ProgressIndicatorDialogFragment.
     */
    public static ProgressIndicatorDialogFragment newInstance(int titleRes, String message, boolean cancelable) {
        ProgressIndicatorDialogFragment f = new ProgressIndicatorDialogFragment();
        // Supply title input as an argument.
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("message", message);
        f.cancelable = cancelable;
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), com.selnenia.ddgmobilesdk.uiauth.R.style.DGTheme_Dialog_Progress);
        // Only true is applied; false leaves the Dialog's own default unchanged.
        if (cancelable) {
            dialog.setCancelable(cancelable);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.selnenia.ddgmobilesdk.uiauth.R.layout.progress_dialog, container, false);
        // getInt returns 0 for a missing key, so 0 and negative ids both hide the title and its
        // divider.
        int titleId = -1;
        try {
            titleId = getArguments().getInt("title");
        } catch (Exception ex) {
        }

        // A null message leaves the layout's own text in place.
        String message = null;
        try {
            message = getArguments().getString("message");
        } catch (Exception ex) {
        }

        mTitleTV = (TextView) v.findViewById(android.R.id.title);
        if (titleId > 0) {
            mTitleTV.setText(titleId);
        } else {
            mTitleTV.setVisibility(View.GONE);
            View titleDivider = v.findViewById(com.selnenia.ddgmobilesdk.uiauth.R.id.titleDivider);
            if (titleDivider != null)
                titleDivider.setVisibility(View.GONE);
        }

        mMessageTV = (TextView) v.findViewById(android.R.id.message);
        if (message != null) {
            mMessageTV.setText(message);
        }
        super.setCancelable(cancelable);
        return v;
    }

}
