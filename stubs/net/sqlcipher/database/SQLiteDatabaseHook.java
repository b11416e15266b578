/*
 * Stand-in for SQLCipher's hook interface: called before and after the key is given to a
 * database that net.sqlcipher.database.SQLiteOpenHelper opens.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
