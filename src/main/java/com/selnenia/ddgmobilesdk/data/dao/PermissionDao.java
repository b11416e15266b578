/*
 * Declares Room's data access for the permission table: a live list of all rows, an insert that
 * replaces rows, and reads and deletes filtered by key ids, where rows with gId set are group
 * rows.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;

import java.util.List;

@Dao
public interface PermissionDao {
    @Query("SELECT * FROM permission")
    LiveData<List<PermissionEntity>> loadAllPermission();

    /**
     * With REPLACE, an inserted row whose permissionId already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(PermissionEntity... permissions);

    @Query("DELETE FROM permission WHERE keyId IN (:keys)")
    void deleteAllPermissionForKeys(String[] keys);

    /** The group rows (gId set) of the given keys. */
    @Query("SELECT * FROM permission WHERE keyId IN (:keys) AND gId IS NOT NULL")
    List<PermissionEntity> groupsForKeys(String[] keys);

    /**
     * A row is deleted only when its key is in keys and its uId is in userIds.
     */
    @Query("DELETE FROM permission WHERE keyId IN (:keys) AND uId IN (:userIds)")
    void deletePermissionForUsersAndKey(String[] keys, String[] userIds);

    @Query("DELETE FROM permission WHERE keyId IN (:keys) AND gId IS NOT NULL")
    void deleteAllGroupPermissionForKey(String[] keys);
}
