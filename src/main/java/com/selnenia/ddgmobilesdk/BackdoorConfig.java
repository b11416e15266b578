package com.selnenia.ddgmobilesdk;

/**
 * Test and support switches. All are off unless set as Java system properties, e.g.
 * -Dddg.autoConfigAddress=https://localhost:8443 points the SaaS configuration at this machine.
 */
class BackdoorConfig {
    // Package of the support tool whose presence DdgUtils.isDebuggerAppInstalled reports.
    static final String DEBUGGER_APP_PACKAGE = "com.selnenia.ddgmobilesdk.debugger";

    private BackdoorConfig() {
    }

    static String getAutoConfigAddress() {
        return System.getProperty("ddg.autoConfigAddress", "");
    }

    static String getAuthConfigApiPostfix() {
        return System.getProperty("ddg.authConfigApiPostfix", "");
    }

    static String getRegConfigApiPostFix() {
        return System.getProperty("ddg.regConfigApiPostfix", "");
    }

    static String getDeviceRegisterApiPostFix() {
        return System.getProperty("ddg.deviceRegisterApiPostfix", "");
    }

    static String getActivateUserApiPostFix() {
        return System.getProperty("ddg.activateUserApiPostfix", "");
    }

    static boolean isCertCheckDisabled() {
        return Boolean.getBoolean("ddg.certCheckDisabled");
    }

    static boolean isSelfSignedCertEnabled() {
        return Boolean.getBoolean("ddg.selfSignedCertEnabled");
    }
}
