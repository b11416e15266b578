/*
 * List adapter that shows a folder's child folders and bookmarks as rows and lets the user pick a
 * folder by tapping it. The selected id lives in the static mCurrentFolderId, which starts at
 * BOOKMARK_FOLDER_ID and is shared by all adapter instances. getView binds each row through a
 * ViewHolder kept as the view's tag, and each folder row starts a GetChildCountTask that counts
 * children off the main thread and writes the count into that holder. updateList swaps the backing
 * list without calling notifyDataSetChanged, so the caller must do that.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.BookmarkContract;

import java.util.ArrayList;

public class BookmarkFolderAdapter extends BaseAdapter {

	ArrayList<BookMarkDbEntry> mData;
	LayoutInflater mInflater;
	static int mCurrentFolderId = BookmarkContract.BOOKMARK_FOLDER_ID;
	BookMarksDbInterface mBookmarkDbInterface;
	BookMarkDbEntry bookMarkDbEntry;
	Activity mActivity;
	static int mScreenId;

	public BookmarkFolderAdapter(final Activity activity,
			BookMarksDbInterface bookMarksDbInterface,
			ArrayList<BookMarkDbEntry> data, LayoutInflater inflater) {
		mData = data;
		mInflater = inflater;
		mBookmarkDbInterface = bookMarksDbInterface;
		mActivity = activity;

	}

	@Override
	public int getCount() {
		int size = 0;
		if (mData != null) {
			size = mData.size();
		}
		return size;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the entry; click handling reads the entry
		// from the row layout's tag instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		// This field is reassigned on every getView call, which is why the click listener takes
		// its entry from v.getTag() rather than from the field.
		this.bookMarkDbEntry = mData.get(position);
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bookmark_list_item, null);
			holder.id = this.bookMarkDbEntry.mId;
			holder.icon = (ImageView) convertView
					.findViewById(R.id.bookmark_image);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.list_row_text);
			holder.tvCount = (TextView) convertView
					.findViewById(R.id.folder_count);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.lay_list_item);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.select_bookmark_checkbox);
			holder.checkBox.setVisibility(View.GONE);

		}

		// Refreshed on every bind, including for recycled views, so that a count task started for
		// an earlier folder can tell that the row now shows another entry.
		holder.id = this.bookMarkDbEntry.mId;
		if (this.bookMarkDbEntry.mIsFolder == 1) {

			// the currently selected folder is highlighted
			if (mCurrentFolderId == this.bookMarkDbEntry.mId) {
				holder.layout.setBackgroundResource(R.color.dell_blue);
			} else {
				holder.layout.setBackgroundResource(R.color.light_grey_1);
			}

			holder.icon.setImageResource(R.drawable.ic_files_folder_dark);
			holder.tvName.setText(this.bookMarkDbEntry.mTitle);

			String s = "Bookmarks";
			// The string passed to execute is ignored by doInBackground; only the holder and
			// folder id given to the constructor matter.
			new GetChildCountTask(holder, this.bookMarkDbEntry.mId)
					.execute(s);

		} else {
			holder.icon.setImageResource(R.drawable.ic_files_bookmark_dark);
			holder.layout.setBackgroundResource(R.color.light_grey_1b);
			holder.tvName.setText(this.bookMarkDbEntry.mTitle);
			// Bookmark rows hide the count, while folder rows leave it to the task, so a recycled
			// folder row keeps its previous count visibility until the task finishes.
			holder.tvCount.setVisibility(View.GONE);

		}
		holder.layout.setTag(this.bookMarkDbEntry);

		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BookMarkDbEntry mbm = (BookMarkDbEntry) v.getTag();

				if (mbm.mIsFolder == 1) {
					// Tapping a folder only moves the highlight, without changing the list
					// contents; notifyDataSetChanged rebinds the visible rows, which starts a new
					// count task for each visible folder.
					mCurrentFolderId = mbm.mId;
					notifyDataSetChanged();
				}

			}
		});

		convertView.setTag(holder);

		return convertView;
	}

	public void handleBackButton() {
		mActivity.finish();
	}

	public void updateList(ArrayList<BookMarkDbEntry> list) {
		// The caller must call notifyDataSetChanged afterwards for the list view to show the new
		// data.
		this.mData = list;
	}

	static public void setScreenId(int screen) {
		mScreenId = screen;
	}

	class ViewHolder {

		ImageView icon;
		TextView tvName;
		int id;
		TextView tvCount;
		CheckBox checkBox;
		LinearLayout layout;

	}

	/**
	 * Counts the direct children of a folder in the background and shows the
	 * count in the row.
	 */
	public class GetChildCountTask extends AsyncTask<String, Integer, Integer> {

		ViewHolder mHolder = null;
		int mFolderId = 0;

		public GetChildCountTask(ViewHolder holder, int folder_id) {
			mHolder = holder;
			mFolderId = folder_id;
		}

		@Override
		protected Integer doInBackground(String... params) {
			ArrayList<BookMarkDbEntry> list = mBookmarkDbInterface
					.getAllChilds(mFolderId);
			// Counts only direct children, folders and bookmarks alike, so a folder holding two
			// bookmarks and one subfolder shows 3.
			return list.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Drops stale results. For example, if the row bound to folder 4 is recycled for
			// folder 9 before this task finishes, holder.id is 9, not 4, and the count for folder
			// 4 is not written into it.
			if (mHolder.id != mFolderId) {
				return;
			}
			int count = result;
			if (count > 0) {
				mHolder.tvCount.setVisibility(View.VISIBLE);
				mHolder.tvCount.setText("" + count);
			} else {
				mHolder.tvCount.setVisibility(View.GONE);
			}
		}
	}

}
