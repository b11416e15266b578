/*
 * Queues audit event JSON in an SQLite table and exports it in batches. addLog inserts one row per
 * event, first deleting any rows with the same file key when one is given. prepareLogsToSend
 * snapshots the highest row id and reads every row up to it into one JSON array. It writes that
 * array to a new, randomly named file, and only after the write succeeds does it delete the rows
 * it covered, so rows added in the meantime wait for the next export. A single writable connection
 * is cached in mDatabase and reused by both methods.
 */
package com.selnenia.ddgmobilesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuditLogsDatabase extends SQLiteOpenHelper {

    private static final String TAG = "AuditLogsDatabase";
    private SQLiteDatabase mDatabase;

    AuditLogsDatabase(Context context) {
        // Database file ddp at schema version 1. Because onUpgrade is empty, raising the version
        // would leave the existing table unchanged.
        super(context,"ddp", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // AUTOINCREMENT keeps ids rising and never reused, which the max(_id) cut-off in
        // prepareLogsToSend relies on. The last column holds the file name used as the replacement
        // key, or NULL.
        String createTable =
                " CREATE TABLE if not exists " + "auditlogs" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "log" + " TEXT NOT NULL, "
                        + "filePath_pod" + " TEXT)"  ;

        sqLiteDatabase.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private SQLiteDatabase getWritableDB() {
        // Reopens the connection if the cached one was closed, for example after close() on the
        // helper.
        if(mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    void addLog(String logJson, String fileName) {
        SQLiteDatabase database = getWritableDB();
        if(fileName != null) { // Only 'Modified' events have a fileName. Cleaning up previous entries for that file.
            database.delete("auditlogs", "filePath_pod"+"=?", new String[]{fileName});
        }
        ContentValues values = new ContentValues();
        values.put("log", logJson);
        values.put("filePath_pod", fileName);
        database.insert("auditlogs", null, values);
    }

    synchronized void prepareLogsToSend(File logDirectory) {
        AppLogger.debugLog(TAG, "Start processing Database");
        SQLiteDatabase database = getWritableDB();

        // Kept as a one-element array because it is passed directly as the selection arguments of
        // both the select and the delete.
        String[] maxId = new String[1];
        boolean isSuccessInWritingFile = false;

        Cursor c = database.rawQuery("Select max(_id) FROM " + "auditlogs", null);
        // On an empty table, max(_id) still returns one row holding NULL, so maxId stays null and
        // nothing is exported.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            maxId[0] = c.getString(0);
        }
        c.close();
        JSONArray resultArr = new JSONArray();
        if(maxId[0] != null && !maxId[0].isEmpty()) {
            // Bounding by the snapshot id makes the read and the later delete cover the same rows.
            // For example, with a max of 7, a row inserted as 8 meanwhile is neither exported nor
            // deleted.
            Cursor cursor = database.rawQuery("Select log FROM " + "auditlogs" + " where _id <=?", maxId);
            int count = 0;
            try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each stored log is parsed as stored. A row that does not parse is left out,
                // and is deleted with the batch, so that it cannot hold back every later export.
                try {
                    JSONObject log = new JSONObject(cursor.getString(0));
                    resultArr.put(log);
                    count++;
                } catch (JSONException e) {
                    AppLogger.errorLog(TAG, "Unreadable audit log dropped: " + e.getMessage());
                }
                cursor.moveToNext();
            }
            } finally {
                cursor.close();
            }
            AppLogger.debugLog(TAG,  count+" logs collected to send");

            String resJson = resultArr.length() > 0 ? resultArr.toString() : "";
            if (!resJson.isEmpty()) {
                try {
                    // Random UUID names give each export its own file, so earlier unsent exports
                    // in the directory are never overwritten.
                    File file = new File(logDirectory, UUID.randomUUID().toString() + ".json");
                    // The whole array is written as serialized.
                    FileUtils.writeStringToFile(file, resJson, Charset.defaultCharset(), false);
                    isSuccessInWritingFile = true;
                    AppLogger.debugLog(TAG, "Collect log file : " + file.getName());
                } catch (IOException e) {
                    // Logs stay in the table and are retried next time.
                }

                if (isSuccessInWritingFile) {
                    // Uses the same snapshot id as the read, so parsed and skipped rows up to it
                    // are removed together.
                    int rowDeleted = database.delete("auditlogs", "_id" + "<=?", maxId);
                    AppLogger.debugLog(TAG, ""+rowDeleted+" items deleted from Logs table.");
                }
            }
        }
    }
}
