/*
 * Declares Room's data access for the users table: a live list of all users and a bulk insert in
 * which an existing userId is overwritten.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

import java.util.List;

@Dao
public interface UserDao {
    @Query("SELECT * FROM users")
    LiveData<List<UserEntity>> loadLiveDataAllUsers();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(UserEntity... users);
}
