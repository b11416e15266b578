/*
 * Maps each policy constant to a GUID key and a string default, and turns the stored text into
 * typed values. Each static getter reads through getValue, which asks a new DdgPolicyProvider for
 * the string under the upper-cased key. When that yields null or throws, getValue falls back to
 * the constant's default. getIntValue, the nested enums' getByValue methods and
 * Boolean.parseBoolean then convert the string, each with its own fallback. Nothing is cached
 * here, so every getter call reads the provider again.
 */
package com.selnenia.ddgmobilesdk;

/**
 * The app's policies: the server sends each under its GUID, DdgPolicyProvider.storePolicy keeps
 * the value under the upper-cased GUID, and the getters here read it back (or the default when
 * the server sent none).
 */
public enum DdgMobilePolicy {
    /**
     * Defaults are strings because they take the same path as stored values, and the default of an
     * int policy must itself parse as an int, since getIntValue parses it again when the stored
     * text fails.
     */
    PIN_LENGTH("42E1120E-0006-4C69-BF5D-C2D43458480A", "4"),
    LOGIN_FAILURE("4CDB5A1B-6270-4BD7-8E82-D9F04A18C304", "10"),
    /**
     * The default here is "-2", so this policy reads as WIPE until the server sends a value.
     */
    LOGIN_FAILURE_ACTION("8970A700-B62F-456C-83DE-244B2651039B", LoginFailureAction.WIPE.getValue()),
    CHECKIN_EXPIRATION("9114BAC9-D8AB-4DB2-AC5F-F60084F2006F", "0"),
    CHECKIN_EXPIRATION_ACTION("D394877A-39FA-44CF-86FF-227B7A215570", ""),
    INACTIVITY_TIMEOUT("6E6261C5-A6F6-4119-B4C1-A93ED96779AA", "15"),
    ALLOW_JAILBREAK("8144213C-06BF-4940-8A07-943FA2B26D9E", "false"),
    ENABLE_COPY_PASTE("D06A2763-5B31-409B-BFA2-0410923EE9E7", "true"),
    PRE_CONFIGURED_BOOKMARKS("68FA90FB-05DC-4455-A011-4B2844D6FA7D", ""),
    HOME_PAGE("E614F6A7-5D3F-4ECA-9E87-AE289CA167F6", ""),
    CSP_BOX("48902CBD-C952-466D-B998-609AEE3D0722", CspProtectionSettings.ALLOW_AND_PROTECT.getValue()),
    CSP_DROPBOX("DF2613EA-3AF9-42FC-BDBD-D0367CA53354", CspProtectionSettings.ALLOW_AND_PROTECT.getValue()),
    CSP_GOOGLE_DRIVE("15AA8E2F-C756-4A52-ACB0-7476C333ED3B", CspProtectionSettings.ALLOW_AND_PROTECT.getValue()),
    CSP_ONEDRIVE("E5F0D867-648C-46DB-B505-388DF736B593", CspProtectionSettings.ALLOW_AND_PROTECT.getValue()),
    CSP_ONEDRIVE_BUSINESS("6DF6F482-3650-4414-9043-366797DABBA5", CspProtectionSettings.ALLOW_AND_PROTECT.getValue()),
    NGDS_MASTER_SWITCH("D241EBDF-0607-46F3-8B8D-F76A2D14EF3A", NgdsMasterSwitch.BOTH.getValue()),
    ROOT_ENCRYPTION("A5F3C40A-1116-448A-BE4C-35B3FE0357EE", "true"),
    WEB_PORTAL_URL_ON_PREM("B08111BA-5BC7-4682-9D8B-EDA3361810AC", "");

    /**
     * The upper-cased GUID, used both as the preference key and for the getByKey match.
     */
    private final String mKey;
    private final String mDefaultValue;

    DdgMobilePolicy(String key, String defaultValue) {
        // Upper-casing gives the form that storePolicy stores under, so getValue reads the same
        // key the server's value was written to.
        mKey = key.toUpperCase();
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Case-insensitive GUID lookup; null for an unknown key.
     */
    public static DdgMobilePolicy getByKey(String key) {
        // A linear scan over the constants. A null key matches nothing, because
        // equalsIgnoreCase(null) is false, so it returns null.
        for (DdgMobilePolicy policy : values()) {
            if (policy.mKey.equalsIgnoreCase(key)) {
                return policy;
            }
        }
        return null;
    }

    /**
     * What a file written to a cloud drive gets: protected, audited only, or no drive at all.
     */
    public enum CspProtectionSettings {
        ALLOW_AND_PROTECT("AllowAndProtect"),
        ALLOW_AND_AUDIT("AllowAndAudit"),
        DISALLOW("Disallow");

        private final String mValue;

        CspProtectionSettings(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Unknown values count as ALLOW_AND_PROTECT.
         */
        public static CspProtectionSettings getByValue(String value) {
            // The match ignores case but not spaces: "disallow" gives DISALLOW, while " Disallow"
            // and null both fall through to ALLOW_AND_PROTECT.
            for (CspProtectionSettings setting : values()) {
                if (setting.mValue.equalsIgnoreCase(value)) {
                    return setting;
                }
            }
            return ALLOW_AND_PROTECT;
        }
    }

    /**
     * Which protection new files get: NGDS wrappers (Office, PDF), XEN files (cloud edition),
     * both, or none.
     */
    public enum NgdsMasterSwitch {
        NGDS("NGDS"),
        CLOUD_EDITION("CloudEdition"),
        BOTH("Both"),
        OFF("Off");

        private final String mValue;

        NgdsMasterSwitch(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Unknown or missing values count as the policy default, BOTH.
         */
        public static NgdsMasterSwitch getByValue(String value) {
            // As with the drive settings, "off" gives OFF, and a padded value or null gives BOTH.
            for (NgdsMasterSwitch state : values()) {
                if (state.mValue.equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return BOTH;
        }
    }

    /**
     * What follows too many wrong PINs: the policy value is -2 (wipe), -1 (lock) or the minutes
     * of the time-out.
     */
    public enum LoginFailureAction {
        WIPE("-2"),
        LOCK("-1"),
        TIME_OUT_FOR_1_MIN("1"),
        TIME_OUT_FOR_5_MIN("5");

        private final String mValue;

        LoginFailureAction(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Unknown values count as WIPE.
         */
        public static LoginFailureAction getByValue(String value) {
            for (LoginFailureAction action : values()) {
                // The value is trimmed and then compared exactly: " -1 " gives LOCK. A null value,
                // or any value outside -2, -1, 1 and 5 such as "10", gives WIPE.
                if (action.mValue.equals(value == null ? null : value.trim())) {
                    return action;
                }
            }
            return WIPE;
        }
    }

    /**
     * The stored value, or the default while none is stored (or the SDK isn't initialized).
     */
    String getValue() {
        try {
            // A fresh provider is built on each read, so a policy stored a moment ago shows up on
            // the next call.
            String value = new DdgPolicyProvider().getPrefString(mKey, mDefaultValue);
            return value == null ? mDefaultValue : value;
        } catch (Throwable t) {
            return mDefaultValue;
        }
    }

    private int getIntValue() {
        try {
            // For example, a stored " 6 " gives 6. A stored "six" throws NumberFormatException, so
            // the default "4" is parsed instead and the result is 4.
            return Integer.parseInt(getValue().trim());
        } catch (NumberFormatException e) {
            return Integer.parseInt(mDefaultValue);
        }
    }

    /** Days allowed without a check-in; 0 for no limit. */
    public static int getCheckinExpiration() {
        return CHECKIN_EXPIRATION.getIntValue();
    }

    public static LoginFailureAction getCheckinExpirationAction() {
        // CHECKIN_EXPIRATION_ACTION defaults to "", which matches no LoginFailureAction value, so
        // with nothing stored this returns WIPE.
        return LoginFailureAction.getByValue(CHECKIN_EXPIRATION_ACTION.getValue());
    }

    public static int getPinLength() {
        return PIN_LENGTH.getIntValue();
    }

    public static int getInactivityTimeout() {
        return INACTIVITY_TIMEOUT.getIntValue();
    }

    public static int getLoginFailure() {
        return LOGIN_FAILURE.getIntValue();
    }

    public static LoginFailureAction getFailedLoginAction() {
        return LoginFailureAction.getByValue(LOGIN_FAILURE_ACTION.getValue());
    }

    public static boolean getNonGenuineOsAllowed() {
        // parseBoolean is true only for "true" in any case. Stored text such as "1" or "yes" reads
        // as false here and in the other boolean getters.
        return Boolean.parseBoolean(ALLOW_JAILBREAK.getValue());
    }

    public static boolean getCopyPasteEnabled() {
        return Boolean.parseBoolean(ENABLE_COPY_PASTE.getValue());
    }

    public static String getBookmark() {
        return PRE_CONFIGURED_BOOKMARKS.getValue();
    }

    public static String getHomePage() {
        return HOME_PAGE.getValue();
    }

    public static CspProtectionSettings getBoxPolicy() {
        return CspProtectionSettings.getByValue(CSP_BOX.getValue());
    }

    public static CspProtectionSettings getDropboxPolicy() {
        return CspProtectionSettings.getByValue(CSP_DROPBOX.getValue());
    }

    public static CspProtectionSettings getGoogleDrivePolicy() {
        return CspProtectionSettings.getByValue(CSP_GOOGLE_DRIVE.getValue());
    }

    public static CspProtectionSettings getOneDrivePolicy() {
        return CspProtectionSettings.getByValue(CSP_ONEDRIVE.getValue());
    }

    public static CspProtectionSettings getOneDriveBusinessPolicy() {
        return CspProtectionSettings.getByValue(CSP_ONEDRIVE_BUSINESS.getValue());
    }

    public static NgdsMasterSwitch getNgdsMasterSwitch() {
        // With nothing stored, the default "Both" gives BOTH.
        return NgdsMasterSwitch.getByValue(NGDS_MASTER_SWITCH.getValue());
    }

    public static boolean getRootEncryption() {
        return Boolean.parseBoolean(ROOT_ENCRYPTION.getValue());
    }

    /**
     * Never null.
     */
    public static String getWebPortalURLOnPrem() {
        return WEB_PORTAL_URL_ON_PREM.getValue();
    }
}
