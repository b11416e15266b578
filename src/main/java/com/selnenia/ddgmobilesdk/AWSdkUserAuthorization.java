/*
 * Dialog-style screen where the enrolled user re-enters their password. The username comes from
 * AWSdkManager and cannot be edited. OK checks the network, hides the form, shows a progress
 * indicator and calls AWSdkManager.authenticateUser. On success it saves the password through
 * updateCredentials and finishes with RESULT_OK; on failure it shows a toast and brings the form
 * back. Because the authentication callbacks arrive on a worker thread, every UI change goes
 * through runOnUiThread.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.ddgmobilesdk.lanrilor.R;

public class AWSdkUserAuthorization extends AppCompatActivity {
    private ConstraintLayout mMainLayout;
    Button mCancelButton;
    Button mOkButton;
    String mName;
    String mPassword;

    private EditText mUserName;
    private EditText mUserPass;
    SDKProgressIndicator mProgressDialog;

    /*
    Initialization
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_user_dialog);
        // The result defaults to canceled, so any exit other than a successful check reports
        // cancel. Outside taps are ignored so the dialog cannot be dismissed by accident.
        setResult(Activity.RESULT_CANCELED);
        setFinishOnTouchOutside(false);
        wireup();
    }

    /*
    Wireup Controls
    */
    private void wireup() {
        mMainLayout = (ConstraintLayout) findViewById(R.id.mainLayout);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mOkButton = (Button) findViewById(R.id.ok);
        mUserName = (EditText) findViewById(R.id.user_email);
        mUserPass = (EditText) findViewById(R.id.user_auth_pass);

        // Shows the converted email form of the enrollment username and locks the field.
        String loggedInUser = AWSdkManager.getInstance().getEnrollmentUsername();
        mUserName.setText(loggedInUser);
        mUserName.setEnabled(false);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mName = mUserName.getText().toString().trim();
                mPassword = mUserPass.getText().toString();

                // Without a network, only a toast is shown and the form stays visible for another
                // try.
                if (SdkUtils.isNetworkAvailable()) {
                    authenticateUser(mName, mPassword);
                } else {
                    updateStatus(getString(R.string.phone_provisioning_network_error_message));
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Shows the incorrect-password toast as soon as the screen is wired up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus(getString(R.string.incorrect_password));
            }
        });
    }

    private void authenticateUser(String username, String password) {
        // The form stays hidden until the callback either finishes the activity or calls
        // updateUIOnFailure to show it again.
        mMainLayout.setVisibility(View.GONE);
        showProgressDialog();
        AWSdkManager.getInstance().authenticateUser(password, new AWSdkManager.AWSdkCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(AWSdkException exception) {
                updateStatus(getString(R.string.incorrect_password));
                updateUIOnFailure();
            }

            @Override
            public void onSuccess() {
                // Stores the password that was just verified as the SDK's enrollment password
                // before the screen closes.
                AWSdkManager.getInstance().updateCredentials(password);
                doFinishActivityWithSuccess();
            }
        });
    }

    private void updateUIOnFailure() {
        // Drops the rejected password from the field.
        mPassword = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                mMainLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void doFinishActivityWithSuccess() {
        // The result is set here, before finish is posted, so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                finish();
            }
        });
    }

    public void updateStatus(final String errorMessage) {
        runOnUiThread(new Runnable() {
            final Context context = AWSdkUserAuthorization.this;
            @Override
            public void run() {
                // Also ends any loading state, so a toast never appears under a spinner.
                hideProgressDialog();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showProgressDialog() {
        // A new indicator is created on each call. hideProgressDialog nulls the field, so later
        // hides do nothing.
        mProgressDialog = new SDKProgressIndicator();
        mProgressDialog.showProgress(this, -1, getString(R.string.ddp_authentication_msg));
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.hideProgress();
            mProgressDialog = null;
        }
    }
}
