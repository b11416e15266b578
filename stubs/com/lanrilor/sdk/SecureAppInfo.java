// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls. The enrolled credentials are the system properties
// lanrilor.sdk.enrollmentUser and lanrilor.sdk.enrollmentPassword; without them none exist.
package com.lanrilor.sdk;

/**
 * The enrollment credentials that the agent keeps for this app.
 */
public class SecureAppInfo {

    public String getEnrollmentUsername() throws LanriLorSDKException {
        return System.getProperty("lanrilor.sdk.enrollmentUser");
    }

    public String getEnrollmentPassword() throws LanriLorSDKException {
        return System.getProperty("lanrilor.sdk.enrollmentPassword");
    }

    /**
     * Only an enrolled device's agent accepts credentials; it keeps them in place of the old ones.
     */
    public boolean updateEnrollmentCredentials(String username, String password) throws LanriLorSDKException {
        if (!Boolean.getBoolean("lanrilor.sdk.enrolled")) {
            return false;
        }
        System.setProperty("lanrilor.sdk.enrollmentUser", username);
        System.setProperty("lanrilor.sdk.enrollmentPassword", password);
        return true;
    }
}
