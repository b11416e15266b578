package com.selnenia.ddgmobilesdk;

import android.app.Activity;

/**
 * Default UI-based OnPrem auth provider
 */
public class OnPremDefaultUiAuthProvider extends OnPremDefaultAuthProvider {
    /**
     * Stays null unless restrictServerUrl was called, and is passed unchanged to the initial login
     * screen.
     */
    private String mRestrictedServerUrl = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void launchLoginUI(Activity currentActivity) {
        // With a null activity nothing is launched.
        if (currentActivity != null) {
            OnPremAuthActivity.launchIntentForInitialLogin(currentActivity, 0xFE4D, mRestrictedServerUrl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh(final Activity currentActivity, final int requestCode) {
        if (currentActivity != null) {
            // A request code of zero or below is replaced with the default, so the launched screen
            // always gets a positive code.
            int code = requestCode > 0 ? requestCode : 0x79;
            OnPremAuthActivity.launchIntentForAuth(currentActivity, code);
        }
    }

    /**
     * Restricts the login UI to the given server URL
     *
     * @param serverUrl server URL to use
     */
    public void restrictServerUrl(String serverUrl) {
        // Takes effect on the next launchLoginUI call, not on a login screen already showing.
        mRestrictedServerUrl = serverUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTenantName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToken() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAuthCompletion(final Response response) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void silentRefresh() {
        // There is no logic for silent refresh for OnPrem
    }
}
