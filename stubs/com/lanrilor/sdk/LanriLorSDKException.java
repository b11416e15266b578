// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls.
package com.lanrilor.sdk;

/**
 * An agent call failed; the code says why.
 */
public class LanriLorSDKException extends Exception {
    /** No agent on this device to answer the call. */
    public static final int AGENT_NOT_AVAILABLE = 1;

    private final int mErrorCode;

    public LanriLorSDKException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
