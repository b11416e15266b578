/*
 * Maps a row of the groups table to an object that can also travel in a Parcel and be copied with
 * clone. writeToParcel writes id and then name, and the Parcel constructor, used by CREATOR, reads
 * them back in that same order.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.selnenia.ddgmobilesdk.data.model.Group;

/**
 * A group known to the key server (table groups). Permission rows point at it by id.
 */
@Entity(tableName = "groups")
public class GroupEntity implements Group, Cloneable {
    @PrimaryKey
    @NonNull
    private String id;
    private String name;

    public GroupEntity(@NonNull String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Must read in the order writeToParcel writes; changing one side and not the other would swap
     * id and name.
     */
    protected GroupEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final Creator<GroupEntity> CREATOR = new Creator<GroupEntity>() {
        @Override
        public GroupEntity createFromParcel(Parcel in) {
            return new GroupEntity(in);
        }

        @Override
        public GroupEntity[] newArray(int size) {
            return new GroupEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public GroupEntity clone() throws CloneNotSupportedException {
        // A shallow copy: the clone refers to the same String objects as the original.
        return (GroupEntity) super.clone();
    }
}
