package com.selnenia.ddgmobilesdk;

import java.io.Serializable;

/**
 * <p><b>Response</b> class has all the application level properties to handle the server response.</p>
 * <p/>
 * <p>During SDK callbacks,the <b>Response</b> object is set with all the necessary information
 * possibly required</p>
 */
public class Response implements Serializable {
    /**
     * mErrorCode is 0 unless a constructor or setter sets it, so check isSuccess() before reading
     * it.
     */
    private boolean mSuccess;
    private int mErrorCode;
    private String mErrorMessage;
    private Object mResponseData;

    /**
     * Create a basic Response object</p>
     */
    public Response() {
        // The no-argument form is a failure with code 50001.
        this.mSuccess = false;
        this.mErrorCode = 50001;
    }

    /**
     * Create a Response object with a specific Error code</p>
     *
     * @param errorCode
     */
    public Response(int errorCode) {
        this.mSuccess = false;
        this.mErrorCode = errorCode;
    }

    /**
     * Create a Response object with a particular ResponseData</p>
     *
     * @param success
     * @param responseData
     */
    public Response(boolean success, Object responseData) {
        // Leaves the error code at 0; a successful response can still be given a code later, as
        // 50023 is.
        this.mSuccess = success;
        this.mResponseData = responseData;
    }


    /**
     * <p>Check if the Response object represents a successful status</p>
     * returns mSuccess The status of the response. returns true if response
     * is successful. returns false if request processing has failed.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

    /**
     * <p>Get the error code from Response object</p>
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public Object getResponseData() {
        return mResponseData;
    }

    public void setResponseData(Object responseData) {
        this.mResponseData = responseData;
    }

    public void setFailureWithMessage(int errorCode, String errorMessage) {
        // Response data is kept; only the status, code and message change.
        mSuccess = false;
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // A success prints without its code, even when one has been set.
        return mSuccess ? "Success" : ("Failure : Err " + mErrorCode + " " + SdkUtils.validateString(mErrorMessage));
    }
}
