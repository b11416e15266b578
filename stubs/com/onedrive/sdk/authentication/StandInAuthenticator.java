/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The sign-in stand-in shared by MSAAuthenticator and ADALAuthenticator: it approves at once and issues a random token.
 */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

import java.util.UUID;

abstract class StandInAuthenticator implements IAuthenticator {
    private IAccountInfo mAccount;

    abstract AccountType type();

    @Override
    public synchronized IAccountInfo login() {
        final String token = UUID.randomUUID().toString();
        final AccountType type = type();
        mAccount = new IAccountInfo() {
            @Override
            public AccountType getAccountType() {
                return type;
            }

            @Override
            public String getAccessToken() {
                return token;
            }
        };
        return mAccount;
    }

    @Override
    public synchronized IAccountInfo getAccountInfo() {
        return mAccount;
    }

    @Override
    public synchronized void logout(ICallback<Void> callback) {
        mAccount = null;
        callback.success(null);
    }
}
