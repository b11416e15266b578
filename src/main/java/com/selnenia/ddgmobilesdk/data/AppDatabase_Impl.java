/*
 * Implements AppDatabase on Room and SQLite for a schema of three tables (groups, users,
 * permission) at version 1. The open helper's callback creates the tables and a one-row master
 * table holding the identity hash, checks after any migration that each table matches the expected
 * columns, foreign keys and index, and turns on foreign-key enforcement on every open. The
 * invalidation tracker watches the same three tables, so observable DAO queries re-run after
 * writes to them. Each DAO accessor builds its implementation once, lazily, and hands it this
 * database.
 */
package com.selnenia.ddgmobilesdk.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selnenia.ddgmobilesdk.data.dao.GroupDao;
import com.selnenia.ddgmobilesdk.data.dao.GroupDao_Impl;
import com.selnenia.ddgmobilesdk.data.dao.GroupPermissionDao;
import com.selnenia.ddgmobilesdk.data.dao.GroupPermissionDao_Impl;
import com.selnenia.ddgmobilesdk.data.dao.PermissionDao;
import com.selnenia.ddgmobilesdk.data.dao.PermissionDao_Impl;
import com.selnenia.ddgmobilesdk.data.dao.UserDao;
import com.selnenia.ddgmobilesdk.data.dao.UserDao_Impl;
import com.selnenia.ddgmobilesdk.data.dao.UserPermissionDao;
import com.selnenia.ddgmobilesdk.data.dao.UserPermissionDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field stays null until its accessor first runs; volatile lets the double-checked
   * locking below publish a fully built DAO to other threads.
   */
  private volatile GroupDao _groupDao;

  private volatile UserDao _userDao;

  private volatile PermissionDao _permissionDao;

  private volatile UserPermissionDao _userPermissionDao;

  private volatile GroupPermissionDao _groupPermissionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version; RoomOpenHelper compares the hash stored in the master
    // table with the two hash strings passed at the end to decide whether the on-disk schema
    // matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`userId` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`userId`))");
        // permissionId autoincrements; deleting a user or group cascades to its permission rows,
        // but only because onOpen enables foreign keys.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `permission` (`permissionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keyId` TEXT, `uId` TEXT, `gId` TEXT, `accessLevel` TEXT, `isOwner` INTEGER NOT NULL, FOREIGN KEY(`uId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`gId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Rows must be unique on (keyId, uId, gId), but SQLite treats NULLs as distinct in unique
        // indexes, so two rows with key "k", user "u1" and a null gId do not conflict.
        _db.execSQL("CREATE UNIQUE INDEX `index_permission_keyId_uId_gId` ON `permission` (`keyId`, `uId`, `gId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps the master table at exactly one row however
        // often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"42df2aa6baba6c9d7e416f6d596b1eea\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `permission`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, hence the guard in both loops.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised and before user
        // callbacks run, since both may use it.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migrations so leftover FTS sync triggers cannot fire while tables are
        // altered.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table and compares it with what TableInfo.read
        // finds on disk; the first mismatch throws IllegalStateException carrying both
        // descriptions, which aborts opening the database.
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(2);
        // Column arguments are name, type, not-null, and primary-key position, where 1 is the
        // first key column and 0 means not part of the key.
        _columnsGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(_db, "groups");
        if (! _infoGroups.equals(_existingGroups)) {
          throw new IllegalStateException("Migration didn't properly handle groups(com.selnenia.ddgmobilesdk.data.entity.GroupEntity).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(2);
        _columnsUsers.put("userId", new TableInfo.Column("userId", "TEXT", true, 1));
        _columnsUsers.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.selnenia.ddgmobilesdk.data.entity.UserEntity).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsPermission = new HashMap<String, TableInfo.Column>(6);
        _columnsPermission.put("permissionId", new TableInfo.Column("permissionId", "INTEGER", true, 1));
        _columnsPermission.put("keyId", new TableInfo.Column("keyId", "TEXT", false, 0));
        _columnsPermission.put("uId", new TableInfo.Column("uId", "TEXT", false, 0));
        _columnsPermission.put("gId", new TableInfo.Column("gId", "TEXT", false, 0));
        _columnsPermission.put("accessLevel", new TableInfo.Column("accessLevel", "TEXT", false, 0));
        _columnsPermission.put("isOwner", new TableInfo.Column("isOwner", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermission = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns, referenced columns; they must match the CREATE statement exactly.
        _foreignKeysPermission.add(new TableInfo.ForeignKey("users", "CASCADE", "NO ACTION",Arrays.asList("uId"),Arrays.asList("userId")));
        _foreignKeysPermission.add(new TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION",Arrays.asList("gId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPermission = new HashSet<TableInfo.Index>(1);
        // true marks the index unique; the column order keyId, uId, gId must match the created
        // index.
        _indicesPermission.add(new TableInfo.Index("index_permission_keyId_uId_gId", true, Arrays.asList("keyId","uId","gId")));
        final TableInfo _infoPermission = new TableInfo("permission", _columnsPermission, _foreignKeysPermission, _indicesPermission);
        final TableInfo _existingPermission = TableInfo.read(_db, "permission");
        if (! _infoPermission.equals(_existingPermission)) {
          throw new IllegalStateException("Migration didn't properly handle permission(com.selnenia.ddgmobilesdk.data.entity.PermissionEntity).\n"
                  + " Expected:\n" + _infoPermission + "\n"
                  + " Found:\n" + _existingPermission);
        }
      }
    }, "42df2aa6baba6c9d7e416f6d596b1eea", "293db961c1598a16fce8da4540898ea0");
    // The database file name comes from the configuration; SupportSQLiteOpenHelper treats a null
    // name as an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist, so both maps are empty and only the three named
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "groups","users","permission");
  }

  @Override
  public GroupDao groupDao() {
    // Unlocked fast path once the DAO exists; the synchronized re-check ensures concurrent first
    // calls create just one instance.
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public PermissionDao permissionDao() {
    if (_permissionDao != null) {
      return _permissionDao;
    } else {
      synchronized(this) {
        if(_permissionDao == null) {
          _permissionDao = new PermissionDao_Impl(this);
        }
        return _permissionDao;
      }
    }
  }

  @Override
  public UserPermissionDao userPermissionDao() {
    if (_userPermissionDao != null) {
      return _userPermissionDao;
    } else {
      synchronized(this) {
        if(_userPermissionDao == null) {
          _userPermissionDao = new UserPermissionDao_Impl(this);
        }
        return _userPermissionDao;
      }
    }
  }

  @Override
  public GroupPermissionDao groupPermissionDao() {
    if (_groupPermissionDao != null) {
      return _groupPermissionDao;
    } else {
      synchronized(this) {
        if(_groupPermissionDao == null) {
          _groupPermissionDao = new GroupPermissionDao_Impl(this);
        }
        return _groupPermissionDao;
      }
    }
  }
}
