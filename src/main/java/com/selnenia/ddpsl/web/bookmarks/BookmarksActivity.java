/*
 * Shows the bookmark list in a list fragment and runs each database change (edit, create, rename,
 * delete, move) on an AsyncTask. Each task's doInBackground writes through the shared
 * BookMarksDbInterface and re-reads a sorted list, and its onPostExecute hands that list to the
 * list adapter on the UI thread. The SCREEN_ID extra picks the mode: 0 shows the editable list,
 * while 1 and 3 show a folder picker built by ShowBookmarkListTask. Mode, selection and
 * current-folder state live in static fields of BookmarkListAdapter and BookmarkFolderAdapter, so
 * a picker instance and the list instance see the same values. Picker answers return through
 * onActivityResult as a Key extra of SET_FOLDER or MOVE_FOLDER.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.BookmarkContract;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;

import java.util.ArrayList;

/**
 * Maintains the Bookmarks functionalities
 * 
 *
 */
public class BookmarksActivity extends SecureLifecycleActivity {
	/**
	 * Fragment found by R.id.filelist; it gets the list adapter in mode 0 and a folder adapter in
	 * modes 1 and 3.
	 */
	ListFragment mList = null;
	
	/**
	 * Assigned only in onCreate when the mode is 0, yet every task except ShowBookmarkListTask
	 * writes its result into it.
	 */
	BookmarkListAdapter mBookmarkListAdapter;
	BookmarkFolderAdapter mBookmarkFolderAdapter;
	
	/**
	 * Created in onCreate before any task starts; background threads and the UI thread share this
	 * one instance.
	 */
	BookMarksDbInterface mBookmarkDbInterface;
	
	// 0 = regular, 1 = folder select, 2 = action mode, 3 = move folder
	int mScreenId = 0;
	/**
	 * Static, so it outlives the activity: onCreate reopens selection mode when it is still set,
	 * and the move and delete tasks finish it.
	 */
	static ActionMode mActionMode;
	
	/**
	 * Moves each listed id into the folder last chosen in the picker, which is read from the
	 * static BookmarkFolderAdapter.mCurrentFolderId, then reloads the root level.
	 */
	public class MoveFolderTask extends AsyncTask<String, Integer, Integer>
	{
		ArrayList<Integer> mMoveList = null;
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		public MoveFolderTask(ArrayList<Integer> list)
		{
			mMoveList = list;
		}
		protected Integer doInBackground(String...args)
		{
			
			for (int i = 0; i < mMoveList.size(); i++)
			{
				int id = mMoveList.get(i);
				// The target folder is read here on the worker thread, so the reset to root must
				// stay in onPostExecute, after this loop has run.
				mBookmarkDbInterface.moveFolder(id, BookmarkFolderAdapter.mCurrentFolderId);
			}
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(BookmarkContract.BOOKMARK_FOLDER_ID, false);
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Resets the picker to root so that the next picker opens at the top level.
			BookmarkFolderAdapter.mCurrentFolderId = BookmarkContract.BOOKMARK_FOLDER_ID;
			// Returns to mode 0 before selection mode ends; this call assumes selection mode is
			// still active.
			BookmarkListAdapter.setScreenId(0);
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
			BookmarksActivity.mActionMode.finish();
		}
	}
	
	/**
	 * Saves a bookmark's new title, URL and parent, then reloads the root level rather than the
	 * parent folder.
	 */
	public class EditBookmarkTask extends AsyncTask<String, Integer, Integer>
	{
		String mTitle = null;
		String mUrl = null;
		int mBookmarkId = 0;
		int mNewParent = 0;
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		public EditBookmarkTask(String title, String url, int bookmarkId, int parent)
		{
			mTitle = title;
			mUrl = url;
			mBookmarkId = bookmarkId;
			mNewParent = parent;
		}
		
		protected Integer doInBackground(String...values)
		{	
			mBookmarkDbInterface.editBookmark(mTitle, mUrl, mBookmarkId, mNewParent);
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(BookmarkContract.BOOKMARK_FOLDER_ID, false);
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
		}
	}
	
	public void editBookmark(String title, String url, int newParent, int bookmarkId)
	{
		// The argument order differs from the constructor: editBookmark takes newParent before
		// bookmarkId and swaps them here.
		new EditBookmarkTask(title, url, bookmarkId, newParent).execute("");
	}
	
	/**
	 * Deletes each checked entry by its id, then reloads the folder that was open when the task
	 * started.
	 */
	public class DeleteFolderTask extends AsyncTask<String, Integer, Integer>
	{
		int mCurrentFolderId = 0;
		ArrayList<BookMarkDbEntry> mCheckedItemsList = null;
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		public DeleteFolderTask(int folderId, ArrayList<BookMarkDbEntry> list)
		{
			
			mCurrentFolderId = folderId;
			mCheckedItemsList = list;
		}
		protected Integer doInBackground(String...id)
		{
			for (int i = 0; i < mCheckedItemsList.size(); i++)
			{
				int entryId = mCheckedItemsList.get(i).mId;
				mBookmarkDbInterface.deleteFolder(entryId);
			}
			
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(mCurrentFolderId, false);
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// The task holds this same static list object, passed by reference in deleteFolder, so
			// it may be cleared only after the loop has finished.
			BookmarkListAdapter.mCheckedItemsList.clear();
			// The checked count returns to 0 along with the list, so a later selection title
			// counts from zero.
			BookmarkListAdapter.mChecked = 0;
			BookmarksActivity.mActionMode.finish();
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
		}
	}
	
	public void deleteFolder()
	{
		
		new DeleteFolderTask(BookmarkListAdapter.mCurrentFolderId, BookmarkListAdapter.mCheckedItemsList).execute("");
	}
	
	
	/**
	 * Creates the named folder inside the folder open at call time, then reloads that level so the
	 * new folder appears.
	 */
	public class CreateFolderTask extends AsyncTask<String, Integer, Integer>
	{
		int mCurrentFolderId = 0;
		String mFolderName = null;
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		public CreateFolderTask(int folderId, String name)
		{
			mCurrentFolderId = folderId;
			mFolderName = name;
		}
		protected Integer doInBackground(String...args )
		{	
			mBookmarkDbInterface.createFolder(mFolderName, mCurrentFolderId, 0);
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(mCurrentFolderId, false);
			return null;
		}
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
		}
	}
	public void createFolder(String name)
	{
		new CreateFolderTask(BookmarkListAdapter.mCurrentFolderId, name).execute("");
	}
	
	
	/**
	 * Loads the root list with true, where every other call passes false, and builds a fresh
	 * BookmarkFolderAdapter for the picker modes.
	 */
	public class ShowBookmarkListTask extends AsyncTask<String, Integer, Integer>
	{
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		Activity mAcitivity = null;
		
		public ShowBookmarkListTask(Activity activity)
		{
			mAcitivity = activity;
		}

		protected Integer doInBackground(String...value)
		{			
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(BookmarkContract.BOOKMARK_FOLDER_ID, true);
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mBookmarkFolderAdapter = new BookmarkFolderAdapter(mAcitivity, mBookmarkDbInterface, mBookMarkDetailsList, 
					(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// The fragment is looked up only after the load; if it is missing, the adapter is
			// built but never shown.
			mList = (ListFragment) getFragmentManager().findFragmentById(R.id.filelist);
			
			if (mList != null)
			{
				mList.setListAdapter(mBookmarkFolderAdapter);
			}
		}
		
	}
	
	
	/**
	 * Rebuilds the list with expanded folders reopened through getUpdatedBookmarkList; onResume
	 * runs it in mode 0.
	 */
	public class UpdateBookmarkListTask extends AsyncTask<String, Integer, Integer>
	{
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		
		protected Integer doInBackground(String...  params)
		{
			mBookMarkDetailsList = getUpdatedBookmarkList();
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * In mode 0 the list loads on the UI thread here, and onResume then reloads it again in the
	 * background. The DB interface must exist before that first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bookmark);
		
		setupActionBar();	
		int screenId = getIntent().getIntExtra("SCREEN_ID", 0);
		mScreenId = screenId;
		// The mode is copied to the adapter's static field, which onCreateOptionsMenu reads.
		BookmarkListAdapter.setScreenId(screenId);
		
		if ((mScreenId == 3) && (mActionBar != null))
		{
			ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("MOVE_LIST");
			// The title puts the number of items being moved between two string resources; for
			// example, 2 ids give that count between the two strings.
			mActionBar.setTitle(getString(R.string.bookmarks_move) + list.size() + getString(R.string.bookmarks_items_to_here));
		}
		
		mBookmarkDbInterface = new BookMarksDbInterface(getContentResolver());
		
		
		if (mScreenId == 0)
		{
			ArrayList<BookMarkDbEntry> bookmarksList = getUpdatedBookmarkList();
			mBookmarkListAdapter = new BookmarkListAdapter(this, mBookmarkDbInterface, bookmarksList, 
					(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));	
			mList = (ListFragment) getFragmentManager().findFragmentById(R.id.filelist);
			if (mList != null && mBookmarkListAdapter != null)
			{
				mList.setListAdapter(mBookmarkListAdapter);
				// A static action mode that survived recreation means a selection was active, so
				// selection mode is restarted over the new adapter.
				if (mActionMode != null && mScreenId != 3)
				{
					mActionMode = startActionMode(new ActionModeCallback(this, mBookmarkListAdapter));
					// The title uses the static checked count for both plural selection and
					// formatting; for example, 3 checked items pick the plural form for 3.
					mActionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.bookmarks_selected, BookmarkListAdapter.mChecked, BookmarkListAdapter.mChecked));
					BookmarkListAdapter.setScreenId(2);
				}
			}
		}
		else if (mScreenId == 1 || mScreenId == 3)
		{
			new ShowBookmarkListTask(this).execute("");
		}	
	}
	
	/**
	 * mActionBar comes from the superclass; when it is null, this method does nothing and onCreate
	 * skips the move title.
	 */
	@Override
	public void setupActionBar()
	{
		if (mActionBar != null)
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setTitle(getString(R.string.bookmarks_title));
			showActionBar();
		}
	}
	

	/**
	 * Closes any open selection mode when the pin view appears.
	 */
	@Override
	public void pinViewShown()
	{
		if (mActionMode != null)
		{
			mActionMode.finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("BookmarksActivity", "Inside onResume");
		if (mScreenId == 0)
		{
			new UpdateBookmarkListTask().execute("");
		}
	}
	/**
	 * Loads the root level and, for each folder listed in the static expanded list, inserts its
	 * children right after it and marks it expanded. The loop re-reads size(), so the inserted
	 * children are visited too, and an expanded subfolder opens in turn. Example: [A, B], with A
	 * expanded and holding a1 and a2, becomes [A, a1, a2, B], and the loop continues at a1.
	 */
	private ArrayList<BookMarkDbEntry> getUpdatedBookmarkList()
	{
		ArrayList<BookMarkDbEntry> list = null;
		
		list = mBookmarkDbInterface.getSortedBookmarks(BookmarkContract.BOOKMARK_FOLDER_ID, false);
		for (int i = 0; i < list.size(); i++)
		{
			
			if (list.get(i).mIsFolder == 1)
			{
				
				int index  = isItemExpanded(list.get(i).mId);
				
				if (index != -1)
				{
					
					// Children are fetched from the database only when the entry has none loaded.
					if (list.get(i).mChildren == null)
					{
						ArrayList<BookMarkDbEntry> childsList = mBookmarkDbInterface.getAllChilds(list.get(i).mId);
						list.get(i).setChildren(childsList);
					}
					
					if ((list.get(i).mChildren != null) && (list.get(i).mChildren.size() > 0))
					{
						// The guard stops a folder's children from being inserted a second time.
						if (list.get(i).mIsExpanded == false)
						{
							// Re-expand the folder: insert its children and refresh the expanded entry
							list.addAll(i+1, list.get(i).mChildren);
							list.get(i).mIsExpanded = true;
							// The stale entry is swapped for this list's object at the same
							// position, so the expanded list refers to objects in the current
							// list.
							BookmarkListAdapter.mExpandedItemsList.remove(index);
							BookmarkListAdapter.mExpandedItemsList.add(index, list.get(i));
							
						}
					}
				}
			} 
		}
		
		return list;
		
	}
	/**
	 * The static expanded list would otherwise survive finish, so the next opening would show
	 * those folders expanded.
	 */
	@Override
	public void onBackPressed() 
	{
		BookmarkListAdapter.mExpandedItemsList.clear();
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	
		// This reads the adapter's static mode, not mScreenId, so mode 2 (set when selection mode
		// restarts) shows the same menu as mode 0. Any other mode value inflates nothing but still
		// returns true.
		if ((BookmarkListAdapter.mScreenId == 0) 
				|| (BookmarkListAdapter.mScreenId == 2))
		{
			getMenuInflater().inflate(R.menu.browser_bookmark_new_folder, menu);
		}
		else if (BookmarkListAdapter.mScreenId == 1)
		{
			getMenuInflater().inflate(R.menu.browser_bookmark_select, menu);
		}
		else if (BookmarkListAdapter.mScreenId == 3)
		{
			getMenuInflater().inflate(R.menu.browser_move_folder_select, menu);
		}
		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_new_folder:
				DialogFragment fragment = CreateFolderDialog.newInstance();

				fragment.show(getFragmentManager(), "Create_Folder_Dialog");					
				return true;
			
			case R.id.action_folder_select:
				Intent intent = new Intent();
				intent.putExtra("Key", "SET_FOLDER");
				// Only mode 1 adds FOLDER_ID and resets the picker to root; without FOLDER_ID, the
				// receiver reads the default 0.
				if (mScreenId == 1)
				{
					intent.putExtra("FOLDER_ID", BookmarkFolderAdapter.mCurrentFolderId);
					BookmarkFolderAdapter.mCurrentFolderId = BookmarkContract.BOOKMARK_FOLDER_ID;
				}
				setResult(RESULT_OK, intent);
				finish();
				return true;
				
			case android.R.id.home:
				onBackPressed();
				return true;
				
			case R.id.action_move_folder_select:
					
					// Returns the same MOVE_LIST it was started with. The chosen folder travels
					// through the static BookmarkFolderAdapter.mCurrentFolderId, which
					// MoveFolderTask reads.
					ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("MOVE_LIST");
					Intent in = new Intent();
					in.putExtra("Key", "MOVE_FOLDER");
					in.putExtra("MOVE_LIST", list);
					setResult(RESULT_OK, in);
					finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Renames the folder, then reloads the entry's parent level, where that folder is listed.
	 */
	public void renameFolder(String name, BookMarkDbEntry entry)
	{
		new RenameFolderTask(entry.mId,entry.mParent, name).execute("");
	}
	public class RenameFolderTask extends AsyncTask<String, Integer, Integer>
	{
		int mFolderId = 0;
		int mParentId = 0;
		String mFolderName = null;
		ArrayList<BookMarkDbEntry> mBookMarkDetailsList = null;
		public RenameFolderTask(int folderId, int parentId, String name)
		{
			mFolderId = folderId;
			mParentId = parentId;
			mFolderName = name;
		}
		
		protected Integer doInBackground(String...args )
		{			
			mBookmarkDbInterface.renameFolder(mFolderId, mFolderName);
			mBookMarkDetailsList = mBookmarkDbInterface.getSortedBookmarks(mParentId, false);
			return null;
		}
		
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mBookmarkListAdapter.updateList(mBookMarkDetailsList);
			mBookmarkListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts this activity in folder-picker mode 1 with request code 10; the choice comes back as
	 * SET_FOLDER in onActivityResult.
	 */
	public void showFolders(View view)
	{
		Intent intent = new Intent(getApplicationContext(), BookmarksActivity.class);
		intent.putExtra("SCREEN_ID", 1);
		startActivityForResult(intent, 10);
	}
	/**
	 * Linear search of the static expanded list by id; returns the position of the first match, or
	 * -1 when the id is absent.
	 */
	private int isItemExpanded(int id)
	{
		for (int i = 0; i < BookmarkListAdapter.mExpandedItemsList.size(); i++)
		{
			if (BookmarkListAdapter.mExpandedItemsList.get(i).mId == id)
			{
				return i;
			}
		}
		return -1;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 10 with RESULT_OK is handled; the Key is matched ignoring case.
		if (requestCode == 10 && resultCode == RESULT_OK)
		{
			
			String key = data.getStringExtra("Key");
			
			if (key.equalsIgnoreCase("SET_FOLDER"))
			{
				int folderId = data.getIntExtra("FOLDER_ID", 0);
				// The chosen folder goes to the edit fragment held statically in
				// BookmarkListAdapter, together with the DB interface it uses.
				BookmarkListAdapter.mEditBookmarkFrgment.setFolderData(folderId, mBookmarkDbInterface);
			}
			else if (key.equalsIgnoreCase("MOVE_FOLDER"))
			{
				ArrayList<Integer> moveList = data.getIntegerArrayListExtra("MOVE_LIST");
				new MoveFolderTask(moveList).execute("");
			}
		}
			
	}
	
	
	
	
}
