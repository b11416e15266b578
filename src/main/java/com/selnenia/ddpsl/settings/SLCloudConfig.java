/*
 * Turns a cloud storage protection policy value into two flags: enabled unless the policy is
 * DISALLOW, and protected only for ALLOW_AND_PROTECT.
 */
package com.selnenia.ddpsl.settings;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;

public class SLCloudConfig {
    private boolean mIsEnabled;
    private boolean mIsProtected;

    public SLCloudConfig(DdgMobilePolicy.CspProtectionSettings protectionSettings) {
        mIsEnabled = true;
        mIsProtected = false;

        // Any other policy value keeps the defaults of enabled and unprotected, and a null
        // argument throws when it is switched on.
        switch (protectionSettings) {
            case ALLOW_AND_PROTECT:
                mIsProtected = true;
                break;
            case DISALLOW:
                mIsEnabled = false;
                break;
            default:
                break;
        }
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean isProtected() {
        return mIsProtected;
    }

    public String toString() {
        return "CSP Allowed: " + mIsEnabled + "  , Protection: " + mIsProtected;
    }
}
