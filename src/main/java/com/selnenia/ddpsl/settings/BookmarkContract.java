package com.selnenia.ddpsl.settings;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Constants shared by the bookmark content provider and its clients: authority, URIs, columns,
 * flag values and JSON keys.
 */
public class BookmarkContract
{
    public static final String BROWSER_SHARED_PREFS = "browser_shared_pref";
    public static final String IS_DB_CREATED = "is_db_created";
    //fields for bookmarks
    public static final String AUTHORITY = "com.selnenia.securelifecycle.web.bookmark";
    /**
     * Values stored in the is_secure column.
     */
    public static final int NON_SECURE = 0;
    public static final int SECURE = 1;

    //bookmarks folder details
    public static final int DELETABLE = 0;
    /**
     * Values stored in is_deletable. The folder ids are fixed rows: root 0, bookmarks 1, sync 2.
     * DELETABLE and ROOT_FOLDER_ID are both 0 but mean different things.
     */
    public static final int NOT_DELETABLE = 1;
    public static final int ROOT_FOLDER_ID = 0;
    public static final int BOOKMARK_FOLDER_ID = 1;
    public static final int SYNC_FOLDER_ID = 2;

    //tree root position
    public static final int ROOT = 0;

    // Show Bookmarks screen is shown which can be used to manage bookmarks
    public static final int VIEW_BOOKMARKS_SCREEN = 0;
    // New bookmark is being added, hence edit view should be used to modify
    // bookmark name and folder
    public static final int ADD_BOOKMARKS_SCREEN = 1;
    // Existing bookmark is being edited, hence edit view should be used to
    // modify bookmark name and folder
    public static final int EDIT_BOOKMARKS_SCREEN = 2;
    // Folder is being edited, hence folder view should be used to modify the
    // folder name
    public static final int MOVE_FOLDERS_SCREEN = 3;


    //Bookmarks JSON Keys
    public static final String BOOKMARKS_KEY = "bookmarks";
    /**
     * Field names of each entry in the "bookmarks" JSON array.
     */
    public static final String BOOKMARKS_NAME_KEY = "name";
    public static final String BOOKMARKS_URL_KEY = "url";
    public static final String BOOKMARKS_SECURE_KEY = "secure";

    /*
     * Content URI posted by the content provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /*
     * Bookmarks Table related fields
     */
    public static class Bookmarks
    {
        public static final String TABLE_NAME 			  = "bookmarks";
        public static final String ID                     = "_id";
        public static final String TITLE                  = "title";
        public static final String URL                    = "url";
        public static final String PARENT                 = "parent";
        public static final String IS_FOLDER              = "is_folder";
        public static final String IS_SECURE              = "is_secure";
        public static final String IS_DELETABLE           = "is_deletable";

        public static final Uri CONTENT_URI = Uri
                .parse(BookmarkContract.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * MIME types for a single bookmark row and for the whole collection.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/bookmark";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/bookmark";

        /**
         * URI of one row: uid 42 gives CONTENT_URI + "/42".
         */
        public static Uri buildBlockUri(long uid) {
            return ContentUris.withAppendedId(CONTENT_URI, uid);
        }
    }
}
