package com.selnenia.ddpsl.settings;

/**
 * One changed policy of the pending work list: the policy key and its new value. Gson reads it
 * from the JSON array stored under policy_changed_work_list.
 */
public class SLPolicyInfo {

    private String key;
    private String value;

    public SLPolicyInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
