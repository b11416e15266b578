/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A signed-in client.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    DriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
