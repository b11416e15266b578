/*
 * Static wrappers over android.util.Log: each method prepends one shared prefix to the caller's
 * tag, so every SDK log line can be filtered together, and returns without logging anything when
 * the message is null.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Log;

/**
 * Utility to log error, exception and some details of algorithm implementation in code.
 */

public class AppLogger {

    private static final String PREFIX = "DDGSDK-log: ";

    public static void infoLog(String tag, String message) {
        if(null == message) {
            return;
        }
        Log.i(PREFIX + tag, message);
    }

    public static void debugLog(String tag, String message) {
        if(null == message) {
            return;
        }
        Log.d(PREFIX + tag, message);
    }

    public static void errorLog(String tag, String message) {
        if(null == message) {
            return;
        }
        Log.e(PREFIX + tag, message);
    }

    public static void warnLog(String tag, String message) {
        if(null == message) {
            return;
        }
        Log.w(PREFIX + tag, message);
    }

    /**
     * Writes at debug level and passes the throwable along, so its stack trace is printed after
     * the message.
     */
    public static void log (String tag, String message, Throwable throwable) {
        if(null == message) {
            return;
        }
        Log.d(PREFIX + tag, message, throwable);
    }
}
