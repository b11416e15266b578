/*
 * SQLite helper for the table behind CloudFileProvider. It creates a files table whose (path,
 * dest_path) pair is unique, plus an index on path; on any version change it drops and recreates
 * the table, discarding every stored row.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CloudFileDatabase extends SQLiteOpenHelper {
	private SQLiteDatabase db;
	static final String FILES_TABLE_NAME = "files";
	static final String DATABASE_NAME = "cloudfiles";
	static final int DATABASE_VERSION = 1;
	/**
	 * The unique constraint lets inserts made with CONFLICT_REPLACE overwrite an existing row that
	 * has the same path and destination.
	 */
	static final String CREATE_DB_TABLE =  " CREATE TABLE " + FILES_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "path TEXT NOT NULL, type TEXT NOT NULL, dest_path TEXT, CONSTRAINT uc_file UNIQUE (path,dest_path))";

	public CloudFileDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON;"); // enable foreign key constraints
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB_TABLE);
        db.execSQL("CREATE INDEX CLOUD_FILE_PATH_INDEX ON "+ FILES_TABLE_NAME+"(" + CloudFileProvider.PATH + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE_NAME);
		onCreate(db);
	}
}
