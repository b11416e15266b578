package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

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

    /** The policy document as the key server sends it: each key a DdgMobilePolicy or a guid, and its value. */
    public static String policyXml(Object... keysAndValues) {
        StringBuilder json = new StringBuilder("{\"policies\":[");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object key = keysAndValues[i];
            json.append(i == 0 ? "" : ",").append("{\"guid\":\"")
                    .append(key instanceof DdgMobilePolicy ? ((DdgMobilePolicy) key).getKey() : key)
                    .append("\",\"value\":").append(JSONObject.quote(String.valueOf(keysAndValues[i + 1]))).append("}");
        }
        return "<AgentPoliciesV2><Sequence>3</Sequence><UserSequence>2</UserSequence><Plugins><Plugin><User><Data>"
                + json.append("]}").toString().replace("&", "&amp;").replace("<", "&lt;")
                + "</Data></User></Plugin></Plugins></AgentPoliciesV2>";
    }

    /** Stores that document as the SDK stores the policy that its server sends. */
    public static void storePolicy(Object... keysAndValues) {
        assertTrue(SdkSession.getSdkSession().getPolicyProvider().storePolicy(policyXml(keysAndValues)));
    }
}
