/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A failed call.
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    private final OneDriveErrorCodes mErrorCode;

    public ClientException(String message, Throwable cause, OneDriveErrorCodes errorCode) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public boolean isError(OneDriveErrorCodes expectedCode) {
        return mErrorCode == expectedCode;
    }
}
