/*
 * Pairs a group with an optional permission record so the pair can move between Android components
 * as a Parcelable and be deep-copied. The group is always dereferenced directly, while every
 * permission accessor tolerates a null permission, and setAccessLevel creates one on demand.
 * Parcel reading and writing must keep the same group-then-permission order.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupPermissionEntity implements Parcelable, Cloneable {
    public GroupEntity groupEntity;
    public PermissionEntity permissionEntity;

    public GroupPermissionEntity() {
    }

    protected GroupPermissionEntity(Parcel in) {
        groupEntity = in.readParcelable(GroupEntity.class.getClassLoader());
        permissionEntity = in.readParcelable(PermissionEntity.class.getClassLoader());
    }

    /**
     * Unlike the access-level accessors, this reads groupEntity without a null check, so a group
     * must be set first.
     */
    public String getGroupName() {
        return groupEntity.getName();
    }

    public String getAccessLevel() {
        if (permissionEntity != null) {
            return permissionEntity.getAccessLevel();
        } else {
            return null;
        }
    }

    /**
     * With no permission yet, builds one with null key and user ids, the group's id, the given
     * level and isOwner false; e.g. a bare group given level L gets a PermissionEntity whose
     * getGId() equals getGroupId().
     */
    public void setAccessLevel(String accessLevel) {
        if (permissionEntity != null) {
            permissionEntity.setAccessLevel(accessLevel);
        } else {
            permissionEntity = new PermissionEntity(null, null, groupEntity.getId(), accessLevel, false);
        }
    }

    public String getGroupId() {
        return groupEntity.getId();
    }

    public static final Creator<GroupPermissionEntity> CREATOR = new Creator<GroupPermissionEntity>() {
        @Override
        public GroupPermissionEntity createFromParcel(Parcel in) {
            return new GroupPermissionEntity(in);
        }

        @Override
        public GroupPermissionEntity[] newArray(int size) {
            return new GroupPermissionEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(groupEntity, flags);
        dest.writeParcelable(permissionEntity, flags);
    }

    /**
     * Copies shallowly, then replaces each non-null nested entity with its own clone() result so
     * that the copy holds different references to its parts than this instance.
     */
    @Override
    public GroupPermissionEntity clone() throws CloneNotSupportedException {
        try {
            GroupPermissionEntity clone = (GroupPermissionEntity) super.clone();
            if (permissionEntity != null) {
                clone.permissionEntity = permissionEntity.clone();
            } else {
                clone.permissionEntity = null;
            }

            if (groupEntity != null) {
                clone.groupEntity = groupEntity.clone();
            } else {
                clone.groupEntity = null;
            }
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
