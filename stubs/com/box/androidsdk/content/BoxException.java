/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A failed request, with Box's HTTP status (404 not found, 409 name in use, 403 storage limit).
 */
package com.box.androidsdk.content;

import java.net.HttpURLConnection;

public class BoxException extends Exception {
    private final int mResponseCode;

    public BoxException(String message, int responseCode) {
        super(message);
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /** The session's tokens could not be refreshed. */
    public static class RefreshFailure extends BoxException {
        public RefreshFailure(String message) {
            super(message, HttpURLConnection.HTTP_UNAUTHORIZED);
        }
    }
}
