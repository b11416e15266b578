/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A client's settings.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    IAuthenticator getAuthenticator();

    ILogger getLogger();
}
