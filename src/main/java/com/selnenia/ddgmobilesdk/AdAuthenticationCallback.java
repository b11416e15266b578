package com.selnenia.ddgmobilesdk;

/**
 * Result of an Azure AD token request made by AdLoginMgr.
 */
interface AdAuthenticationCallback {
    void onSuccess(AdAuthenticationResult result);

    void onError(Exception exception);
}
