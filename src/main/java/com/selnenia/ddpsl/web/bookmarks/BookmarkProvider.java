/*
 * Exposes the bookmarks table of an SQLCipher database, opened through BookmarkDatabase, as a
 * content provider. A UriMatcher maps four paths to integer codes. Query serves the whole
 * collection, a single id, or a folder's children by adding an _id or parent filter to the
 * caller's selection. Insert, delete and update act only on the collection path and then notify
 * observers of that URI. In those four methods, any path without a case throws.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selnenia.ddpsl.settings.BookmarkContract;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class BookmarkProvider extends ContentProvider {

    private static final String TAG = BookmarkProvider.class.getSimpleName();

    /**
     * Codes returned by the matcher; query, getType and the write methods switch on them.
     */
    private static final int BOOKMARKS = 1000;
    private static final int BOOKMARKS_ID = 1001;
    private static final int BOOKMARKS_FOLDER = 1002;
    private static final int BOOKMARKS_FOLDER_ID = 1003;

    private BookmarkDatabase mOpenHelper;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every path below is registered under this authority; URIs with any other authority get
        // NO_MATCH.
        final String authority = "com.selnenia.securelifecycle.web.bookmark";

        /*
         * All paths added to the UriMatcher have a corresponding code to return
         * when a match is found. The code passed into the constructor
         * represents the code to return for the root URI. It's common to use
         * NO_MATCH as the code for this case.
         */
        matcher.addURI(authority, "bookmarks", BOOKMARKS);
        // The # wildcard matches only a numeric segment, so bookmarks/abc does not match
        // BOOKMARKS_ID.
        matcher.addURI(authority, "bookmarks/#", BOOKMARKS_ID);
        // Registered, but no method has a case for BOOKMARKS_FOLDER, so query throws for it and
        // getType returns null.
        matcher.addURI(authority, "bookmarks/folder", BOOKMARKS_FOLDER);
        matcher.addURI(authority, "bookmarks/folder/#",
                BOOKMARKS_FOLDER_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; each query, insert, delete and update call asks it for
        // the database.
        mOpenHelper = new BookmarkDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor resultCursor = null;
        qb.setTables("bookmarks");
        int match = sUriMatcher.match(uri);

        switch (match) {
            case BOOKMARKS:
                // Fall through
            case BOOKMARKS_ID:
                // Fall through
            case BOOKMARKS_FOLDER_ID:
                // Example: bookmarks/folder/5 with selection title LIKE ? and args [a%] becomes
                // (title LIKE ?) AND (bookmarks.parent=?) with args [a%, 5], while the plain
                // bookmarks path keeps the caller's selection unchanged.
                if (match == BOOKMARKS_ID) {
                    selection = DatabaseUtils.concatenateWhere(selection, "bookmarks" + "."
                            + "_id"
                            + "=?");
                    // parseId reads the last path segment, which the # pattern has already
                    // required to be numeric.
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {
                            Long.toString(ContentUris.parseId(uri))
                    });
                } else if (match == BOOKMARKS_FOLDER_ID) {
                    selection = DatabaseUtils
                            .concatenateWhere(selection, "bookmarks" + "." + "parent"
                                    + "=?");
                    selectionArgs = appendSelectionArgs(selectionArgs, new String[] {
                            Long.toString(ContentUris.parseId(uri))
                    });
                }
                if (null != db) {
                    resultCursor = qb.query(db, projection, selection, selectionArgs,
                            null, null, sortOrder);
                    // Registering the URI lets observers of this cursor receive the notifyChange
                    // calls made by insert, delete and update.
                    resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;

            default:
                // By default, we assume a bad URI
                throw new IllegalArgumentException("Illegal URI : " + uri);

        }
        // Null when the helper returned no database.
        return resultCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Use the Uri Matcher to determine what kind of URI this is.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case BOOKMARKS:
                // Only the collection and single-id paths have a MIME type; folder paths fall
                // through to null.
                return "vnd.android.cursor.dir/bookmark";
            case BOOKMARKS_ID:
                return "vnd.android.cursor.item/bookmark";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long recordId = -1;

        if (uri == null || values == null) {
            Log.e(TAG, "call insert with null parameter, uri - " +
                    uri + " initialValues - " + values);
        }

        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db != null) {
            final int match = sUriMatcher.match(uri);
            switch (match) {
                case BOOKMARKS:
                    // Only the collection path accepts inserts; the new row id is turned into the
                    // returned URI by buildBlockUri.
                    recordId = db.insert("bookmarks", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return BookmarkContract.Bookmarks.buildBlockUri(recordId);
                default:
                    // By default, we assume a bad URI
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int numDeleted;
        switch (match) {
            case BOOKMARKS:
                // Selection and arguments pass straight to SQLite, where a null selection deletes
                // every row in the table.
                numDeleted = db.delete("bookmarks", selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                // By default, we assume a bad URI
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return numDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int numUpdated = 0;
        switch (match) {
            case BOOKMARKS:
                // Returns the number of rows SQLite reports as changed; a null selection updates
                // every row.
                numUpdated = db.update("bookmarks", values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                // By default, we assume a bad URI
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return numUpdated;
    }

    public static String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
        // A null or empty original returns newValues itself, not a copy. Otherwise the caller's
        // arguments come first so their placeholders bind before the appended ones; for example,
        // [a%] plus [5] gives [a%, 5].
        if (originalValues == null || originalValues.length == 0) {
            return newValues;
        }
        String[] result = new String[originalValues.length + newValues.length];
        System.arraycopy(originalValues, 0, result, 0, originalValues.length);
        System.arraycopy(newValues, 0, result, originalValues.length, newValues.length);
        return result;
    }

}
