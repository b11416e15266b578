package com.selnenia.ddgmobilesdk.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;

import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The pieces that the DAO implementations share: binding, IN (...) lists and row reading.
 */
final class DaoUtil {
  interface Row<T> {
    T read(Cursor cursor);
  }

  private DaoUtil() {
  }

  static void bind(SupportSQLiteProgram program, int index, String value) {
    if (value == null) {
      program.bindNull(index);
    } else {
      program.bindString(index, value);
    }
  }

  /** head, then one placeholder per value, then tail: "... IN (" + "?,?" + ")". */
  static String in(String head, int count, String tail) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(head);
    StringUtil.appendPlaceholders(_stringBuilder, count);
    _stringBuilder.append(tail);
    return _stringBuilder.toString();
  }

  /** Binds the values from index on, and returns the next free index. */
  static int bindAll(SupportSQLiteProgram program, int index, String[] values) {
    for (String _item : values) {
      bind(program, index++, _item);
    }
    return index;
  }

  static <T> List<T> query(RoomDatabase db, RoomSQLiteQuery statement, Row<T> row) {
    final Cursor _cursor = DBUtil.query(db, statement, false);
    try {
      final List<T> _result = new ArrayList<T>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(row.read(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /** The rows again whenever one of the tables changes; the statement is released with the LiveData. */
  static <T> LiveData<List<T>> live(final RoomDatabase db, String[] tables, final RoomSQLiteQuery statement, final Row<T> row) {
    return db.getInvalidationTracker().createLiveData(tables, false, new Callable<List<T>>() {
      @Override
      public List<T> call() {
        return query(db, statement, row);
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /** The permission columns of a row, or null where the row has none (an outer join's miss). */
  static PermissionEntity readPermission(Cursor _cursor) {
    final int _id = CursorUtil.getColumnIndex(_cursor, "permissionId");
    if (_id == -1 || _cursor.isNull(_id)) {
      return null;
    }
    final PermissionEntity _item = new PermissionEntity(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "keyId")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uId")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "gId")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "accessLevel")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isOwner")) != 0);
    _item.setPermissionId(_cursor.getInt(_id));
    return _item;
  }
}
