/*
 * Wraps a ContentResolver to insert, update, delete and read rows of the bookmarks table at
 * BookmarkContract.Bookmarks.CONTENT_URI. Folders and bookmarks share that table: is_folder tells
 * them apart, and each row's parent id gives the nesting. Writes build a ContentValues and hand it
 * straight to the resolver. Reads build a selection string by concatenating integer ids, copy
 * every column of each cursor row into a BookMarkDbEntry, and close the cursor in a finally block.
 * deleteFolder walks the tree through getAllChilds, and getSortedBookmarks combines getAllFolders
 * and getAllBookmarks so that folders come before bookmarks.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.selnenia.ddpsl.settings.BookmarkContract;

import java.util.ArrayList;

/**
 * This class contains methods which handles CRUD operations on bookmarks
 * database
 */

public class BookMarksDbInterface {

	/**
	 * Resolver supplied by the caller; every method goes through it, and the class keeps no other
	 * state.
	 */
	private ContentResolver mContentResolver;

	public BookMarksDbInterface(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	/**
	 * create Folder
	 * 
	 * @param title
	 */
	public void createFolder(String title, int parentId, int isDeletable) {

		// No url or is_secure value is put here, so those columns get whatever default the insert
		// path applies; isDeletable is stored as given, and getSortedBookmarks later filters
		// folders on it being 0.
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("is_folder", 1);
		cv.put("parent", parentId);
		cv.put("is_deletable", isDeletable);
		mContentResolver.insert(BookmarkContract.Bookmarks.CONTENT_URI, cv);

	}

	/**
	 * add bookmark
	 * 
	 * @param title
	 * @param url
	 */
	public void addBookMark(String title, String url, int secure) {
		// The parent is always SYNC_FOLDER_ID and the row is always deletable; insertBookMark is the variant
		// that takes the parent and deletable flag.
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("url", url);
		cv.put("is_folder", 0);
		cv.put("parent", BookmarkContract.SYNC_FOLDER_ID);
		cv.put("is_deletable", 1);
		cv.put("is_secure", secure);

		mContentResolver.insert(BookmarkContract.Bookmarks.CONTENT_URI, cv);

	}

	/**
	 * Unlike addBookMark, the caller chooses the parent and the deletable flag, while is_secure is
	 * always set to BookmarkContract.NON_SECURE.
	 */
	public void insertBookMark(String title, String url, int parent_id,
			int deletable) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("url", url);
		cv.put("is_folder", 0);
		cv.put("parent", parent_id);
		cv.put("is_deletable", deletable);
		cv.put("is_secure", BookmarkContract.NON_SECURE);

		mContentResolver.insert(BookmarkContract.Bookmarks.CONTENT_URI, cv);

	}

	/**
	 * 
	 * @param id
	 *            id of the bookmark to be renamed
	 * @param name
	 *            new name to be set
	 * 
	 */
	public void renameFolder(int id, String name) {

		// Only the title changes, and nothing checks is_folder, so this renames a bookmark row
		// just as well as a folder.
		ContentValues cv = new ContentValues();
		cv.put("title", name);

		mContentResolver.update(BookmarkContract.Bookmarks.CONTENT_URI, cv,
				"_id" + "=" + id, null);
	}

	/**
	 * edit a bookmark
	 * 
	 * @param name
	 * @param url
	 * @param id
	 * @param parent
	 */
	public void editBookmark(String name, String url, int id, int parent) {

		// Title, url and parent are replaced together; is_folder, is_deletable and is_secure keep
		// their stored values.
		ContentValues cv = new ContentValues();
		cv.put("title", name);
		cv.put("url", url);
		cv.put("parent", parent);

		mContentResolver.update(BookmarkContract.Bookmarks.CONTENT_URI, cv,
				"_id" + "=" + id, null);

	}

	public void moveFolder(int id, int new_parent) {

		// Only this row's parent changes; its children still point at its unchanged _id, so the
		// whole subtree moves with it.
		ContentValues cv = new ContentValues();

		cv.put("parent", new_parent);
		mContentResolver.update(BookmarkContract.Bookmarks.CONTENT_URI, cv,
				"_id" + "=" + id, null);

	}

	public void deleteFolder(int id) {

		// getAllChilds returns both folders and bookmarks, and recursing on a bookmark finds no
		// children and just deletes its row. For example, folder 5 holds bookmark 7 and folder 8,
		// and folder 8 holds bookmark 9; if the query returns children in that order, the
		// deletions go 7, 9, 8, 5.
		ArrayList<BookMarkDbEntry> bookMarkDbEntryList = getAllChilds(id);

		// children are removed recursively before the entry itself
		for (int i = 0; i < bookMarkDbEntryList.size(); i++) {
			deleteFolder(bookMarkDbEntryList.get(i).mId);
		}

		// The entry is removed only after its whole subtree; is_deletable is not consulted here.
		mContentResolver.delete(BookmarkContract.Bookmarks.CONTENT_URI,
				"_id" + "=" + id, null);

	}

	/**
	 * 
	 * @param folder_id
	 *            id of a folder of which details are retrived
	 * @return BookMarkDbEntry of that folder
	 */

	public BookMarkDbEntry getFolderDetails(int folder_id) {

		// When no row matches or the cursor is null, a fresh BookMarkDbEntry with default field
		// values is returned rather than null, so callers cannot detect a missing id by a null
		// check.
		Cursor cursor = mContentResolver.query(
				BookmarkContract.Bookmarks.CONTENT_URI, null, "_id="
						+ folder_id, null, null);
		BookMarkDbEntry entry = new BookMarkDbEntry();
		try {

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// Every row overwrites the same entry, so if several rows matched, the last
					// one read would win.
					do {
						int column_id = cursor.getColumnIndex("_id");
						int column_title = cursor.getColumnIndex("title");
						int column_url = cursor.getColumnIndex("url");
						int column_isfolder = cursor.getColumnIndex("is_folder");
						int column_parent = cursor.getColumnIndex("parent");
						int column_isdeletable = cursor
								.getColumnIndex("is_deletable");
						int column_issecure = cursor.getColumnIndex("is_secure");

						entry.mId = cursor.getInt(column_id);
						entry.mTitle = cursor.getString(column_title);
						entry.mUrl = cursor.getString(column_url);
						entry.mIsFolder = cursor.getInt(column_isfolder);
						entry.mParent = cursor.getInt(column_parent);
						entry.mIsDeletable = cursor.getInt(column_isdeletable);
						entry.mIsSecure = cursor.getInt(column_issecure);

					} while (cursor.moveToNext());

				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return entry;
	}

	/**
	 * 
	 * @param parent_id
	 *            Folder of which child folders are retrived
	 * @return ArrayList containing BookMarkDbEntry objects representing
	 *         folders
	 */
	public ArrayList<BookMarkDbEntry> getAllFolders(int parent_id) {
		// Matches only direct children of parent_id with is_folder=1; the result is an empty list,
		// never null, when nothing matches or the cursor is null.
		Cursor cursor = mContentResolver.query(
				BookmarkContract.Bookmarks.CONTENT_URI,
				null,
				"parent" + "=" + parent_id + " AND "
						+ "is_folder" + "=1", null,
				null);

		ArrayList<BookMarkDbEntry> list = new ArrayList<BookMarkDbEntry>();
		try {

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int column_id = cursor.getColumnIndex("_id");
						int column_title = cursor.getColumnIndex("title");
						int column_url = cursor.getColumnIndex("url");
						int column_isfolder = cursor.getColumnIndex("is_folder");
						int column_parent = cursor.getColumnIndex("parent");
						int column_isdeletable = cursor
								.getColumnIndex("is_deletable");
						int column_issecure = cursor.getColumnIndex("is_secure");
						BookMarkDbEntry entry = new BookMarkDbEntry();
						entry.mId = cursor.getInt(column_id);
						entry.mTitle = cursor.getString(column_title);
						entry.mUrl = cursor.getString(column_url);
						entry.mIsFolder = cursor.getInt(column_isfolder);
						entry.mParent = cursor.getInt(column_parent);
						entry.mIsDeletable = cursor.getInt(column_isdeletable);
						entry.mIsSecure = cursor.getInt(column_issecure);
						list.add(entry);
					} while (cursor.moveToNext());

				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * 
	 * @param parent_id
	 *            Folder of which child bookmarks are retrived
	 * @return ArrayList containing BookMarkDbEntry objects representing
	 *         bookmarks
	 */

	public ArrayList<BookMarkDbEntry> getAllBookmarks(int parent_id) {
		// Same as getAllFolders but with is_folder=0, so only the bookmarks directly under
		// parent_id are returned.
		Cursor cursor = mContentResolver.query(
				BookmarkContract.Bookmarks.CONTENT_URI,
				null,
				"parent" + "=" + parent_id + " AND "
						+ "is_folder" + "=0", null,
				null);

		ArrayList<BookMarkDbEntry> list = new ArrayList<BookMarkDbEntry>();
		try {

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int column_id = cursor.getColumnIndex("_id");
						int column_title = cursor.getColumnIndex("title");
						int column_url = cursor.getColumnIndex("url");
						int column_isfolder = cursor.getColumnIndex("is_folder");
						int column_parent = cursor.getColumnIndex("parent");
						int column_isdeletable = cursor
								.getColumnIndex("is_deletable");
						int column_issecure = cursor.getColumnIndex("is_secure");
						BookMarkDbEntry entry = new BookMarkDbEntry();
						entry.mId = cursor.getInt(column_id);
						entry.mTitle = cursor.getString(column_title);
						entry.mUrl = cursor.getString(column_url);
						entry.mIsFolder = cursor.getInt(column_isfolder);
						entry.mParent = cursor.getInt(column_parent);
						entry.mIsDeletable = cursor.getInt(column_isdeletable);
						entry.mIsSecure = cursor.getInt(column_issecure);
						list.add(entry);
					} while (cursor.moveToNext());

				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * 
	 * @return ArrayList of all secure bookmarks
	 */
	public ArrayList<BookMarkDbEntry> getAllSecureBookmarks() {
		// Not limited to any folder: secure bookmarks are collected from every parent, and folder
		// rows are excluded even if their is_secure is 1.
		Cursor cursor = mContentResolver.query(
				BookmarkContract.Bookmarks.CONTENT_URI,
				null,
				"is_secure" + "=1 AND "
						+ "is_folder" + "=0", null,
				null);

		ArrayList<BookMarkDbEntry> list = new ArrayList<BookMarkDbEntry>();
		try {

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int column_id = cursor.getColumnIndex("_id");
						int column_title = cursor.getColumnIndex("title");
						int column_url = cursor.getColumnIndex("url");
						int column_isfolder = cursor.getColumnIndex("is_folder");
						int column_parent = cursor.getColumnIndex("parent");
						int column_isdeletable = cursor
								.getColumnIndex("is_deletable");
						int column_isSecure = cursor.getColumnIndex("is_secure");
						BookMarkDbEntry entry = new BookMarkDbEntry();
						entry.mId = cursor.getInt(column_id);
						entry.mTitle = cursor.getString(column_title);
						entry.mUrl = cursor.getString(column_url);
						entry.mIsFolder = cursor.getInt(column_isfolder);
						entry.mParent = cursor.getInt(column_parent);
						entry.mIsDeletable = cursor.getInt(column_isdeletable);
						entry.mIsSecure = cursor.getInt(column_isSecure);

						list.add(entry);
					} while (cursor.moveToNext());

				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * 
	 * @param parent_id
	 *            Folder of which child bookmarks/folders are retrived
	 * @param authorizedfoldersinlist
	 *            if true, only non-deletable folders are listed before the
	 *            bookmarks; otherwise all folders are listed before the
	 *            bookmarks
	 * @return ArrayList containing BookMarkDbEntry objects representing
	 *         bookmarks/folders
	 */

	public ArrayList<BookMarkDbEntry> getSortedBookmarks(int parent_id,
			boolean authorizedfoldersinlist) {

		// Runs two queries and appends their results, folders first; within each group the order
		// is whatever the cursor returns, with no sorting by title. For example, a parent holding
		// folder A (is_deletable 0), folder B (is_deletable 1) and bookmark C gives [A, C] when
		// the flag is true and [A, B, C] when it is false.
		ArrayList<BookMarkDbEntry> sorted_list = new ArrayList<BookMarkDbEntry>();

		if (authorizedfoldersinlist == true) {

			ArrayList<BookMarkDbEntry> child_folder_list = getAllFolders(parent_id);
			for (int i = 0; i < child_folder_list.size(); i++) {
				if (child_folder_list.get(i).mIsDeletable == 0) {
					sorted_list.add(child_folder_list.get(i));
				}
			}
			ArrayList<BookMarkDbEntry> child_bookmark_list = getAllBookmarks(parent_id);

			for (int i = 0; i < child_bookmark_list.size(); i++) {
				sorted_list.add(child_bookmark_list.get(i));
			}
		} else {
			ArrayList<BookMarkDbEntry> child_folder_list = getAllFolders(parent_id);
			for (int i = 0; i < child_folder_list.size(); i++) {
				sorted_list.add(child_folder_list.get(i));
			}
			ArrayList<BookMarkDbEntry> child_bookmark_list = getAllBookmarks(parent_id);

			for (int i = 0; i < child_bookmark_list.size(); i++) {
				sorted_list.add(child_bookmark_list.get(i));
			}

		}
		return sorted_list;
	}

	/**
	 * 
	 * @param parent_id
	 *            Folder of which the direct children are retrived
	 * @return ArrayList containing BookMarkDbEntry objects representing the
	 *         direct child bookmarks/folders
	 */

	public ArrayList<BookMarkDbEntry> getAllChilds(int parent_id) {
		// No is_folder filter, so folders and bookmarks are both returned; deleteFolder recurses
		// over this list and the folder adapter counts it.
		Cursor cursor = mContentResolver
				.query(BookmarkContract.Bookmarks.CONTENT_URI, null,
						"parent" + "=" + parent_id,
						null, null);
		ArrayList<BookMarkDbEntry> list = new ArrayList<BookMarkDbEntry>();

		try {
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						int column_id = cursor.getColumnIndex("_id");
						int column_title = cursor.getColumnIndex("title");
						int column_url = cursor.getColumnIndex("url");
						int column_isfolder = cursor.getColumnIndex("is_folder");
						int column_parent = cursor.getColumnIndex("parent");
						int column_isdeletable = cursor
								.getColumnIndex("is_deletable");
						int column_issecure = cursor.getColumnIndex("is_secure");

						BookMarkDbEntry bookMarkDbEntry = new BookMarkDbEntry();

						bookMarkDbEntry.mId = cursor.getInt(column_id);
						bookMarkDbEntry.mTitle = cursor.getString(column_title);
						bookMarkDbEntry.mUrl = cursor.getString(column_url);
						bookMarkDbEntry.mIsFolder = cursor
								.getInt(column_isfolder);
						bookMarkDbEntry.mParent = cursor.getInt(column_parent);
						bookMarkDbEntry.mIsDeletable = cursor
								.getInt(column_isdeletable);
						bookMarkDbEntry.mIsSecure = cursor
								.getInt(column_issecure);

						list.add(bookMarkDbEntry);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

}
