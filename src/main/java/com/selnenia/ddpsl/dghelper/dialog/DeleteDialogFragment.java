/*
 * Builds a two-button confirmation dialog whose message and confirm action both come from the
 * listener. The cancel button just closes the dialog.
 */
package com.selnenia.ddpsl.dghelper.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.selnenia.ddpsl.dghelper.R;

/**
 * Asks the user to confirm a removal; the listener gives the message and hears the confirmation.
 */
public class DeleteDialogFragment extends DialogFragment {

    public interface DeleteDialogListener {
        void onConfirmClick();

        /**
         * A string resource id, which is handed straight to setMessage.
         */
        int getMessage();
    }

    private DeleteDialogListener listener;

    public void setDeleteDialogListener(DeleteDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is read here for the message, so it has to be set before the dialog is
        // created. The positive button calls onConfirmClick, and the dialog then closes by itself.
        return new AlertDialog.Builder(getActivity())
                .setMessage(listener.getMessage())
                .setPositiveButton(R.string.delete_user_title, (dialog, which) -> listener.onConfirmClick())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
