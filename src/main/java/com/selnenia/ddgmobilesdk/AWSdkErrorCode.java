package com.selnenia.ddgmobilesdk;

/**
 * Why the MDM agent bridge (AWSdkManager) failed.
 */
public enum AWSdkErrorCode {
    INVALID_CREDENTIALS,
    PERMISSION_DENIED,
    INITIALIZATION_ERROR,
    BROKER_APP_CONNECTION_ERROR,
    BROKER_APP_NOT_ENROLLED,
    CONFIGURATION_ERROR,
    /** The agent reported an error of its own; see getAgentErrorCode. */
    AGENT_ERROR
}
