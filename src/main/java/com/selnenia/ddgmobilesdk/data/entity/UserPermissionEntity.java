/*
 * Pairs a user with an optional permission record for Parcelable transport and deep copying. User
 * accessors assume userEntity is set, while permission accessors fall back to false or null when
 * there is no permission. Parceling writes and reads the user before the permission, and both
 * sides must keep that order.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPermissionEntity implements Parcelable, Cloneable {
    public UserEntity userEntity;
    public PermissionEntity permissionEntity;

    public UserPermissionEntity() {
    }

    /**
     * readParcelable yields null for a field that was written as null, which the permission
     * accessors allow for.
     */
    protected UserPermissionEntity(Parcel in) {
        userEntity = in.readParcelable(UserEntity.class.getClassLoader());
        permissionEntity = in.readParcelable(PermissionEntity.class.getClassLoader());
    }

    public String getUserName() {
        return userEntity.getName();
    }

    /**
     * A user with no permission record is reported as not being an owner.
     */
    public boolean isOwner() {
        if (permissionEntity != null) {
            return permissionEntity.isOwner();
        } else {
            return false;
        }
    }

    public String getUserId() {
        return userEntity.getUserId();
    }

    public String getKeyId() {
        if (permissionEntity != null) {
            return permissionEntity.getKeyId();
        } else {
            return null;
        }
    }

    public static final Creator<UserPermissionEntity> CREATOR = new Creator<UserPermissionEntity>() {
        @Override
        public UserPermissionEntity createFromParcel(Parcel in) {
            return new UserPermissionEntity(in);
        }

        @Override
        public UserPermissionEntity[] newArray(int size) {
            return new UserPermissionEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userEntity, flags);
        dest.writeParcelable(permissionEntity, flags);
    }

    /**
     * Shallow-copies, then swaps in clone() results for non-null nested entities so the copy does
     * not share them with this instance.
     */
    @Override
    public UserPermissionEntity clone() throws CloneNotSupportedException {
        try {
            UserPermissionEntity clone = (UserPermissionEntity) super.clone();
            if (permissionEntity != null) {
                clone.permissionEntity = permissionEntity.clone();
            } else {
                clone.permissionEntity = null;
            }

            if (userEntity != null) {
                clone.userEntity = userEntity.clone();
            } else {
                clone.userEntity = null;
            }

            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
