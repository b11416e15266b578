/*
 * Implements UserDao. Inserts bind each user through a prepared adapter inside one transaction.
 * The live query maps rows with readUser and hands its statement to DaoUtil.live, which releases
 * it.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

import java.util.List;

/**
 * Room's implementation of UserDao, written in the shape its compiler gives.
 */
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserEntity> __insertionAdapterOfUserEntity;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds userId and then name in the column order of the INSERT; a null name becomes SQL NULL.
    this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `users`(`userId`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserEntity value) {
        DaoUtil.bind(stmt, 1, value.getUserId());
        DaoUtil.bind(stmt, 2, value.getName());
      }
    };
  }

  @Override
  public void insertAll(final UserEntity... users) {
    // One transaction covers the whole array, so if any row fails, none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserEntity.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<UserEntity>> loadLiveDataAllUsers() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users", 0);
    // Only the users table is observed, so the list reloads after each change to it.
    return DaoUtil.live(__db, new String[]{"users"}, _statement, UserDao_Impl::readUser);
  }

  /**
   * Reads by column name, so it also works on the joined rows of UserPermissionDao_Impl, where the
   * permission columns share the row.
   */
  static UserEntity readUser(Cursor _cursor) {
    return new UserEntity(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "userId")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
  }
}
