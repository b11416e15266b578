package com.selnenia.ddgmobilesdk;

import android.app.Activity;

/**
 * The app's auth provider: signs in to a SaaS tenant (the default) or to an on-premises server,
 * through the SDK's own login screens. The kind is fixed by setupRestrictedLoginUI (an upgrade
 * from an older install), by the server URL that the MDM agent configures (on-premises), or else
 * by the last choice, which is kept across restarts.
 */
public class AWDefaultUiAuthProvider implements BaseAuthProvider {
    private static final String KEY_ON_PREM = "AW_IS_ON_PREM";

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

    @Override
    public boolean isAuthenticated() {
        return getProvider().isAuthenticated();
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
    public void launchLoginUI(Activity activity) {
        getProvider().launchLoginUI(activity);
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
        getProvider().silentRefresh();
    }
}
