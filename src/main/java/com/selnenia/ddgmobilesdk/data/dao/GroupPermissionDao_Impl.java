/*
 * Loads every group paired with its permission row, if it has one, whose key is among the given
 * keys, either once or as LiveData. The SQL is built at run time with one placeholder per key.
 * read splits each row into a group and a permission, and the permission stays null where the left
 * join found no match.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;

import java.util.List;

/**
 * Room's implementation of GroupPermissionDao, written in the shape its compiler gives.
 */
public final class GroupPermissionDao_Impl implements GroupPermissionDao {
  /**
   * Left open at "IN (" so DaoUtil.in can append the placeholders and the closing bracket; two
   * keys give "... IN (?,?)".
   */
  private static final String SELECT = "SELECT * FROM groups LEFT JOIN permission ON groups.id = permission.gId AND permission.keyId IN (";

  private final RoomDatabase __db;

  public GroupPermissionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<GroupPermissionEntity> loadGroupPermissionForKey(final String[] keys) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(DaoUtil.in(SELECT, keys.length, ")"), keys.length);
    DaoUtil.bindAll(_statement, 1, keys);
    try {
      return DaoUtil.query(__db, _statement, GroupPermissionDao_Impl::read);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<GroupPermissionEntity>> loadLiveGroupPermissionForKey(final String[] keys) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(DaoUtil.in(SELECT, keys.length, ")"), keys.length);
    DaoUtil.bindAll(_statement, 1, keys);
    // The statement is not released here; DaoUtil.live releases it together with the LiveData.
    return live(_statement);
  }

  @Override
  public LiveData<List<GroupPermissionEntity>> loadLiveGroupPermissionForKey() {
    return live(RoomSQLiteQuery.acquire("SELECT * FROM groups", 0));
  }

  private LiveData<List<GroupPermissionEntity>> live(final RoomSQLiteQuery _statement) {
    // Both tables are observed because a change to either one can alter the join.
    return DaoUtil.live(__db, new String[]{"groups", "permission"}, _statement, GroupPermissionDao_Impl::read);
  }

  private static GroupPermissionEntity read(Cursor _cursor) {
    final GroupPermissionEntity _item = new GroupPermissionEntity();
    _item.groupEntity = GroupDao_Impl.readGroup(_cursor);
    _item.permissionEntity = DaoUtil.readPermission(_cursor);
    return _item;
  }
}
