/*
 * Stand-in for SQLCipher's SQLiteQueryBuilder: builds the query with Android's own builder and
 * runs it on the database that net.sqlcipher.database.SQLiteDatabase wraps.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] args,
                        String groupBy, String having, String sortOrder) {
        return builder.query(db.db, projection, selection, args, groupBy, having, sortOrder);
    }
}
