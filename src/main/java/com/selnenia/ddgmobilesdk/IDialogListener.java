/*
 * Receives the positive choice of an alert shown through IProgressIndicator.showAlert.
 */
package com.selnenia.ddgmobilesdk;

public interface IDialogListener {
    void onPositiveOptionClick();
}
