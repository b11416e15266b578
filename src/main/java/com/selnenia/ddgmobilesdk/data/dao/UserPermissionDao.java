/*
 * Declares two reads of users joined with their permission rows: one for any of several keys,
 * returned once, and one for a single key, observed as LiveData.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.util.List;

/** Users joined with their permission rows on the given keys. */
@Dao
public interface UserPermissionDao {
    /**
     * The inner join leaves out users that have no matching permission row.
     */
    @Query("SELECT * FROM users INNER JOIN permission ON users.userId = permission.uId WHERE permission.keyId IN (:keys)")
    List<UserPermissionEntity> loadUserPermissionForKey(String[] keys);

    @Query("SELECT * FROM users INNER JOIN permission ON users.userId = permission.uId WHERE permission.keyId = :key")
    LiveData<List<UserPermissionEntity>> loadLiveUserPermissionForKey(String key);
}
