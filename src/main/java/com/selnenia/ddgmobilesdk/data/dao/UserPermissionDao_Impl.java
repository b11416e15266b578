/*
 * Implements UserPermissionDao. Both methods share one SELECT prefix and finish it with either an
 * IN list of placeholders or a single "= ?". read then maps each joined row into a user and its
 * permission.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.util.List;

/**
 * Room's implementation of UserPermissionDao, written in the shape its compiler gives.
 */
public final class UserPermissionDao_Impl implements UserPermissionDao {
  /**
   * Ends at keyId so each method can append its own comparison; three keys make the SQL end in
   * "keyId IN (?,?,?)".
   */
  private static final String SELECT = "SELECT * FROM users INNER JOIN permission ON users.userId = permission.uId WHERE permission.keyId";

  private final RoomDatabase __db;

  public UserPermissionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<UserPermissionEntity> loadUserPermissionForKey(final String[] keys) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(DaoUtil.in(SELECT + " IN (", keys.length, ")"), keys.length);
    DaoUtil.bindAll(_statement, 1, keys);
    try {
      return DaoUtil.query(__db, _statement, UserPermissionDao_Impl::read);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<UserPermissionEntity>> loadLiveUserPermissionForKey(final String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(SELECT + " = ?", 1);
    DaoUtil.bind(_statement, 1, key);
    // Both tables are observed, since a change to either can alter the joined result; the
    // statement is released along with the LiveData.
    return DaoUtil.live(__db, new String[]{"users", "permission"}, _statement, UserPermissionDao_Impl::read);
  }

  private static UserPermissionEntity read(Cursor _cursor) {
    final UserPermissionEntity _item = new UserPermissionEntity();
    _item.userEntity = UserDao_Impl.readUser(_cursor);
    // Under the inner join every row carries permission columns, so this is null only if
    // permissionId itself is null.
    _item.permissionEntity = DaoUtil.readPermission(_cursor);
    return _item;
  }
}
