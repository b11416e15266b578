/*
 * Shows a sign-in form for an on-premises server and returns the outcome to the launching activity
 * as a Response under "data_response": RESULT_OK on success, RESULT_CANCELED on back press. The
 * sign-in button is enabled only while the email or user name is valid and the password and server
 * fields are non-empty. A text watcher re-checks after each edit, and onResume re-checks on
 * return. doLogin authenticates on a new thread and posts the result to the UI thread, delivering
 * it to sActiveInstance when set so a recreated screen receives it.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.uiauth.R;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class OnPremAuthActivity extends Activity {

    static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\'\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final String TAG = OnPremAuthActivity.class.getSimpleName();
    /**
     * Static so doLogin and showErrorDialog share it. onCreate replaces it every time an instance
     * is created.
     */
    static IProgressIndicator sProgressIndicator;
    /**
     * The most recently created instance that has not been destroyed yet.
     */
    private static OnPremAuthActivity sActiveInstance;
    private EditText mEmailField;
    private EditText mPasswordField;
    private Button mLoginButton;
    private EditText mServerName;
    private TextView mServerHeader;
    private TextView mCopyRightText;
    private Button mPasswordShowHideTV;
    private boolean mIsInitialLogin;
    private String mServerText;
    private Activity mActivity;

    /**
     * Attached to the email and password fields, and to the server field when that field is
     * editable.
     */
    TextWatcher inputValidator = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluate whether the sign-in button should be enabled
            setSignInButtonState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_prem_auth);
        mIsInitialLogin = false;
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mIsInitialLogin = bundle.getBoolean("initialLogin", false);
        }
        // On tablets in landscape orientation, make the left and right filler views visible.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                View left_filler = findViewById(R.id.left_filler);
                if (null != left_filler) {
                    left_filler.setVisibility(View.VISIBLE);
                }
                View right_filler = findViewById(R.id.right_filler);
                if (null != right_filler) {
                    right_filler.setVisibility(View.VISIBLE);
                }
            }
        }

        mActivity = this;
        // Set here and cleared in onDestroy, so a background login can deliver its result to the
        // newest live screen.
        sActiveInstance = this;
        // Null when the launcher passed no server URL, in which case wireUp leaves the server
        // field editable.
        mServerText = getIntent().getStringExtra("DDPServerUrl");
        sProgressIndicator = new SDKProgressIndicator();
        wireUp();
        // Runs after wireUp because it writes to the fields that wireUp looks up.
        setViewState(mIsInitialLogin);
    }


    private void wireUp() {
        mEmailField = findViewById(R.id.edit_email);
        mEmailField.addTextChangedListener(inputValidator);
        mPasswordField = findViewById(R.id.edit_password);
        mPasswordField.addTextChangedListener(inputValidator);

        mCopyRightText = findViewById(R.id.copyright);
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        mCopyRightText.setText(
                String.format(getResources().getString(R.string.copyright), currentYear));

        OnPremAuthActivity activity = this;
        mPasswordShowHideTV = (Button) findViewById(R.id.password_showhide_tv);
        // Switches between plain and masked text by comparing the button label with the show text.
        // After each switch the cursor is placed back at the end of the text.
        mPasswordShowHideTV.setOnClickListener(view -> {
            if (activity.mPasswordShowHideTV.getText().toString()
                    .equalsIgnoreCase(getString(R.string.show_password_text))) {
                activity.mPasswordField.setTransformationMethod(null);
                mPasswordField.setSelection(activity.mPasswordField.getText().length());
                activity.mPasswordShowHideTV.setText(getString(R.string.hide_password_text));
            } else {
                activity.mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordField.setSelection(activity.mPasswordField.getText().length());
                activity.mPasswordShowHideTV.setText(getString(R.string.show_password_text));
            }
        });

        mServerName = findViewById(R.id.server_name);
        mServerHeader = findViewById(R.id.server_header);
        mLoginButton = findViewById(R.id.login_sign_in);

        // Set custom font
        mEmailField.setTypeface(FontHelper.getTypeFace(mActivity, 1));
        mPasswordField.setTypeface(FontHelper.getTypeFace(mActivity, 1));
        mServerName.setTypeface(FontHelper.getTypeFace(mActivity, 1));
        mServerHeader.setTypeface(FontHelper.getTypeFace(mActivity, 1));
        mLoginButton.setTypeface(FontHelper.getTypeFace(mActivity, 1));

        mPasswordField.setImeActionLabel(getString(R.string.login_button_label),
                KeyEvent.KEYCODE_ENTER);

        // Applies the same three checks as setSignInButtonState before logging in. It returns true
        // in every case, so the action is consumed even when no login starts.
        mPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            // Check server and credentials
            if (activity.isValidEmail(activity.mEmailField.getText().toString())) {
                if (activity.mPasswordField.getText().toString().length() > 0) {
                    if (mServerName.getText().length() > 0) {
                        doLogin();
                    }
                }
            }
            return true;
        });

        // A server URL from the intent makes the field read-only and unwatched. Otherwise the user
        // types it, and each edit re-evaluates the button.
        if (StringUtils.isNotEmpty(mServerText)) {
            mServerName.setKeyListener(null);
            mServerName.setFocusable(false);
            mServerName.setText(mServerText);
        } else {
            mServerName.setHint(getString(R.string.ddp_server_hint_text));
            mServerName.addTextChangedListener(inputValidator);
        }
        mLoginButton.setOnClickListener(view -> {
            doLogin();
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore whether the sign-in button should be enabled or disabled
        // so that if the users returns to this dialog from another one,
        // sign-in button should be updated accordingly
        setSignInButtonState();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points at this instance, so a newer instance's registration
        // stays in place.
        if (sActiveInstance == this) {
            sActiveInstance = null;
        }
        super.onDestroy();
    }


    /**
     * Initializes user login flow
     */
    private void doLogin() {
        // Captured once so that the indicator hidden later is the same one shown here, even if
        // onCreate replaces the static field in the meantime.
        final IProgressIndicator indicator = sProgressIndicator;
        if (null != indicator) {
            indicator.showProgress(this, R.string.progress_title,
                    getString(R.string.progress_log_in));
        }
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking authentication call, kept off the UI thread. Its result is handled in
                // the runnable posted below.
                final Response response = SdkSession
                        .authenticateUsingCredentials(mServerName.getText().toString(),
                                mEmailField.getText().toString(),
                                mPasswordField.getText().toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != indicator) {
                            indicator.hideProgress();
                        }
                        // Falls back to the instance that started the login when no live instance
                        // is registered.
                        OnPremAuthActivity target = (null != sActiveInstance)
                                ? sActiveInstance : OnPremAuthActivity.this;
                        // On success the result is set before finish so the caller receives it. On
                        // failure the screen stays open for another attempt.
                        if (response.isSuccess()) {
                            target.setResultToActivity(Activity.RESULT_OK, response);
                            target.finish();
                        } else {

                            // 50009: user account locked
                            if (response.getErrorCode() == 50009) {
                                String message = target.getString(R.string.account_lock_message);
                                target.showErrorDialog(R.string.account_locked_title, message);

                            } else {
                                target.showErrorDialog(R.string.error_title,
                                        target.getString(R.string.saas_login_failure));
                            }
                        }
                    }
                });


            }
        });
        loginThread.start();


    }

    /**
     * Displays error to user
     */
    private void showErrorDialog(int title, String message) {
        // No dialog appears when no indicator is set. The listener takes no action on the positive
        // button.
        if (null != sProgressIndicator) {
            sProgressIndicator.showAlert(this, title, message, new IDialogListener() {
                @Override
                public void onPositiveOptionClick() {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // 50035: operation cancelled by user. Set before super finishes the screen, which sends
        // the result.
        setResultToActivity(Activity.RESULT_CANCELED,
                new Response(50035));
        super.onBackPressed();
    }


    /**
     * Set the result intent to return this response and result code to caller activity
     */
    private void setResultToActivity(int result, Response response) {
        Intent intent = new Intent();
        intent.putExtra("data_response", response);
        setResult(result, intent);
    }

    /**
     * For a repeat sign-in, fills in and locks the logged-in user and the stored domain, leaving
     * only the password to enter. For an initial login, a preset initial user is filled in and
     * locked; otherwise the email field stays editable and the server field keeps what wireUp set.
     */
    private void setViewState(boolean isInitialLogin) {
        if (!isInitialLogin) {
            mEmailField.setText(SdkSession.getLoggedInUser());
            mServerName.setText(OnPremAuthSessionPersister.getDomain());
            mServerName.setEnabled(false);
            mEmailField.setEnabled(false);

        } else {
            if (!SdkSession.getInitialUser().isEmpty()) {
                mEmailField.setText(SdkSession.getInitialUser());
                mEmailField.setEnabled(false);
            } else {
                mEmailField.setEnabled(true);
            }
        }
    }

    /**
     * Enables the button only when the email check passes and the password and server name are
     * both non-empty. Any failed check falls through to disable it.
     */
    private void setSignInButtonState() {
        // Check if email address is valid, that is, it is not null and matches expression
        // and user and server name is not null or empty
        if (isValidEmail(mEmailField.getText().toString())) {
            if (mPasswordField.getText().toString().length() > 0) {
                if (mServerName.getText().length() > 0) {
                    // All inputs are valid, enable sign-in button
                    mLoginButton.setEnabled(true);
                    return;
                }
            }
        }

        // Input is invalid, disable sign-in button
        mLoginButton.setEnabled(false);
    }

    /**
     * Trims before matching, so surrounding spaces are allowed. Text that fails the pattern still
     * passes when it has exactly one slash and split gives two pieces. "DOMAIN/name" passes, while
     * "name/" fails because split drops the trailing empty string and leaves one piece.
     */
    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        // Trim leading and trailing white spaces
        email = email.trim();
        // Validate against the email address expression
        boolean isValid = EMAIL_ADDRESS.matcher(email).matches();

        // If it doesn't match the expression, check if it is a valid user name with exactly one '/'
        if (!isValid) {
            if (StringUtils.countMatches(email, "/") == 1) {
                String[] splitName = email.split("/");
                isValid = (splitName.length == 2);
            }
        }
        return isValid;
    }


    /**
     * create intent to launch login activity
     */
    public static void launchIntentForInitialLogin(Activity activity, int requestCode,
            String ddpServerUrls) {
        Intent intent = new Intent(activity, OnPremAuthActivity.class);
        // The "initialLogin" flag makes setViewState take its initial branch. A null or empty
        // server URL is left out, so the user enters the server.
        intent.putExtra("initialLogin", true);
        if (StringUtils.isNotEmpty(ddpServerUrls)) {
            intent.putExtra("DDPServerUrl", ddpServerUrls);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * create intent to launch login activity
     */
    public static void launchIntentForAuth(Activity activity, int requestCode) {
        // Passes no extras, so onCreate treats this as a repeat sign-in for the current session's
        // user and domain.
        Intent intent = new Intent(activity, OnPremAuthActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

}
