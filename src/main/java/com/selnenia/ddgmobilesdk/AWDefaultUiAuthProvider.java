package com.selnenia.ddgmobilesdk;

import android.app.Activity;

/**
 * The app's auth provider: signs in to a SaaS tenant (the default) or to an on-premises server,
 * through the SDK's own login screens. The kind is fixed by setupRestrictedLoginUI (an upgrade
 * from an older install), by the server URL that the MDM agent configures (on-premises), or else
 * by the last choice, which is kept across restarts. On a device that the MDM agent manages, the
 * agent's enrolled credentials sign in without a screen and the result goes to the activity (an
 * SdkCallback); when they are refused, AWSdkUserAuthorization asks for the password again, and
 * its result (request code AW_AUTH_REQUEST_CODE, no data) makes the activity sign in again.
 */
public class AWDefaultUiAuthProvider implements BaseAuthProvider {
    private static final String KEY_ON_PREM = "AW_IS_ON_PREM";
    private static final int AW_AUTH_REQUEST_CODE = 65201;

    private final OnPremDefaultUiAuthProvider mOnPremProvider = new OnPremDefaultUiAuthProvider();
    private final SaasDefaultUiAuthProvider mSaasProvider = new SaasDefaultUiAuthProvider();

    /**
     * Limits the login screen to one server (on-premises) or installation id (SaaS).
     */
    public void setupRestrictedLoginUI(String serverOrInstallId, boolean isSaas) {
        AWSdkUtils.saveBoolForKey(!isSaas, KEY_ON_PREM);
        if (isSaas) {
            mSaasProvider.restrictInstallationId(serverOrInstallId);
        } else {
            mOnPremProvider.restrictServerUrl(serverOrInstallId);
        }
    }

    public boolean isSaas() {
        return !AWSdkUtils.isDdpServerUrlAvailable() && !AWSdkUtils.getBoolForKey(KEY_ON_PREM);
    }

    private BaseAuthProvider getProvider() {
        if (isSaas()) {
            return mSaasProvider;
        }
        if (AWSdkUtils.isDdpServerUrlAvailable()) {
            mOnPremProvider.restrictServerUrl(AWSdkUtils.getDDPServerUrl());
        }
        return mOnPremProvider;
    }

    @Override
    public ServerConfiguration getServerConfig() {
        return getProvider().getServerConfig();
    }

    @Override
    public String getServerUrl() {
        return getProvider().getServerUrl();
    }

    /**
     * A SaaS internal user on a device that the MDM agent manages signs in through AdLoginMgr.
     */
    private boolean isAdLoginUser() {
        return AWAuthHelper.getInstance().isWSAuthorized() && isSaas() && !mSaasProvider.isExternalUser();
    }

    @Override
    public boolean isAuthenticated() {
        return isAdLoginUser() ? AdLoginMgr.getInstance().isAuthenticated() : getProvider().isAuthenticated();
    }

    @Override
    public boolean isExpired() {
        return getProvider().isExpired();
    }

    @Override
    public void setExpired(boolean isExpired) {
        getProvider().setExpired(isExpired);
    }

    @Override
    public Response getAuthenticationConfig(String username, String key) {
        return getProvider().getAuthenticationConfig(username, key);
    }

    @Override
    public String getUsername() {
        return getProvider().getUsername();
    }

    @Override
    public String getTenantName() {
        return getProvider().getTenantName();
    }

    @Override
    public String getToken() {
        return getProvider().getToken();
    }

    @Override
    public void launchLoginUI(final Activity activity) {
        if (!AWAuthHelper.getInstance().isWSAuthorized()) {
            getProvider().launchLoginUI(activity);
            return;
        }
        // The agent's checks and configuration come first; without its credentials the login
        // screen opens.
        AWAuthHelper.getInstance().initAWSdk(response -> {
            if (response.isSuccess()) {
                new Thread(() -> signInWithAgent(activity)).start();
            } else {
                getProvider().launchLoginUI(activity);
            }
        });
    }

    /**
     * Runs off the main thread: on-premises, the credential sign-in at the agent's DDPServerUrl;
     * SaaS, the tenant's config for the enrolled user, then Azure AD (internal user) or Cognito
     * (external user) and the token sign-in, as the SaaS login screen does.
     */
    private void signInWithAgent(final Activity activity) {
        String user = AWSdkManager.getInstance().getEnrollmentUsername();
        String password = AWSdkManager.getInstance().getEnrollmentPassword();
        if (!isSaas()) {
            Response response = SdkSession.authenticateUsingCredentials(AWSdkUtils.getDDPServerUrl(), user, password);
            // a policy violation (50034) is no refusal of the credentials
            onAgentSignIn(activity, response, !response.isSuccess() && response.getErrorCode() != 50034);
            return;
        }
        Response config = mSaasProvider.getAuthenticationConfig(user, null);
        if (!config.isSuccess()) {
            onAgentSignIn(activity, config, false);
            return;
        }
        TenantInfo.setAzureUserId(user);
        TenantInfo.saveAuthenticationConfigFile((String) config.getResponseData());
        SdkCallback tokenSignIn = response -> new Thread(() -> onAgentSignIn(activity,
                response.isSuccess() ? SdkSession.authenticateUsingToken() : response, !response.isSuccess())).start();
        if (SaasAuthActivity.isExternalUserOfTenant()) {
            CognitoLoginMgr.getInstance().loginAsync(password, tokenSignIn);
        } else {
            AdLoginMgr.getInstance().login(activity, user, password, tokenSignIn);
        }
    }

    private void onAgentSignIn(final Activity activity, final Response response, final boolean refused) {
        activity.runOnUiThread(() -> {
            if (refused) {
                AWSdkManager.getInstance().launchIntentForAuth(activity, AW_AUTH_REQUEST_CODE);
            } else {
                ((SdkCallback) activity).onCompletion(response);
            }
        });
    }

    @Override
    public void refresh(Activity activity, int requestCode) {
        getProvider().refresh(activity, requestCode);
    }

    @Override
    public void onAuthCompletion(Response response) {
        getProvider().onAuthCompletion(response);
    }

    @Override
    public void silentRefresh() {
        if (isAdLoginUser()) {
            AdLoginMgr.getInstance().silentRefresh();
        } else {
            getProvider().silentRefresh();
        }
    }
}
