/*
 * Implements PermissionDao. Inserts bind each entity through an adapter inside one transaction,
 * reads map rows with DaoUtil.readPermission, and every keyed delete builds its SQL with one
 * placeholder per value and runs it through the private delete helper. The IN lists vary in
 * length, so those statements are compiled on each call and not kept.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;

import java.util.List;

/**
 * Room's implementation of PermissionDao, written in the shape its compiler gives.
 */
public final class PermissionDao_Impl implements PermissionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PermissionEntity> __insertionAdapterOfPermissionEntity;

  public PermissionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPermissionEntity = new EntityInsertionAdapter<PermissionEntity>(__db) {
      @Override
      public String createQuery() {
        // permissionId is generated: 0 stands for "not set yet".
        return "INSERT OR REPLACE INTO `permission`(`permissionId`,`keyId`,`uId`,`gId`,`accessLevel`,`isOwner`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PermissionEntity value) {
        // nullif turns a bound 0 into NULL, so the database generates the key; any other id
        // targets that row, and REPLACE overwrites it.
        stmt.bindLong(1, value.getPermissionId());
        DaoUtil.bind(stmt, 2, value.getKeyId());
        DaoUtil.bind(stmt, 3, value.getUId());
        DaoUtil.bind(stmt, 4, value.getGId());
        DaoUtil.bind(stmt, 5, value.getAccessLevel());
        // isOwner is stored as 1 or 0, and readPermission maps any nonzero value back to true.
        stmt.bindLong(6, value.isOwner() ? 1 : 0);
      }
    };
  }

  @Override
  public void insertAll(final PermissionEntity... permissions) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPermissionEntity.insert(permissions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<PermissionEntity>> loadAllPermission() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM permission", 0);
    return DaoUtil.live(__db, new String[]{"permission"}, _statement, DaoUtil::readPermission);
  }

  @Override
  public List<PermissionEntity> groupsForKeys(final String[] keys) {
    final String _sql = DaoUtil.in("SELECT * FROM permission WHERE keyId IN (", keys.length, ") AND gId IS NOT NULL");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, keys.length);
    DaoUtil.bindAll(_statement, 1, keys);
    try {
      return DaoUtil.query(__db, _statement, DaoUtil::readPermission);
    } finally {
      _statement.release();
    }
  }

  @Override
  public void deleteAllPermissionForKeys(final String[] keys) {
    delete(DaoUtil.in("DELETE FROM permission WHERE keyId IN (", keys.length, ")"), keys);
  }

  @Override
  public void deletePermissionForUsersAndKey(final String[] keys, final String[] userIds) {
    // Key placeholders come first, then user placeholders: 2 keys and 1 user give "keyId IN (?,?)
    // AND uId IN (?)", with keys bound at indices 1 and 2 and the user at 3.
    final String _sql = DaoUtil.in("DELETE FROM permission WHERE keyId IN (", keys.length, ") AND uId IN (")
        + DaoUtil.in("", userIds.length, ")");
    delete(_sql, keys, userIds);
  }

  @Override
  public void deleteAllGroupPermissionForKey(final String[] keys) {
    delete(DaoUtil.in("DELETE FROM permission WHERE keyId IN (", keys.length, ") AND gId IS NOT NULL"), keys);
  }

  /**
   * Binds each array in turn, starting where the previous one stopped, so args must come in the
   * same order as the IN lists in the SQL.
   */
  private void delete(String _sql, String[]... args) {
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String[] _values : args) {
      _argIndex = DaoUtil.bindAll(_stmt, _argIndex, _values);
    }
    // The rows are removed only if executeUpdateDelete returns without throwing; otherwise
    // endTransaction rolls the delete back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
