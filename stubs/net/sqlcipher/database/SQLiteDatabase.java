/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native library does not
 * load on the JVM. It stores the data in Android's own SQLite (unencrypted), with the members the
 * app calls; SQLCipher's own PRAGMAs (cipher_migrate ...) are ignored by SQLite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    /** Runs a statement and drops any rows it returns. */
    public void rawExecSQL(String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy, limit);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
