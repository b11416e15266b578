// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls. By default it answers as on a device where no agent is
// installed: not connected, not enrolled, no API permission, an empty managed configuration. Java
// system properties make it an enrolled agent: lanrilor.sdk.connected, lanrilor.sdk.enrolled and
// lanrilor.sdk.apiPermission (true), the managed configuration's lanrilor.sdk.DDPServerUrl, and
// the enrolled credentials (SecureAppInfo). lanrilor.sdk.userPassword is the user's password as the
// agent checks it now (changed since enrollment); by default the enrolled one.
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
        return Boolean.getBoolean("lanrilor.sdk.connected");
    }

    public SecureAppInfo getSecureAppInfo() throws LanriLorSDKException {
        return mSecureAppInfo;
    }

    public boolean hasAPIPermission() throws LanriLorSDKException {
        return Boolean.getBoolean("lanrilor.sdk.apiPermission");
    }

    public boolean isEnrolled() throws LanriLorSDKException {
        return Boolean.getBoolean("lanrilor.sdk.enrolled");
    }

    public boolean authenticateUser(String username, String password) throws LanriLorSDKException {
        if (!isServiceConnected()) {
            throw new LanriLorSDKException(LanriLorSDKException.AGENT_NOT_AVAILABLE, "No agent to authenticate with");
        }
        return username != null && username.equals(mSecureAppInfo.getEnrollmentUsername()) && password != null
                && password.equals(System.getProperty("lanrilor.sdk.userPassword", mSecureAppInfo.getEnrollmentPassword()));
    }

    public Bundle getApplicationConfiguration() throws LanriLorSDKException {
        Bundle configuration = new Bundle();
        configuration.putString("DDPServerUrl", System.getProperty("lanrilor.sdk.DDPServerUrl"));
        return configuration;
    }

    public void uploadApplicationLogs() throws LanriLorSDKException {
        throw new LanriLorSDKException(LanriLorSDKException.AGENT_NOT_AVAILABLE, "No agent to upload logs to");
    }
}
