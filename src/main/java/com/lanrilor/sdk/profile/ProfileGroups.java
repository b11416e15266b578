package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * Collection of name value pairs that make up a profile.
 */
public class ProfileGroups {

    /**
     * Identifier for the profile.
     */
    @SerializedName("uuid")
    private String uniqueIdentifier;

    /**
     * Group type identifying the type of the profile groups so that managed
     * components can determine how to interact with profile groups.
     */
    @SerializedName("type")
    private String type;

    /**
     * Array of key value pairs containing the profile settings.
     */
    @SerializedName("settings")
    private ProfileGroupSettings[] settingsArr;

    /**
     * Returns the settings of a ProfileGroup
     *
     * @return the list of settings
     */
    public List<ProfileGroupSettings> getSettings() {
        // This is a fixed-size view backed by settingsArr. It throws NullPointerException when no
        // settings were set.
        return Arrays.asList(settingsArr);
    }

    /**
     * @return Profile group type.
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ProfileGroup{" +
                "Id=" + uniqueIdentifier +
                ", Type='" + type + '\'' +
                ", Settings={" + Arrays.toString(settingsArr) +
                "}}";
    }

    /**
     * Expects a ProfileGroups argument. It compares settings element by element and type, and
     * ignores uniqueIdentifier, so groups that differ only in uuid are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(Arrays.equals(this.settingsArr,
                ((ProfileGroups) o).getSettings().toArray()))) {
            return false;
        }
        // type must be non-null on this side.
        if (!type.equals(((ProfileGroups) o).getType())) {
            return false;
        }
        return true;
    }
}
