/*
 * Implements IProgressIndicator with framework dialog fragments: a tagged progress fragment, a
 * separately held "contacting" dialog, and an alert fragment. showProgress remembers the Activity
 * so that hideProgress can later find the fragment by its tag and remove it. Commits allow state
 * loss and exceptions are swallowed, so calls made after the Activity saved its state do not
 * throw.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class SDKProgressIndicator implements IProgressIndicator {

    /**
     * Held so that hideContactingDialog can dismiss it; reset to null once hidden.
     */
    ProgressIndicatorDialogFragment mContactDialog;

    /**
     * The Activity from the last showProgress; hideProgress does nothing until one is set.
     */
    private Activity mActivity = null;

    @Override
    public void showProgress(Activity activity, int messageID, String message) {
        mActivity = activity;
        FragmentManager fragMgr = mActivity.getFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        try {
            ProgressIndicatorDialogFragment newFragment = ProgressIndicatorDialogFragment.newInstance(messageID, message, true);
            // The tag links this fragment to the lookup in hideProgress; each hide removes one
            // fragment found by that tag.
            ft.add(newFragment, "SDKProgressIndicator");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void hideProgress() {
        if (mActivity == null)
            return;

        // Posted to the UI thread so hideProgress can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragMgr = mActivity.getFragmentManager();
                Fragment frag = fragMgr.findFragmentByTag("SDKProgressIndicator");
                if (frag != null) {
                    FragmentTransaction fts = fragMgr.beginTransaction();
                    fts.remove(frag);
                    try {
                        fts.commitAllowingStateLoss();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public void showContactingDialog(Activity activity, String msg) {
        mContactDialog = ProgressIndicatorDialogFragment.newInstance(-1, msg, false);
        mContactDialog.show(activity.getFragmentManager(), "");
        // Runs the show transaction at once so isAdded is already true if the dialog is hidden
        // right away.
        activity.getFragmentManager().executePendingTransactions();
    }

    @Override
    public void hideContactingDialog() {
        if (mContactDialog != null) {
            if (mContactDialog.isAdded())
                mContactDialog.dismiss();
            mContactDialog = null;
        }
    }

    @Override
    public void showAlert(Activity activity, int title, String message, IDialogListener listener) {
        FragmentManager fragMgr = activity.getFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        AlertDialogFragment alertDlg = AlertDialogFragment.newInstance(listener, title, message,
                "AuthErrorAlert");
        try {
            // Container id 0 adds the fragment without a view container, so it appears only as its
            // dialog.
            ft.add(0, alertDlg, "AuthErrorAlert");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
