/*
 * Builds an AlertDialog from the http_authentication layout, titled with the host and realm, and
 * reports the outcome through two optional listeners. Both listeners are read from their fields
 * only when a button is pressed, so they can be set before or after show. Ok passes the stored
 * host and realm with the typed name and password. Cancel and any other cancel, such as the back
 * key, end in the cancel listener.
 */
package com.selnenia.ddpsl.web.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.web.activities.BrowserActivity;

/**
 * Asks for the user name and password that a page's HTTP authentication (host and realm) needs.
 */
public class HttpAuthenticationDialog {

    /**
     * The host and realm come back exactly as given to the constructor, so one listener can serve
     * dialogs for several hosts.
     */
    public interface OkListener {
        void onOk(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final BrowserActivity mActivity;
    private final String mHost;
    private final String mRealm;
    /**
     * Either listener may stay null; each handler checks for it first, so an unset listener just
     * drops that outcome.
     */
    private OkListener mOkListener;
    private CancelListener mCancelListener;

    public HttpAuthenticationDialog(BrowserActivity activity, String host, String realm) {
        mActivity = activity;
        mHost = host;
        mRealm = realm;
    }

    public void setOkListener(OkListener listener) {
        mOkListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    public void show() {
        final View view = mActivity.getLayoutInflater().inflate(R.layout.http_authentication, null);
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.http_auth_title, mHost, mRealm))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOkListener != null) {
                            // The fields are read from the inflated view when Ok is pressed, so
                            // the last typed text is taken; an empty field gives an empty string,
                            // not null.
                            String username = ((EditText) view.findViewById(R.id.http_auth_username)).getText().toString();
                            String password = ((EditText) view.findViewById(R.id.http_auth_password)).getText().toString();
                            mOkListener.onOk(mHost, mRealm, username, password);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes through dialog.cancel() so that it reaches the
                        // OnCancelListener below, the same path as the back key. The Ok button
                        // dismisses without cancelling, so it never calls the cancel listener.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCancelListener != null) {
                            mCancelListener.onCancel();
                        }
                    }
                })
                .show();
    }
}
