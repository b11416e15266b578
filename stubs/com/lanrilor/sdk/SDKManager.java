// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls. It answers as on a device where no agent is installed:
// not connected, not enrolled, no API permission, an empty managed configuration.
package com.lanrilor.sdk;

import android.content.Context;
import android.os.Bundle;

public class SDKManager {
    private static SDKManager sInstance;

    private final SecureAppInfo mSecureAppInfo = new SecureAppInfo();

    private SDKManager() {
    }

    public static synchronized SDKManager init(Context context) throws LanriLorSDKException {
        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sInstance;
    }

    public static boolean isServiceConnected() {
        return false;
    }

    public SecureAppInfo getSecureAppInfo() throws LanriLorSDKException {
        return mSecureAppInfo;
    }

    public boolean hasAPIPermission() throws LanriLorSDKException {
        return false;
    }

    public boolean isEnrolled() throws LanriLorSDKException {
        return false;
    }

    public boolean authenticateUser(String username, String password) throws LanriLorSDKException {
        throw new LanriLorSDKException(LanriLorSDKException.AGENT_NOT_AVAILABLE, "No agent to authenticate with");
    }

    public Bundle getApplicationConfiguration() throws LanriLorSDKException {
        return new Bundle();
    }

    public void uploadApplicationLogs() throws LanriLorSDKException {
        throw new LanriLorSDKException(LanriLorSDKException.AGENT_NOT_AVAILABLE, "No agent to upload logs to");
    }
}
