package com.selnenia.ddgmobilesdk;

import android.app.Activity;

/**
 * Signs the user in to a DG server and says which providers serve it. The app registers one with
 * SdkSession.registerAuthProvider.
 */
public interface BaseAuthProvider {
    ServerConfiguration getServerConfig();

    String getServerUrl();

    boolean isAuthenticated();

    boolean isExpired();

    void setExpired(boolean isExpired);

    Response getAuthenticationConfig(String username, String key);

    String getUsername();

    String getTenantName();

    String getToken();

    void launchLoginUI(Activity activity);

    void refresh(Activity activity, int requestCode);

    void onAuthCompletion(Response response);

    void silentRefresh();
}
