/*
 * Content provider exposing the cloud file table at CONTENT_URI. A UriMatcher maps each URI either
 * to the whole table or to the rows with one path. Query, update and delete build their SQL
 * through SelectionBuilder from that mapping plus the caller's selection. Inserts replace any row
 * with the same path and destination, and writes notify observers of the changed URI. One database
 * helper is shared by all instances through a static field.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selnenia.ddpsl.providers.util.SelectionBuilder;

public class CloudFileProvider extends ContentProvider {
	static final String PROVIDER_NAME = "com.selnenia.securelifecycle.cloudfiles";
	static final String URL = "content://" + PROVIDER_NAME + "/files";
	public static final Uri CONTENT_URI = Uri.parse(URL);
	public static final String _id = "_id";
	public static final String PATH = "path";
	public static final String TYPE = "type";
	public static final String DEST_PATH = "dest_path";
	static final int FILES = 1;
	static final int FILES_PATH = 2;
	
	/**
	 * Maps files to FILES and files/<single segment> to FILES_PATH; buildSimpleSelection rejects
	 * any other URI.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	
    private static CloudFileDatabase mOpenHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = PROVIDER_NAME;

        matcher.addURI(authority, "files", FILES);
        matcher.addURI(authority, "files/*", FILES_PATH);
        return matcher;
    }

	@Override
	public boolean onCreate() {
        // The helper is static and created only once, so later provider instances reuse it.
        if (mOpenHelper == null) {
        	mOpenHelper = new CloudFileDatabase(getContext());
        }
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // CONFLICT_REPLACE removes a row clashing on (path, dest_path) and inserts the new one, so
        // the returned URI carries a fresh id. SQLite returns -1 on failure, which falls through
        // to the SQLException.
        long rowId = db.insertWithOnConflict(CloudFileDatabase.FILES_TABLE_NAME, null,
        		values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId > 0) {
        	Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        	getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
         }
         throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The caller's selection is added on top of any path filter taken from the URI, and true
        // is passed as SelectionBuilder.query's first argument.
        final Cursor c = buildSimpleSelection(uri).where(selection, selectionArgs).query(true, db,
            projection, sortOrder);
        return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SelectionBuilder builder = buildSimpleSelection(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // Observers of the given URI are notified even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int retVal = buildSimpleSelection(uri).where(selection, selectionArgs).update(db, values);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
	}
	
    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. Used by {@link #query}, {@link #update}, and
     * {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case FILES: {
                return builder.table(CloudFileDatabase.FILES_TABLE_NAME);
            }
            case FILES_PATH: {
                // Segment 0 is files, so segment 1 is the path: for .../files/report.docx the
                // builder adds path=? bound to report.docx. Uri returns decoded segments, so a
                // path containing slashes must be percent-encoded to stay one segment.
                final String path = uri.getPathSegments().get(1);
                return builder.table(CloudFileDatabase.FILES_TABLE_NAME)
                        .where(CloudFileProvider.PATH +"=?", path);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

}
