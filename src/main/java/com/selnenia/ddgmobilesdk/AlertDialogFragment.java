/*
 * Shows a message in a themed dialog with an optional title and a single OK button. newInstance
 * stores the title resource id and the message in the arguments Bundle, and keeps the listener and
 * tag in fields; onCreateView reads them to fill the inflated layout. Pressing OK calls the
 * listener's onPositiveOptionClick and then dismisses the dialog. onAttach and onDetach take up
 * and release a host Activity that implements IDialogListener. The instance is retained and not
 * cancelable.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.uiauth.R;

/**
 *  Alert dialog which allows the display of a message text box
 *  and OK button. Useful for showing errors or warnings.
 */
public class AlertDialogFragment extends DialogFragment {

    private boolean showOK = true;
    private IDialogListener listener;
    /**
     * False, so the back button or a touch outside the dialog does not dismiss it.
     */
    private boolean cancelable = false;
    private String theTag;
    private View contentView=null;
    /**
     * A value above 0 replaces the OK button text in onCreateView; -1 keeps the default text.
     */
    private int mPositiveBtnResId=-1;
    private int mNegativeBtnResId=-1;

    static AlertDialogFragment newInstance(IDialogListener listener,
                                           int titleId,
                                           String theMesg,
                                           String theTag) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putString("message", theMesg);
        // The listener and tag live in fields rather than the Bundle, and setRetainInstance keeps
        // them across configuration changes.
        fragment.listener = listener;
        fragment.setArguments(args);
        fragment.theTag = theTag;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mydialog = new Dialog(getActivity(),
                R.style.DGTheme_Dialog_Alert);
        super.setCancelable(cancelable); // so that the back button can't suppress the dialog!
        // Keeps this fragment instance, with its listener and tag fields, when the activity is
        // recreated.
        setRetainInstance(true);
        return mydialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.alert_dialog,
                container,
                false);

        TextView mainMessage;
        String msg = getArguments().getString("message");
        mainMessage = contentView.findViewById(R.id.
                sl_alert_message);
        if (mainMessage != null) {
            mainMessage.setText(msg);
        }
        int title = getArguments().getInt("title");
        super.setCancelable(cancelable);
        TextView alertTitle;

        alertTitle = contentView.findViewById(R.id.sl_alertTitle);
        // A title id of 0 hides the title panel and divider. Any exception while setting the title
        // is ignored, leaving the layout's title text.
        if (title > 0) {
            try {
                alertTitle.setText(title);
            } catch (Exception e) {

            }
        } else {
            // No title - remove tile bar
            LinearLayout inBox = (LinearLayout)
                    contentView.findViewById(R.id.topPanel);
            if (inBox != null) {
                inBox.setVisibility(View.GONE);
            }
            View v = contentView.findViewById(R.id.titleDivider);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        Button okBtn = contentView.findViewById(R.id.okButton);
        if (okBtn != null) {
            if (showOK) {
                okBtn.setTag(theTag);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPositiveOptionClick();
                        }
                        dismiss();
                    }
                });

                // The default text is set first, then replaced when a positive button resource was
                // given.
                okBtn.setText(R.string.ok);

                if(mPositiveBtnResId > 0 )
                    okBtn.setText(mPositiveBtnResId);

                okBtn.setVisibility(View.VISIBLE);
            } else {
                okBtn.setVisibility(View.GONE);
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(params);

        // Sizes the dialog window to its content rather than the theme's default width.
        getDialog().getWindow()
                .setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IDialogListener) {
            // An activity listener replaces only a missing listener or one that is itself an
            // activity, so a non-activity listener passed to newInstance is kept.
            if (this.listener == null || this.listener instanceof Activity) {
                this.listener = (IDialogListener) activity;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops only activity listeners, so the retained fragment does not hold the detached
        // activity.
        if (this.listener != null &&
                this.listener instanceof Activity) {
            this.listener = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's destruction during a configuration
        // change from dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
