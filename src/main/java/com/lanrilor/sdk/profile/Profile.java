package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * LanriLor profile object.
 */
public class Profile {
	
	/**
	 * Unique identifier of the profile.
	 */
	@SerializedName("uuid")
    private String uniqueIdentifier;
	/**
	 * Name of the profile.
	 */
	@SerializedName("name")
    private String name;
	/**
	 * Groups of settings contained in the profile.
	 */
	@SerializedName("groups")
    private ProfileGroups[] profileGroups;

    /**
     * Returns a list of profile groups
     */
    public List<ProfileGroups> getProfileGroups() {
        // Arrays.asList gives a fixed-size view over the array: add and remove throw, and set
        // writes through. A null array throws NullPointerException.
        return Arrays.asList(profileGroups);
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        return "Profile{" +
                "Name='" + name + '\'' +
                ", Identifier='" + uniqueIdentifier + '\'' +
                ", Groups=" + Arrays.toString(profileGroups) +
                '}';
    }
}
