/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Sign-in: Microsoft's sign-in service is a stand-in that approves at once and issues a random token.
 */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator {
    /** Signs in; returns the account, or null when signed out. */
    IAccountInfo login();

    IAccountInfo getAccountInfo();

    void logout(ICallback<Void> callback);
}
