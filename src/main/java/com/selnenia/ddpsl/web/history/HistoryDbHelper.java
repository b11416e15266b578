/*
 * Stores browsing history in one SQLCipher table through SLSQLiteOpenHelper, with columns _id,
 * PageTime (seconds) and PageUrl. insertHistoryItem adds a row, and clearHistory deletes all rows.
 * getHistoryList returns a cursor sorted newest first and already moved to its first row, which
 * getAllHistory walks to build HistoryDbItem objects. These methods fetch their own database
 * handle each call rather than the db field managed by openDb, closeDb and getDatabaseInstance. A
 * version change drops and recreates the table, so stored history does not survive an upgrade.
 */
package com.selnenia.ddpsl.web.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selnenia.ddpsl.db.SLSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/** History DB helper class contains db initialization and methods to interact with DB for performing
 * * database operations like insert, select etc...
 * * 
 * And also contains important details like
 * DB Version, DB table name
 * 
 *
 */
public class HistoryDbHelper  extends SLSQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "SLBrowserHistory.db";
	/**
	 * Raising this number makes onUpgrade run, which drops the table and all its rows.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TAG = HistoryDbHelper.class.getSimpleName();
	
	//Special ID column
	public static final String COL_HISTORY_ID = "_id";
	
	public static final String 	DATABASE_TABLE_HISTORY = "SLBrowserHistory";
	
	//Columns for each history item
	public static final String  COL_HISTORY_PAGE_TIME = "PageTime";
	public static final String  COL_HISTORY_PAGE_URL = "PageUrl";
	
	/**
	 * Cached handle set by openDb or getDatabaseInstance and cleared by closeDb; closeDb needs one
	 * of those to have run first, because it dereferences db.
	 */
	private SQLiteDatabase db;
	/**
	 * Constructor of database helper class
	 */
	public HistoryDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDB(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		createDB(db, true);
	}
	
	private void createDB(SQLiteDatabase db, boolean upgrade) {
        if (upgrade)
		{
			// The drop must come first, because the CREATE TABLE below has no IF NOT EXISTS and
			// would fail on an existing table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HISTORY);
		}
		db.execSQL("CREATE TABLE " + DATABASE_TABLE_HISTORY + " (" +
		            COL_HISTORY_ID   + " INTEGER PRIMARY KEY, " +
		            COL_HISTORY_PAGE_TIME + " INTEGER, " + 
		            COL_HISTORY_PAGE_URL +   " TEXT);");

	}
	
	/**
	 * This function opens the db for operation
	 */
	public void openDb() {
		db = getWritableDatabase();
	}
	
	/**
	 * This function closes the db
	 */
	public void closeDb() {
		db.close();
		db = null;
	}
	
	/**
	 * Opens the database lazily on first use and reuses the same handle afterwards.
	 */
	public SQLiteDatabase getDatabaseInstance() {
		if (db == null) {
			db = getWritableDatabase();
		}
		return db;
	}
	
	public void insertHistoryItem(String url, long date) throws Exception {
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			values.put(COL_HISTORY_PAGE_TIME, date);
			values.put(COL_HISTORY_PAGE_URL, url);
			
			db.insert(DATABASE_TABLE_HISTORY, null, values);
			
			Log.d(getClass().getName(), "database row one inserted");
		}catch (Exception e) {
			Log.d(TAG, "Exception caught : ", e);
			Log.e(getClass().getName(),"Exception in databse insertion. it is:" + e);
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
		
	}
	
	public Cursor getHistoryList() throws Exception
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor mCursor=null;
		try
		{
			
			
			// Sorting by PageTime DESC gives newest first; HistoryActivity's separator pass
			// depends on rows of the same day being adjacent.
			mCursor=  db.query(DATABASE_TABLE_HISTORY, new String[] {COL_HISTORY_ID,
					COL_HISTORY_PAGE_TIME,COL_HISTORY_PAGE_URL},null, 
					null, null, null, COL_HISTORY_PAGE_TIME + " DESC", null);
			
			if (mCursor != null) 
			{
				// Moving to the first row lets getAllHistory start reading at position 0 without
				// its own move.
				mCursor.moveToFirst();
			}
			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return mCursor;
	}
	
	public ArrayList<HistoryDbItem> getAllHistory() throws Exception 
	{
		
		ArrayList<HistoryDbItem> arrayList = new ArrayList<HistoryDbItem>();
		
		Cursor mCursor=null;
		try 
		{
			mCursor = getHistoryList();
			
			int timeId=mCursor.getColumnIndex(COL_HISTORY_PAGE_TIME);
			int urlId=mCursor.getColumnIndex(COL_HISTORY_PAGE_URL);
			
			// Each pass reads one row and advances; after the last row, moveToNext leaves the
			// position equal to getCount() and the loop stops.
			while(mCursor.getPosition()<mCursor.getCount())
			{
				long timevalue = mCursor.getLong(timeId);
				String urlvalue = mCursor.getString(urlId);
				// Stored seconds are turned back into milliseconds for Date.
				Date d = new Date(timevalue*1000);
				HistoryDbItem item = new HistoryDbItem(urlvalue, d, false);
				
				arrayList.add(item);
				mCursor.moveToNext();
			}
			
		} 
		catch (Exception ex) 
		{
			Log.e(TAG, "Exception while getting history. "
					+ ex.getMessage());
			Log.d(TAG, "Exception caught : ", ex);
			// Wrapping in a plain Exception gives callers one checked type; HistoryActivity
			// catches it and falls back to an empty list.
			throw new Exception(ex);
		} 
		finally 
		{
			// The cursor is closed even when reading failed, and errors during close are ignored
			// so they cannot hide the original exception.
			try 
			{
				if (mCursor != null) 
				{
					mCursor.close();
				}
			} 
			catch (Exception ignore) 
			{
				
			}
		}
		
		return arrayList;
	}
	
	public void clearHistory() throws Exception
	{
		Log.d(getClass().getName(), "database entered");
		SQLiteDatabase db = getReadableDatabase();
		try {
			// A null where clause deletes every row in the table.
			db.delete(DATABASE_TABLE_HISTORY,null,null);
		} catch (Exception e)
		{
			throw e;
		}
		
		Log.d(getClass().getName(), "database deleted");
	}
}
