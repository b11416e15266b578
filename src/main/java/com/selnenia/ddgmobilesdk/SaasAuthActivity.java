/*
 * Signs the user in and returns the outcome to the calling activity. A plain launch tries a silent
 * Azure refresh on a background thread and falls back to interactive login. An initial-login
 * launch shows a form instead: submitting the email fetches the authentication config on a worker
 * thread, then sends external users to a password step and other users to interactive Azure login.
 * On success, both login paths set a result Intent carrying a Response under "data_response" and
 * finish. The flags mProgress, mIsCognitoLoginState and mIsInstallIdRequired control re-entry and
 * button enabling. wireUp must run before any method that touches the form fields.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.uiauth.R;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * This Activity handles launching the SaaS authentication UI and
 * manages the various actions to be performed during authenticating the user.
 *
 */
public class SaasAuthActivity extends Activity {

    private EditText mEmailEditText;
    private EditText mInstallIdEditText;
    private EditText mPasswordField;
    private Button mLoginButton;
    private TextView mCopyRightText;
    /**
     * mWired makes wireUp run once; mProgress blocks a second submit while a request is pending;
     * mIsCognitoLoginState is true while the password step is shown.
     */
    private boolean mWired, mProgress, mIsCognitoLoginState;
    /**
     * Comes from the "initialLogin" extra; it chooses form versus silent refresh, and whether OK
     * on an error dialog reshows the form or finishes.
     */
    private boolean mIsInitialLogin;
    private static final String TAG = SaasAuthActivity.class.getSimpleName();
    /**
     * When true, azureLogin takes the password (Cognito) path instead of interactive Azure login.
     */
    private boolean mIsExternalUser;
    private View mLoginWrapper;
    /**
     * Set after error 50040 so an empty install id keeps the sign-in button disabled; any edit of
     * the email clears it.
     */
    private boolean mIsInstallIdRequired = false;
    /**
     * From the "installId" extra; when non-empty it is prefilled, locked, and submitted
     * automatically on entering the email step.
     */
    private String mInstallId = null;
    private Button mPasswordShowHideTV;

    /**
     * Re-checks the sign-in button after every edit of the email, install id or password field.
     */
    TextWatcher mInputValidator = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
            setSiginInButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    };

    /**
     * A changed email makes an earlier multiple-tenant answer stale, so the install id becomes
     * optional again before the button is re-checked.
     */
    TextWatcher mEmailAddressChanged = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
            // Reseting InstallId field
            mIsInstallIdRequired = false;
            mInstallIdEditText.setHint(getString(R.string.hint_installid));

            setSiginInButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Read the launch options
        Bundle extras = getIntent().getExtras();
        // Without extras the activity takes the silent-refresh path.
        mIsInitialLogin = false;

        if (extras != null) {
            mIsInitialLogin = extras.getBoolean("initialLogin", false);
            mInstallId = extras.getString("installId", null);
        }

        setContentView(R.layout.activity_saas_auth);

        // The indicator is static, so each onCreate replaces the one other code reads.
        sProgressIndicator = new SDKProgressIndicator();
        mProgress = false;
        mLoginWrapper = findViewById(R.id.azure_login_wrapper);

        // Plain launch: the form stays hidden unless authenticateSaasInBackground shows it for an
        // external user, and external status comes from the API provider rather than from the
        // email domain.
        if (!mIsInitialLogin) {
            mLoginWrapper.setVisibility(View.GONE);

            mIsExternalUser = SdkSession.getSdkSession().getApiProvider().isExternalUser();
            authenticateSaasInBackground();
        } else {
            wireUp();
            setCognitoLoginState(false);
        }

        // Side fillers are shown only on landscape tablets; a layout without them is tolerated
        // through the null checks.
        if (getResources().getBoolean(R.bool.isTablet) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View view = findViewById(R.id.left_filler);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            view = findViewById(R.id.right_filler);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the form views, fonts and listeners. Any IME action on any field calls onSubmitClick,
     * which does nothing while the button is disabled.
     */
    private void wireUp() {
        if (mWired) return;

        Typeface typefaceRegular = FontHelper.getTypeFace(this, 1);
        mLoginButton = (Button) findViewById(R.id.login_sign_in);
        mEmailEditText = (EditText) findViewById(R.id.user_email);
        mInstallIdEditText = findViewById(R.id.installid);
        mPasswordField = (EditText) findViewById(R.id.edit_password);
        mCopyRightText = (TextView) findViewById(R.id.copyright);

        mEmailEditText.addTextChangedListener(mEmailAddressChanged);
        mEmailEditText.addTextChangedListener(mInputValidator);
        mInstallIdEditText.addTextChangedListener(mInputValidator);
        mPasswordField.addTextChangedListener(mInputValidator);

        mLoginButton.setTypeface(typefaceRegular);
        mEmailEditText.setTypeface(typefaceRegular);
        mInstallIdEditText.setTypeface(typefaceRegular);
        mPasswordField.setTypeface(typefaceRegular);
        mCopyRightText.setTypeface(typefaceRegular);

        int calendarYear = Calendar.getInstance().get(Calendar.YEAR);
        mCopyRightText.setText(
                String.format(
                        getResources().getString(
                                R.string.copyright),
                        calendarYear));

        mPasswordShowHideTV = findViewById(R.id.password_showhide_tv);
        // The toggle's own label holds the state: while it reads "show", clearing the
        // transformation reveals the password; otherwise the mask is restored. Either way the
        // cursor is put back at the end of the text.
        mPasswordShowHideTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPasswordShowHideTV.getText().toString().equalsIgnoreCase(getString(R.string.show_password_text))) {
                    mPasswordField.setTransformationMethod(null);
                    mPasswordField.setSelection(mPasswordField.getText().length());
                    mPasswordShowHideTV.setText(getString(R.string.hide_password_text));
                } else {
                    mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                    mPasswordField.setSelection(mPasswordField.getText().length());
                    mPasswordShowHideTV.setText(getString(R.string.show_password_text));
                }
            }
        });

        // Returning true consumes the editor action.
        mEmailEditText.setOnEditorActionListener((v, actionId, event) -> {
            onSubmitClick();
            return true;
        });

        mInstallIdEditText.setOnEditorActionListener((v, actionId, event) -> {
            onSubmitClick();
            return true;
        });

        mPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            onSubmitClick();
            return true;
        });

        mLoginButton.setOnClickListener(v -> onSubmitClick());

        mWired = true;
    }

    /**
     * The button is enabled only for a valid email, plus a non-empty password in the password
     * step, or a non-empty install id in the email step when one is required. For example, with a
     * valid email, mIsInstallIdRequired true and an empty install id, the button is disabled.
     */
    private void setSiginInButtonState() {
        boolean isEnabled = SdkUtils.isValidEmail(
                mEmailEditText.getText().toString());

        if (isEnabled) {
            if (mIsCognitoLoginState) {
                isEnabled = (mPasswordField.getText().toString().length() > 0);
            } else {
                if (mIsInstallIdRequired) {
                    isEnabled = (mInstallIdEditText.getText().toString().length() > 0);
                }
            }
        }
        mLoginButton.setEnabled(isEnabled);
    }

    private void onSubmitClick() {
        // The enabled button doubles as input validation, so IME actions cannot bypass it.
        if (mProgress || !mLoginButton.isEnabled()) {
            // Other thread trying to login, or the input is not valid yet
            return;
        }
        // The password step goes straight to login; the email step first resolves the tenant
        // config.
        if (mIsCognitoLoginState) {
            azureLogin();
        } else {
            getAuthenticationConfig();
        }
    }

    /**
     * Switches between the email/install id step (false) and the password step (true). The
     * password step prefills an empty email with the stored Azure user id. The email step prefills
     * the email with the session's initial user when that value is non-empty. The email stays
     * editable only in the email step, and only when it was not prefilled.
     */
    private void setCognitoLoginState(boolean isSaasLogin) {
        boolean emailPrefilled = false;
        boolean installIdPrefilled = false;
        // Captured before mIsCognitoLoginState changes, so the automatic submit below can tell a
        // fresh entry from a return from the password step.
        boolean wasCognitoLoginState = mIsCognitoLoginState;

        if (isSaasLogin && TextUtils.isEmpty(mEmailEditText.getText().toString())) {
            // Prefilling last saas authenticated emailId
            mEmailEditText.setText(TenantInfo.getAzureUserId());
            emailPrefilled = true;
        } else if (!isSaasLogin && !SdkSession.getInitialUser().isEmpty()) {
            mEmailEditText.setText(SdkSession.getInitialUser());
            emailPrefilled = true;
        }

        // The install id is prefilled and locked only in the email step.
        if (!isSaasLogin && StringUtils.isNotEmpty(mInstallId)) {
            mInstallIdEditText.setText(mInstallId);
            mInstallIdEditText.setEnabled(false);

            installIdPrefilled = true;
        }

        mEmailEditText.setEnabled(!emailPrefilled && !isSaasLogin);
        findViewById(R.id.tenant_layout).setVisibility(isSaasLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.password_layout).setVisibility(isSaasLogin ? View.VISIBLE : View.GONE);

        mIsCognitoLoginState = isSaasLogin;

        // Clears the mProgress set by getAuthenticationConfig, whose request has returned by now,
        // so the password can be submitted.
        if (mIsCognitoLoginState) {
            //set progress as false when password field is shown so that user can attempt cognito login
            mProgress = false;
        }
        setSiginInButtonState();

        // Submits automatically only when the previous state was also the email step, as in the
        // first call from onCreate; returning via Back from the password step does not resubmit.
        // onSubmitClick still requires an enabled button, so this needs a valid prefilled email.
        if (installIdPrefilled && !wasCognitoLoginState) {
            onSubmitClick(); // Install id was supplied, submit right away
        }
    }

    private void showProgressDialog() {
        // Message 2 shows the progress dialog on azureHandler's thread.
        azureHandler.sendEmptyMessage(2);
    }

    @Override
    public void onBackPressed() {
        // On initial login, Back from the password step returns to the email step instead of
        // closing the activity.
        if (mIsCognitoLoginState && mIsInitialLogin) {
            setCognitoLoginState(false);
        } else {
            super.onBackPressed();
        }
    }

    private void getAuthenticationConfig() {
        if (SdkUtils.isNetworkAvailable()) {
            // mProgress stays true until setCognitoLoginState(true) or showErrorDialog clears it,
            // so repeated submits are ignored meanwhile.
            mProgress = true;
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String emailAddress = mEmailEditText.getText().toString().trim();
                    Response resp = SdkSession.getSdkSession().getAuthProvider().
                            getAuthenticationConfig(emailAddress, mInstallIdEditText.getText().toString());

                    if (resp.isSuccess()) {
                        // isExternalUserOfTenant reads the stored user id, so it must be saved
                        // before that call. Both steps run off the UI thread, so mIsExternalUser is
                        // already set when the UI runnable below branches on it.
                        TenantInfo.setAzureUserId(emailAddress);
                        TenantInfo.saveAuthenticationConfigFile((String) resp.getResponseData());
                        mIsExternalUser = isExternalUserOfTenant();
                    }

                    // The UI is updated on the main thread once the worker has its response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sProgressIndicator != null) {
                                sProgressIndicator.hideProgress();
                            }
                            if (resp.isSuccess()) {
                                // External users get a fresh Cognito manager and the password
                                // step; other users have the form hidden and go to interactive
                                // Azure login.
                                if (mIsExternalUser) {
                                    // State changes.
                                    CognitoLoginMgr.getInstance().reset();
                                    setCognitoLoginState(true);
                                } else {
                                    mLoginWrapper.setVisibility(View.GONE);
                                    azureLogin();
                                }
                            } else {
                                // With 50040 the install id becomes mandatory, and the button is
                                // re-checked so it stays disabled until the user types an id;
                                // other codes only show a message.
                                if (resp.getErrorCode() == 50040) {
                                    // Multiple tenant error
                                    showErrorDialog(getString(R.string.error_multiple_tenants));
                                    mIsInstallIdRequired = true;
                                    mInstallIdEditText.setHint(R.string.hint_installid_required);
                                    setSiginInButtonState(); // Enabling/Disabling LoginStateButton
                                } else if (resp.getErrorCode() == 50039) {
                                    showErrorDialog(getString(R.string.error_tenant_or_user_not_found));
                                } else if (resp.getErrorCode() == 50038) {
                                    showErrorDialog(getString(R.string.error_default_unknown_error));
                                } else {
                                    showErrorDialog(getString(R.string.invalid_tenant_info));
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Offline, no thread starts and mProgress is left unchanged.
            showNetworkErrorDialog();
        }
    }

    private void authenticateSaasInBackground() {
        // External users skip the refresh and get the password form. Otherwise a "Refresh Login"
        // thread makes up to two silent refresh attempts, stopping early once authenticated. For
        // example, a failed first try and a successful second try stop with tries equal to 2.
        // checkIfLoggedIn runs either way.
        if (mIsExternalUser) {
            wireUp();
            mLoginWrapper.setVisibility(View.VISIBLE);
            setCognitoLoginState(true);
        } else {
            if (sProgressIndicator != null) {
                sProgressIndicator.showContactingDialog(this,
                        getString(R.string.ddp_authentication_msg));
            }
            Thread discoveryThread = new Thread("Refresh Login") {
                @Override
                public void run() {
                    AzureLoginMgr loginMgr = AzureLoginMgr.getInstance(SaasAuthActivity.this);
                    int tries = 0;
                    while (tries < 2) {
                        tries++;
                        loginMgr.silentRefresh(SaasAuthActivity.this);

                        if (loginMgr.isAuthenticated()) {
                            AppLogger.debugLog(TAG, "Silent refresh successful.");
                            break;
                        }
                    }
                    checkIfLoggedIn();
                }
            };

            discoveryThread.start();
        }
    }

    private void checkIfLoggedIn() {
        // On the UI thread, closes the contacting dialog and either finishes with RESULT_OK or
        // falls back to interactive login. mProgress is cleared only when an indicator exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sProgressIndicator != null) {
                    sProgressIndicator.hideContactingDialog();
                    mProgress = false;
                }
                AzureLoginMgr loginMgr = AzureLoginMgr.getInstance(SaasAuthActivity.this);
                if (!loginMgr.isAuthenticated()) {
                    azureLogin();
                } else {
                    setResultToActivity(Activity.RESULT_OK, new Response(true, ""));
                    finish();
                }
            }
        });
    }

    /**
     * External users: message 4 hides the form, progress is shown, and Cognito login runs with the
     * typed password. Others: interactive login through AzureLoginMgr. A success in either
     * callback goes to authenticateAndSetResult. A failure hides progress, records RESULT_CANCELED
     * with the response as the result the caller gets if the activity then finishes, and shows an
     * error; 50009 uses the account-locked title.
     */
    private void azureLogin() {
        try {
            if (mIsExternalUser) {
                azureHandler.sendEmptyMessage(4);
                showProgressDialog();
                invokeCognitoLogin(mPasswordField.getText().toString(), new SdkCallback() {
                    @Override
                    public void onCompletion(Response response) {
                        if (response.isSuccess()) {
                            authenticateAndSetResult();
                        } else {

                            azureHandler.sendEmptyMessage(3);
                            setResultToActivity(Activity.RESULT_CANCELED, response);
                            Log.d(TAG, "Response : ErrCode - " + response.getErrorCode());
                            if (sProgressIndicator != null) {
                                sProgressIndicator.hideProgress();
                            }
                            if (response.getErrorCode() == 50009) {
                                showErrorDialog(R.string.account_locked_title, getString(R.string.account_lock_message));
                            } else {
                                showErrorDialog(R.string.error_title, getString(R.string.saas_login_failure));
                            }
                        }
                    }
                });
            } else {
                showProgressDialog();

                AzureLoginMgr loginMgr = AzureLoginMgr.getInstance(this);
                loginMgr.login(this, true, new SdkCallback() {
                    @Override
                    public void onCompletion(Response response) {
                        if (response.isSuccess()) {
                            authenticateAndSetResult();
                        } else {
                            azureHandler.sendEmptyMessage(3);
                            setResultToActivity(Activity.RESULT_CANCELED, response);
                            if (response.getErrorCode() == 50009) {
                                showErrorDialog(R.string.account_locked_title, getString(R.string.account_lock_message));
                            } else {
                                // For Azure failures the response data, cast to String, is the
                                // dialog message.
                                showErrorDialog((String) response.getResponseData());
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while starting login shows the generic login-failure message.
            showErrorDialog(getString(R.string.saas_login_failure));
        }
    }

    private void setResultToActivity(int result, Response response) {
        Intent intent = new Intent();
        // The caller reads the Response from the "data_response" extra of the result Intent.
        intent.putExtra("data_response", response);
        setResult(result, intent);
    }

    private void authenticateAndSetResult() {
        // On initial login the session must also authenticate with the token, on a worker thread;
        // RESULT_OK is set only if that succeeds. Otherwise success is reported at once.
        if (mIsInitialLogin) {
            // On initial login, authenticate using the token before returning the result
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Response response = SdkSession.authenticateUsingToken();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is hidden before finishing so the indicator does not
                            // outlive the activity's result.
                            azureHandler.sendEmptyMessage(3);
                            setResultToActivity(response.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, response);
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            setResultToActivity(Activity.RESULT_OK, new Response(true, ""));
            finish();
        }
    }

    private void invokeCognitoLogin(String password, SdkCallback callback) {

        // The callback receives the Response from the asynchronous Cognito login.
        CognitoLoginMgr.getInstance().loginAsync(password, callback);
    }

    /**
     * Starts the form-based flow; the install id extra is added only when non-empty, and the
     * caller gets the result under requestCode.
     */
    public static void launchIntentForInitialLogin(Activity activity, int requestCode, String installId) {
        Intent intent = new Intent(activity, SaasAuthActivity.class);
        intent.putExtra("initialLogin", true);
        if (StringUtils.isNotEmpty(installId))
            intent.putExtra("installId", installId);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Without extras, the activity takes the silent-refresh path.
     */
    public static void launchIntentForAuth(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SaasAuthActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void showNetworkErrorDialog() {
        showErrorDialog(R.string.phone_provisioning_network_error_title, getString(R.string.phone_provisioning_network_error_message));
    }

    /**
     * Shared across instances and reassigned in each onCreate; every use checks it for null.
     */
    static IProgressIndicator sProgressIndicator;

    // Message codes: 2 shows progress, 3 hides progress, 4 hides the login form
    Handler azureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes other than 2, 3 and 4 are ignored; code 4 needs mLoginWrapper, which onCreate
            // has set.
            switch (msg.what) {
                case 2:
                    if (sProgressIndicator != null) {
                        sProgressIndicator.showProgress(SaasAuthActivity.this, R.string.progress_title, SaasAuthActivity.this.getString(R.string.progress_log_in));
                    }
                    break;
                case 3:
                    if (sProgressIndicator != null) {
                        sProgressIndicator.hideProgress();
                    }
                    break;
                case 4:
                    mLoginWrapper.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private void showErrorDialog(int titleId, String errorMsg) {
        // Clearing mProgress lets the user submit again after any error.
        mProgress = false;   // No more instances with progress
        if (sProgressIndicator != null) {
            // On OK, initial login reshows the form for another try; otherwise the activity
            // finishes with whatever result was last set. With no indicator, no dialog appears and
            // only mProgress changes.
            sProgressIndicator.showAlert(SaasAuthActivity.this, titleId, errorMsg, new IDialogListener() {
                @Override
                public void onPositiveOptionClick() {
                    // Error dialog OK clicked
                    if (mIsInitialLogin) {
                        mLoginWrapper.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    private void showErrorDialog(String errorMsg) {
        // The login-failure message gets its own title; any other message, empty or null included,
        // uses the generic error title.
        int titleId = R.string.error_title;
        if (!TextUtils.isEmpty(errorMsg)
                && errorMsg.equals(getString(R.string.saas_login_failure))) {
            titleId = R.string.saas_login_failure_title;
        }
        showErrorDialog(titleId, errorMsg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each activity result is forwarded to the AzureLoginMgr instance, when one exists.
        if (AzureLoginMgr.getInstance() != null)
            AzureLoginMgr.getInstance().processActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the stored user is external: the first label of the email's domain differs from that
     * of the tenant's domain. Any exception here, such as a null tenant domain or an email with no
     * '.' after '@', leaves the user classed as external. Callers rely on this method never throwing.
     */
    static boolean isExternalUserOfTenant() {
        try {
            String domainName = TenantInfo.getAzureUserId();
            String tenantInfo = TenantInfo.getTenantDomain();
            // The tenant label is the text before the first '.' of the tenant domain, e.g.
            // "corp.example.org" gives "corp". A domain with no '.', or with '.' at index 0, is
            // compared whole.
            int tenantDomain = tenantInfo.indexOf(".");
            if (tenantDomain > 0) {
                tenantInfo = TenantInfo.getTenantDomain().substring(0, tenantDomain);
            }
            tenantDomain = domainName.indexOf("@");
            domainName = domainName.substring(tenantDomain + 1, domainName.indexOf(".", tenantDomain));

            // The labels are compared without regard to case.
            return !domainName.equalsIgnoreCase(tenantInfo);
        } catch (Exception e) {
            return true;
        }
    }
}
