package com.selnenia.ddpsl.dghelper.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.dghelper.R;

/**
 * Asks for the e-mail address of a user to share with. An empty or malformed address is refused
 * in place; a valid one goes to the listener and closes the dialog.
 */
public class AddUserDialogFragment extends DialogFragment {

    public interface AddUserDialogListener {
        void onConfirmClick(String emailAddress);
    }

    private AddUserDialogListener listener;

    public void setAddUserDialogListener(AddUserDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emailField = new EditText(getActivity());
        emailField.setHint(R.string.add_user_hint);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_user_title)
                .setView(emailField)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK button is wired after show, so that a refused address leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String emailAddress = emailField.getText().toString().trim();
            if (!SdkUtils.isValidEmail(emailAddress)) {
                emailField.setError(getString(R.string.add_user_invalid_email));
                return;
            }
            if (listener != null) {
                listener.onConfirmClick(emailAddress);
            }
            dialog.dismiss();
        }));
        return dialog;
    }
}
