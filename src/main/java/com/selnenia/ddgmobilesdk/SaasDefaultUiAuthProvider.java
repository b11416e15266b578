/*
 * Completes the SaaS auth provider for the UI login flow. Authentication checks and silent refresh
 * go to the Cognito manager for external users and to the Azure manager otherwise. Tenant name,
 * server, token and user id come from TenantInfo. Login and re-authentication are handed to
 * SaasAuthActivity, launched from the caller's Activity. An install id set through
 * restrictInstallationId is passed along to the initial login.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;

public class SaasDefaultUiAuthProvider extends SaasDefaultAuthProvider
{
    private final static String TAG = SaasDefaultUiAuthProvider.class.getSimpleName();
    private String mInstallId = null;

    @Override
    public String getTenantName()
    {
        return TenantInfo.getTenantName();
    }

    @Override
    public boolean isAuthenticated() {
        if (isExternalUser()) {
            return CognitoLoginMgr.getInstance().isAuthenticated();
        }
        return AzureLoginMgr.getInstance(SdkSession.getAppContext()).isAuthenticated();
    }

    @Override
    public boolean isExpired() {
        return ((SaasApiProvider)SdkSession.getSdkSession().getApiProvider()).isSessionExpired();
    }

    @Override
    public void setExpired(boolean expired) {
        ((SaasApiProvider)SdkSession.getSdkSession().getApiProvider()).setSessionExpired(expired);
    }

    @Override
    public void onAuthCompletion(Response response) {
        // not used in UI function
    }

    @Override
    public String getServerUrl()
    {
        return TenantInfo.getCoreServer();
    }

    @Override
    public String getToken() {
        return TenantInfo.getAzureToken();
    }

    /**
     * Returns the id of the user currently logged in.
     * @return user id
     */
    @Override
    public String getUsername()
    {
        // Overrides the base getUsername, so the name cached by getAuthenticationConfig is not
        // returned here; the Azure user id is returned instead.
        return TenantInfo.getAzureUserId();
    }

    @Override
    public void launchLoginUI(Activity activity)
    {
        // TODO: need to define login UI request code somewhere in the SDK...
        if (activity != null) {
            // Uses request code 65001; a null activity launches nothing.
            SaasAuthActivity.launchIntentForInitialLogin(activity, 65001, mInstallId);
        }
    }

    @Override
    public void silentRefresh() {
        // External users are not refreshed at all.
        if (isExternalUser()) {
            return;
        }
        AzureLoginMgr azureLoginMgr = AzureLoginMgr.getInstance(SdkSession.getAppContext());
        if (!azureLoginMgr.isAuthenticated()) {
            // try the silent refresh up to 2 times, checking after each attempt
            for (int i=0; i<2; ++i) {
                azureLoginMgr.silentRefresh(SdkSession.getAppContext());
                if (azureLoginMgr.isAuthenticated()) {
                    break;
                }
            }
        }
    }

    @Override
    public void refresh(Activity activity, int returnCode) {
        if (activity != null) {
            // A returnCode of zero or less is replaced by 121: -1 becomes 121, while 5 stays 5.
            SaasAuthActivity.launchIntentForAuth(activity, returnCode > 0 ? returnCode : 121);
        }
    }

    public void restrictInstallationId(String installId) {
        // Passing null removes the restriction, matching the initial state.
        mInstallId = installId;
    }
}
