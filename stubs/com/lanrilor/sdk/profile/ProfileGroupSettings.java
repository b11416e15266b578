// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code needs.
package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

/**
 * One name/value setting of a profile group.
 */
public class ProfileGroupSettings {
    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
