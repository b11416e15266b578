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
     * Returns false for arguments that are not ProfileGroups. It compares settings element by
     * element and type, and ignores uniqueIdentifier, so groups that differ only in uuid are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProfileGroups)) {
            return false;
        }
        if (!(Arrays.equals(this.settingsArr,
                ((ProfileGroups) o).settingsArr))) {
            return false;
        }
        // type may be null on either side.
        String otherType = ((ProfileGroups) o).getType();
        if (type == null ? otherType != null : !type.equals(otherType)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(settingsArr) + (type == null ? 0 : type.hashCode());
    }
}
