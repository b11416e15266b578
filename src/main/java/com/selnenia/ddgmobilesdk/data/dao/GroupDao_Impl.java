/*
 * Implements GroupDao against a RoomDatabase. Writes go through a prepared insertion adapter or a
 * shared delete statement, each inside a transaction, and reads go through DaoUtil, with readGroup
 * turning each row into an entity. The live query hands its statement to DaoUtil.live, which
 * releases it later, while loadGroup releases its own statement once the cursor has been read.
 */
package com.selnenia.ddgmobilesdk.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;

import java.util.List;

/**
 * Room's implementation of GroupDao, written in the shape its compiler gives.
 */
public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds id and name in the column order of the INSERT; a null name is bound as SQL NULL by
    // DaoUtil.bind.
    this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `groups`(`id`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
        DaoUtil.bind(stmt, 1, value.getId());
        DaoUtil.bind(stmt, 2, value.getName());
      }
    };
    // The delete statement is compiled once and reused, so every acquire needs a matching release,
    // which deleteAll does in finally.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM groups";
      }
    };
  }

  @Override
  public void insertAll(final GroupEntity... groups) {
    // The transaction makes a multi-row insert all or nothing: if any row throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupEntity.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<GroupEntity>> loadLiveAllGroups() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM groups", 0);
    // Only the groups table is observed, so the list reloads after each change to it.
    return DaoUtil.live(__db, new String[]{"groups"}, _statement, GroupDao_Impl::readGroup);
  }

  @Override
  public GroupEntity loadGroup(final String groupId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM groups WHERE id = ?", 1);
    DaoUtil.bind(_statement, 1, groupId);
    try {
      final List<GroupEntity> _result = DaoUtil.query(__db, _statement, GroupDao_Impl::readGroup);
      // id is the primary key, so at most one row comes back; no match gives null.
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _statement.release();
    }
  }

  /**
   * Reads by column name, so GroupPermissionDao_Impl can use it on joined rows as well.
   */
  static GroupEntity readGroup(Cursor _cursor) {
    return new GroupEntity(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")));
  }
}
