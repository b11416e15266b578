/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The client's logger.
 */
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);
}
