/*
 * Declares UI hooks for showing and hiding a progress indicator and a contacting dialog over an
 * Activity, and for an alert whose positive choice goes to an IDialogListener.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;

@SuppressWarnings("unused")
public interface IProgressIndicator {

    void showProgress(Activity activity, int stringResId, String subText);

    void hideProgress();

    void showContactingDialog(Activity context, String message);

    void hideContactingDialog();

    void showAlert(Activity context, int titleId, String text, IDialogListener listener);

}
