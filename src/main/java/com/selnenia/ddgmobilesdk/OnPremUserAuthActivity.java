/*
 * Shows a user name and password form and tracks whether a sign-in is in progress and how many
 * attempts failed, keeping both across recreation. onCreate sets a cancelled result, wires the
 * buttons and restores the state that onSaveInstanceState wrote under matching keys. The OK button
 * only copies the entered values into fields; Cancel finishes with a cancelled result, and Back is
 * ignored while processing.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.ddgmobilesdk.uiauth.R;

/**
 * User Authentication Activity.
 */
public class OnPremUserAuthActivity extends Activity {
    private static final String TAG = OnPremUserAuthActivity.class.getSimpleName();

    String mName;
    String mPassword;
    Button mCancelButton;
    Button mOkButton;
    private EditText mUserName;
    private EditText mUserPass;
    private ConstraintLayout mMainLayout;
    private boolean mIsProcessing;
    int mFailureCount = 0;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_prem_userauth);

        // set default result code
        setResult(RESULT_CANCELED);

        mMainLayout = findViewById(R.id.mainLayout);
        mCancelButton = findViewById(R.id.cancel);
        mOkButton = findViewById(R.id.ok);
        mUserName = findViewById(R.id.user_email);
        mUserPass = findViewById(R.id.user_auth_pass);
        mActivity = this;

        // On a fresh launch, if a name and password are already held, only the name is filled in
        // and the form's visibility is left as inflated; otherwise the form is made visible.
        if (savedInstanceState == null) {
            // Activity first launch
            if (mName != null && mPassword != null) {
                mUserName.setText(mName);
            } else {
                mMainLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Activity is recreated from saved state
            mIsProcessing = savedInstanceState.getBoolean("progress_dialog_visible");
            mFailureCount = savedInstanceState.getInt("failure_count");
            // While processing, the form stays hidden; otherwise text is restored only if the form
            // is visible as inflated, since onSaveInstanceState saves text only in that case.
            if (mIsProcessing) {
                // Progress dialog may or may not be present. So, don't restore main layout's visibility
                mMainLayout.setVisibility(View.GONE);
            } else if (mMainLayout.getVisibility() == View.VISIBLE) {
                // main layout was visible. Restore edit text's text
                mUserName.setText(savedInstanceState.getString("username_entered"));
                mUserPass.setText(savedInstanceState.getString("password_entered"));
            }
        }

        mCancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // No result is set and the activity is not finished here; the password is kept exactly as
        // typed, including spaces.
        mOkButton.setOnClickListener(view -> {
            // The user name is trimmed; this listener only stores them.
            mName = mUserName.getText().toString().trim();
            mPassword = mUserPass.getText().toString();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("progress_dialog_visible", mIsProcessing);
        outState.putInt("failure_count", mFailureCount);
        // Entered text is saved only while the form is visible, mirroring the check in onCreate.
        if (mMainLayout.getVisibility() == View.VISIBLE) {
            outState.putString("username_entered", mUserName.getText().toString());
            outState.putString("password_entered", mUserPass.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Don't allow back button when the process is on
        if (!mIsProcessing) {
            // Reached only when no request is in progress; otherwise the press is ignored.
            super.onBackPressed();
        }
    }
}
