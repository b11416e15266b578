/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Personal (Microsoft account) sign-in.
 */
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator extends StandInAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    AccountType type() {
        return AccountType.MicrosoftAccount;
    }
}
