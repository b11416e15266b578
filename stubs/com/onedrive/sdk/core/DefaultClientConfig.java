/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Settings holding an authenticator and a logger.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public abstract class DefaultClientConfig implements IClientConfig {

    public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator) {
        final ILogger logger = new ILogger() {
            @Override
            public void setLoggingLevel(LoggerLevel level) {
                // the stand-in logs nothing
            }
        };
        return new DefaultClientConfig() {
            @Override
            public IAuthenticator getAuthenticator() {
                return authenticator;
            }

            @Override
            public ILogger getLogger() {
                return logger;
            }
        };
    }
}
