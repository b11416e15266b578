/*
 * Keeps the browser download history in one table of an encrypted SQLite database.
 * DownloadReceiver adds a row for each completed download through insertDownloadsItem.
 * getAllDownloads reads rows newest first through getDownloadsList and builds a DownloadsDbItem
 * from each, and clearDownloads deletes them all. Any version change drops and recreates the
 * table, so stored rows do not survive an upgrade.
 */
package com.selnenia.ddpsl.web.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selnenia.ddpsl.db.SLSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class DownloadsDbHelper extends SLSQLiteOpenHelper {

	/**
	 * INTEGER PRIMARY KEY aliases the SQLite rowid, so a value is assigned on insert when none is
	 * given.
	 */
	public static final String COL_DOWNLOADS_ID = "_id";
    // time the download was recorded
    public static final String COL_DOWNLOADS_PAGE_TIME = "PageTime";
    // file name of the download
    public static final String COL_DOWNLOADS_FILENAME = "FileName";
    // download's url
    public static final String COL_DOWNLOADS_FILEURL = "DownloadUrl";
    // complete flag of the download
    public static final String COL_DOWNLOADS_COMPLETE = "DownloadComplete";
    // name of the table holding the downloads
    public static final String DATABASE_TABLE_DOWNLOADS = "DmpBrowserDownloads";

	private static final String DATABASE_NAME = "SLBrowserDownloads.db";
	/**
	 * Raising this value runs onUpgrade, which drops the table with all its rows.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TAG = "DownloadsDbHelper";
	private  SQLiteDatabase db;
	
	public DownloadsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	 @Override
	    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
	    {
	        createDB(paramSQLiteDatabase, false);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion)
	    {
	        Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
	        createDB(paramSQLiteDatabase, true);
	    }

	    private void createDB(SQLiteDatabase paramSQLDB, boolean upgrade)
	    {
	        if (upgrade)
	            paramSQLDB.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOWNLOADS);
	        // SQLite stores the BOOLEAN column as an integer 1 or 0, which getAllDownloads reads
	        // back with getInt.
	        paramSQLDB.execSQL("CREATE TABLE " + DATABASE_TABLE_DOWNLOADS + " ("
	                + COL_DOWNLOADS_ID + " INTEGER PRIMARY KEY, "
	                + COL_DOWNLOADS_PAGE_TIME + " INTEGER, "
					+ COL_DOWNLOADS_FILENAME + " TEXT, "
	                + COL_DOWNLOADS_FILEURL + " TEXT,"
					+ COL_DOWNLOADS_COMPLETE + " BOOLEAN );");
	    }

	  public void openDb(){
			db = getWritableDatabase();
		}
	   /**
	    * Expects openDb or getDatabaseInstance to have set db first. Otherwise db is null here.
	    */
	   public void closeDb(){
			db.close();
			db = null;
		}
	   /**
	    * Caches one writable handle in the field. This is separate from the handles the query and
	    * insert methods fetch themselves.
	    */
	   public SQLiteDatabase getDatabaseInstance(){
			if(db==null)
				db = getWritableDatabase();	
			return db;
		}

	    /**
	     * This method will insert a new row in the downloads table.
	     * 
	     * @param fileName : file name of the download
	     * @param timestamp : time of the download
	     * @param fileUrl : url of the download
	     * @param completed : whether the download is complete
	     * @throws Exception
	     */
	    public void insertDownloadsItem(String fileName, long timestamp,String fileUrl,boolean completed) throws Exception
	    {
	    	SQLiteDatabase db = null;
	    	try {
				
	    		// Failures are logged and rethrown to the caller. The handle is not closed here;
	    		// the caller closes the helper.
	    		db= getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        cv.put(COL_DOWNLOADS_PAGE_TIME, timestamp);
	        cv.put(COL_DOWNLOADS_FILENAME, fileName);
	        cv.put(COL_DOWNLOADS_FILEURL, fileUrl);
	        cv.put(COL_DOWNLOADS_COMPLETE, completed);
	        db.insert(DATABASE_TABLE_DOWNLOADS, null, cv);
	        
	        Log.d(getClass().getName(),"database row one inserted");
	    	}catch(Exception ex){
	    		Log.d(TAG, "Exception caught : ", ex);
	    		Log.e(getClass().getName(),"Exception in databse insertion. it is:"+ex);
	    		throw ex;
	    	}
	    }
	    /* this method will get all rows of the downloads table, newest first, and will return
	     * a cursor containing all the results for the query.
	     * @return c : cursor with all the records.
	     * @throws Exception 
	     */
	    public Cursor getDownloadsList() throws Exception
	    {
	        Cursor c;
	        SQLiteDatabase db = getReadableDatabase();
	        try
	        {
	            // Sorts by PageTime descending and moves to the first row, so getAllDownloads can
	            // walk from there until the position reaches the count.
	            c = db.query(DATABASE_TABLE_DOWNLOADS, new String[] {COL_DOWNLOADS_ID, COL_DOWNLOADS_PAGE_TIME,COL_DOWNLOADS_FILENAME,  COL_DOWNLOADS_FILEURL,COL_DOWNLOADS_COMPLETE},null, null, null, null, COL_DOWNLOADS_PAGE_TIME + " DESC", null);
	            if(c != null)
	                c.moveToFirst();
	            return c;
	        } catch (Exception e)
	        {
	            throw e;
	        }
	    }
    
	    /**
	     * Gets all downloads records from the database.
	     * 
	     * @return ArrayList<DownloadsDbItem>
	     * @throws Exception
	     */
	    public ArrayList<DownloadsDbItem> getAllDownloads() throws Exception
	    {
	    	Cursor c = null;
	    	ArrayList<DownloadsDbItem> downloadslist = new ArrayList<DownloadsDbItem>();
	        try
	        {
	            c = getDownloadsList();
	            int columnTime = c.getColumnIndex(COL_DOWNLOADS_PAGE_TIME );	            
	            int columnFileName = c.getColumnIndex( COL_DOWNLOADS_FILENAME );
	            int columnFilePath = c.getColumnIndex( COL_DOWNLOADS_FILEURL );
	            int columnComplete = c.getColumnIndex( COL_DOWNLOADS_COMPLETE );
	            while(c.getPosition() < c.getCount())
	            {
	            	Date visitedDate;
	                long pageTime = c.getLong(columnTime);
	                String hfilename = c.getString(columnFileName);
	                // PageTime is read as seconds and converted to milliseconds for Date, so 90
	                // becomes 90000.
	                long actualTime = pageTime*1000;
	                visitedDate = new Date(actualTime);
	                String hfileUrl = c.getString(columnFilePath);
	                // Only a stored 1 counts as complete; any other value is false.
	                boolean hfileComlete = c.getInt(columnComplete)==1;
	                downloadslist.add(new DownloadsDbItem(hfilename, visitedDate, false, hfileUrl,hfileComlete));
	                c.moveToNext();
	            }
	        }catch(Exception ex)
	        {
	            Log.e(TAG, "Failed to get all downloads list. "+ex.getMessage() );
	        	Log.d(TAG, "Exception caught : ", ex);
	            // Any failure is wrapped in a new Exception after logging. The finally block
	            // closes the cursor either way.
	            throw new Exception(ex);
	        }finally{
	            if(c != null) {
	                try {
	                 c.close();
	                }catch(Exception e) {
	                }
	            }
	        }
	        return downloadslist;
	    }
       
	public void clearDownloads() throws Exception
	{
		Log.d(getClass().getName(),"database entered");
		SQLiteDatabase db = getReadableDatabase();
		try {
			// A null where clause deletes every row of the table.
			db.delete(DATABASE_TABLE_DOWNLOADS, null, null); 
		} catch (Exception e) {
			throw e; 
		} 
	}

}
