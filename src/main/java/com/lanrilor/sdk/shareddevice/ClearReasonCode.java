package com.lanrilor.sdk.shareddevice;

/**
 * This enum identifies the reason the device is getting cleared
 * from the application.
 */

public enum ClearReasonCode
{
    /**
     * The numeric codes skip 7, so ordinal() never equals reasonCode. For example, ANCHOR_APP has
     * ordinal 0 but code 1.
     */
    ANCHOR_APP(1),
    ANCHOR_APP_UN_INSTALLED(2),
    MAX_ATTEMPT_VIOLATION(3),
    USER_DELETE_ACCOUNT_AND_SERVICE(4),
    APP_STATUS_ENDPOINT(5),
    BREAK_MDM_COMMAND(6),
    COMPROMISE_DETECTED_AW(8),
    COMPROMISE_DETECTED_ENSURE_IT(9),
    COMPROMISE_DETECTED_GUARD_IT(10),
    REQUESTED_BY_APP(11),
    CTS_INCOMPATIBLE(12),
    UNKNOWN(13);

    private int reasonCode ;

    private ClearReasonCode(int reasonCode){
        this.reasonCode = reasonCode;
    }

}
