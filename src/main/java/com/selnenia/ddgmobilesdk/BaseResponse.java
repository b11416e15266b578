package com.selnenia.ddgmobilesdk;

/**
 * Raw answer of one server call: the HTTP status (or an SDK error code when no answer came), the
 * body and the error body.
 */
class BaseResponse {
    private int mResponseCode;
    private String mMessage;
    private String mErrorMessage;

    BaseResponse(int responseCode, String message, String errorMessage) {
        mResponseCode = responseCode;
        mMessage = message;
        mErrorMessage = errorMessage;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    String getMessage() {
        return mMessage;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }
}
