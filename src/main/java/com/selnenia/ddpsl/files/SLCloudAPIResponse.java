package com.selnenia.ddpsl.files;

import java.util.HashSet;
import java.util.Set;

/**
 * The SLCloudAPIResponse consists of status code of the request,
 * along with the response body.
 *
 */
public class SLCloudAPIResponse {

    /**
     * Generic error
     */
    public static final int ERR_GENERIC = 5000;

    /**
     * Quota limit crossed
     */
    public static final int ERR_QUOTA_EXCEEDED = 5001;

    /**
     * DIGEST validation failures
     */
    public static final int ERR_HMAC_VALIDATION_FAILED = 5002;

    /**
     * No Internet Available
     */
    public static final int ERR_INTERNET_NOT_AVAILABLE = 5003;

    /**
     * Invalid File Name
     */
    public static final int ERR_INVALID_FILENAME = 5004;

    /**
     * Operation result
     */
    private boolean mSuccess;

    /**
     * Error code of failures, if any.
     */
    private int mErrorCode;

    /**
     * Error message as returned by cloud
     */
    private String mErrorMessage;

    /**
     * Data received in response
     */
    private Object mResponseData;

    /**
     * Counts failed entities, not distinct codes: two failures with code 5001 give a count of 2
     * but one stored code.
     */
    private int mFailureCount = 0;

    /**
     * Error codes in case of multiple failures.
     */
    private Set<Integer> mFailureErrorCode;

    /**
     * Used to initialize the status code and result of the request.
     *
     * @param success       Success/failure of the operation.
     * @param responseData  Response data for the request.
     */
    public SLCloudAPIResponse(boolean success, Object responseData) {
        mSuccess = success;
        mResponseData = responseData;
    }

    /**
     * Used to initialize the status code of the request.
     *
     * @param errorCode     Failure code reported by the server.
     */
    public SLCloudAPIResponse(int errorCode) {
        // Response data stays null here.
        mSuccess = false;
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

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

    public Set<Integer> getFailureErrorCode() {
        // Created on first access so callers never get null; the set returned is the live one.
        if (mFailureErrorCode == null) {
            mFailureErrorCode = new HashSet<Integer>();
        }
        return mFailureErrorCode;
    }

    private void addFailureErrorCode(Set<Integer> failureErrorCode) {
        if (mFailureErrorCode == null) {
            mFailureErrorCode = new HashSet<Integer>();
        }
        mFailureErrorCode.addAll(failureErrorCode);
    }

    private void addFailureErrorCode(Integer failureErrorCode) {
        if (mFailureErrorCode == null) {
            mFailureErrorCode = new HashSet<Integer>();
        }
        mFailureErrorCode.add(failureErrorCode);
    }

    public int getFailureCount() {
        return mFailureCount;
    }

    /**
     * To be called to increase the failure count if any entity e.g. file, directory etc.
     * or a set of entity has failed.
     */
    public void updateFailureCount(SLCloudAPIResponse slCloudAPIResponse) {
        // Successful children change nothing, and one failed child marks this response failed for
        // good.
        if (!slCloudAPIResponse.isSuccess()) {
            mSuccess = false;
            // A child that already aggregates failures adds its whole count, so nested aggregates
            // sum up; a child holding 3 failures raises a count of 2 to 5.
            if (slCloudAPIResponse.getFailureCount() > 0) {
                //Case of Multiple entity failures
                this.mFailureCount += slCloudAPIResponse.getFailureCount();
                addFailureErrorCode(slCloudAPIResponse.getFailureErrorCode());
            } else {
                //Single entity failure case.
                this.mFailureCount += 1;
                // A plain failed response counts as one; if built with the boolean constructor its
                // error code is still 0, and 0 is recorded.
                addFailureErrorCode(slCloudAPIResponse.getErrorCode());
            }
        }
    }
}
