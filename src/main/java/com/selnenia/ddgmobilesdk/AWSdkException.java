package com.selnenia.ddgmobilesdk;

/**
 * Failure of the MDM agent bridge, with its reason.
 */
public class AWSdkException extends Exception {
    private final AWSdkErrorCode mErrorCode;
    private final int mAgentErrorCode;

    public AWSdkException(AWSdkErrorCode errorCode) {
        this(errorCode, null);
    }

    public AWSdkException(AWSdkErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        mErrorCode = errorCode;
        mAgentErrorCode = 0;
    }

    /**
     * An error that the agent reported, by its own code.
     */
    public AWSdkException(int agentErrorCode) {
        super(AWSdkErrorCode.AGENT_ERROR.name() + " " + agentErrorCode);
        mErrorCode = AWSdkErrorCode.AGENT_ERROR;
        mAgentErrorCode = agentErrorCode;
    }

    public AWSdkErrorCode getErrorCode() {
        return mErrorCode;
    }

    public int getAgentErrorCode() {
        return mAgentErrorCode;
    }
}
