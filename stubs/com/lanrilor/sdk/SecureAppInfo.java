// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls. Without an agent no enrollment credentials exist.
package com.lanrilor.sdk;

/**
 * The enrollment credentials that the agent keeps for this app.
 */
public class SecureAppInfo {

    public String getEnrollmentUsername() throws LanriLorSDKException {
        return null;
    }

    public String getEnrollmentPassword() throws LanriLorSDKException {
        return null;
    }

    /**
     * Only an enrolled device's agent accepts credentials; this stand-in has no enrollment.
     */
    public boolean updateEnrollmentCredentials(String username, String password) throws LanriLorSDKException {
        return false;
    }
}
