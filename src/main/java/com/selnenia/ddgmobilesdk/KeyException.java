/*
 * Checked exception that carries a numeric error code, the key id it concerns and response data;
 * it is built without a message.
 */
package com.selnenia.ddgmobilesdk;

class KeyException extends Exception {

    private int mErrorCode;
    private String mKeyId;
    private Object mResponseData;

    public KeyException(int errorCode, final Object responseData, final String keyId) {
        super();
        mErrorCode = errorCode;
        mResponseData = responseData;
        mKeyId = keyId;

    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getKeyId() { return mKeyId; }
}
