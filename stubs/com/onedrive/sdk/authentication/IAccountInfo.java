/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The signed-in account.
 */
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    AccountType getAccountType();

    String getAccessToken();
}
