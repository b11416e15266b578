/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Business (Active Directory) sign-in.
 */
package com.onedrive.sdk.authentication;

public abstract class ADALAuthenticator extends StandInAuthenticator {
    public abstract String getClientId();

    protected abstract String getRedirectUrl();

    @Override
    AccountType type() {
        return AccountType.ActiveDirectory;
    }
}
