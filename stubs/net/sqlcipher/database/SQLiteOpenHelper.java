/*
 * Stand-in for SQLCipher's SQLiteOpenHelper: opens (or creates) the named database in the app's
 * database folder with Android's own SQLite, runs the hook around the key, and creates or
 * upgrades the schema by its version. The key is taken but, with no cipher, not applied.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version, SQLiteDatabaseHook hook) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
        this.hook = hook;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        int current = db.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return db;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
