/*
 * Declares Room's data access for the groups table: a live list of all groups, a bulk insert that
 * replaces rows, a delete of every row and a lookup by id.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;

import java.util.List;

@Dao
public interface GroupDao {
    @Query("SELECT * FROM groups")
    LiveData<List<GroupEntity>> loadLiveAllGroups();

    /**
     * REPLACE means a group whose id is already stored overwrites that row instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(GroupEntity... groups);

    @Query("DELETE FROM groups")
    void deleteAll();

    @Query("SELECT * FROM groups WHERE id = :groupId")
    GroupEntity loadGroup(String groupId);
}
