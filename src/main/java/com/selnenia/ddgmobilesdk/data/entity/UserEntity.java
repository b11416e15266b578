/*
 * Maps a row of the users table to an object that can be passed in a Parcel and copied with clone.
 * writeToParcel writes userId and then name, and CREATOR rebuilds the entity through the Parcel
 * constructor, which reads them back in that order.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A user known to the key server (table users); name is the user's e-mail address.
 */
@Entity(tableName = "users")
public class UserEntity implements Parcelable, Cloneable {
    @PrimaryKey
    @NonNull
    private String userId;
    private String name;

    public UserEntity(@NonNull String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    /**
     * Must read in the order writeToParcel writes; swapping the two reads would put the name into
     * userId.
     */
    protected UserEntity(Parcel in) {
        userId = in.readString();
        name = in.readString();
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel in) {
            return new UserEntity(in);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
    }

    @Override
    public UserEntity clone() throws CloneNotSupportedException {
        // A shallow copy: both fields refer to the same String objects as the original.
        return (UserEntity) super.clone();
    }
}
