package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;

import java.util.List;

/** Every group, with its permission row on the given keys where it has one. */
@Dao
public interface GroupPermissionDao {
    @Query("SELECT * FROM groups LEFT JOIN permission ON groups.id = permission.gId AND permission.keyId IN (:keys)")
    List<GroupPermissionEntity> loadGroupPermissionForKey(String[] keys);

    @Query("SELECT * FROM groups LEFT JOIN permission ON groups.id = permission.gId AND permission.keyId IN (:keys)")
    LiveData<List<GroupPermissionEntity>> loadLiveGroupPermissionForKey(String[] keys);

    /** Every group, with no permission. */
    @Query("SELECT * FROM groups")
    LiveData<List<GroupPermissionEntity>> loadLiveGroupPermissionForKey();
}
