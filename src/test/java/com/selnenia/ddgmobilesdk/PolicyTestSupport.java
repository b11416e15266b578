package com.selnenia.ddgmobilesdk;

/**
 * Test helper for the app core: sets policy values in the SDK's policy store, as a policy from
 * the key server leaves them. Tests only.
 */
public final class PolicyTestSupport {

    private PolicyTestSupport() {
    }

    public static void setPolicy(DdgMobilePolicy policy, String value) {
        new SdkSharedPreferences("sdkpref_policy_session").edit().putString(policy.getKey(), value).commit();
    }
}
