/*
 * Holds one access grant: a numeric id, key, user and group identifiers, an access-level string
 * and an owner flag. It moves between components as a Parcelable, and its parceling constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PermissionEntity implements Parcelable, Cloneable {

    private int permissionId;
    private String keyId;
    private String uId;
    private String gId;
    private String accessLevel;
    private boolean isOwner;

    public PermissionEntity() {
    }

    /**
     * Leaves permissionId at its default of 0; it is set only through setPermissionId or
     * parceling.
     */
    public PermissionEntity(String keyId, String uId, String gId, String accessLevel, boolean isOwner) {
        this.keyId = keyId;
        this.uId = uId;
        this.gId = gId;
        this.accessLevel = accessLevel;
        this.isOwner = isOwner;
    }

    public void setPermissionId(int permissionId) {
        this.permissionId = permissionId;
    }

    public int getPermissionId() {
        return permissionId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public String getUId() {
        return uId;
    }

    public void setGId(String gId) {
        this.gId = gId;
    }

    public String getGId() {
        return gId;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public static final Creator<PermissionEntity> CREATOR = new Creator<PermissionEntity>() {
        @Override
        public PermissionEntity createFromParcel(Parcel in) {
            return new PermissionEntity(in);
        }

        @Override
        public PermissionEntity[] newArray(int size) {
            return new PermissionEntity[size];
        }
    };

    /**
     * Order must match writeToParcel: the int id, then keyId, uId, gId and accessLevel as strings,
     * then the owner flag as a byte where any nonzero value means true.
     */
    protected PermissionEntity(Parcel in) {
        permissionId = in.readInt();
        keyId = in.readString();
        uId = in.readString();
        gId = in.readString();
        accessLevel = in.readString();
        isOwner = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permissionId);
        dest.writeString(keyId);
        dest.writeString(uId);
        dest.writeString(gId);
        dest.writeString(accessLevel);
        // Stores the flag as byte 1 or 0, matching the != 0 test when it is read back.
        dest.writeByte((byte) (isOwner ? 1 : 0));
    }

    /**
     * A field-by-field copy is enough because every field is a primitive or an immutable String;
     * since the class implements Cloneable, super.clone() is not expected to throw the wrapped
     * exception.
     */
    @Override
    public PermissionEntity clone() throws CloneNotSupportedException {
        try {
            return (PermissionEntity) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
