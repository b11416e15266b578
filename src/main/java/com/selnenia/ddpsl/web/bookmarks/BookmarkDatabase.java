/*
 * SQLCipher-backed open helper that creates a single bookmarks table and seeds it with one folder
 * row. Any version change drops and recreates the table, so stored bookmarks are lost on upgrade.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.BookmarkContract;
import com.selnenia.ddpsl.db.SLSQLiteOpenHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class BookmarkDatabase extends SLSQLiteOpenHelper {

	private static final String TAG = BookmarkDatabase.class.getSimpleName();

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "SLBookmarks.db";

	public BookmarkDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "bookmarks"
				+ " (" + "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + "title"
				+ " TEXT," + "url" + " TEXT,"
				+ "is_folder" + " INTEGER NOT NULL DEFAULT 0,"
				+ "parent" + " INTEGER,"
				+ "is_deletable"
				+ " INTEGER NOT NULL DEFAULT 0,"
				+ "is_secure"
				+ " INTEGER NOT NULL DEFAULT 0" + ");");
		// Seeding inside onCreate means a fresh install and every upgrade, which calls onCreate,
		// both get the folder.
		insertRootFolder(db);

	}

	private void insertRootFolder(SQLiteDatabase db) {
		ContentValues contentValues = new ContentValues();
		// The title is read from string resources once, at creation, so it is stored in the
		// language the device uses at that moment.
		String bookmarkName = getContext().getResources().getString(
				R.string.webbrowser_bookmark_folder_name);
		contentValues.put("title", bookmarkName);
		contentValues.put("is_folder", 1);
		contentValues.put("parent", BookmarkContract.ROOT_FOLDER_ID);
		contentValues.put("is_deletable", 1);
		db.insert("bookmarks", null, contentValues);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

		// This runs for every oldVersion and newVersion pair, so all user rows are discarded and
		// only the seeded folder remains.
		db.execSQL("DROP TABLE IF EXISTS " + "bookmarks");

		onCreate(db);

	}

}
