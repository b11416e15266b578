/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Log levels.
 */
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error, Debug
}
