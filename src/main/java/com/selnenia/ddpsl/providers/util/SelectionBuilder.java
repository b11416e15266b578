package com.selnenia.ddpsl.providers.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the table and WHERE clause of a query, update or delete step by step. Each where() call
 * is joined to the ones before it with AND; its values stay bound parameters.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing; it may then carry no arguments either.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public Cursor query(boolean distinct, SQLiteDatabase db, String[] columns, String orderBy) {
        assertTable();
        return db.query(distinct, mTable, columns, getSelection(), getSelectionArgs(), null, null,
                orderBy, null);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
