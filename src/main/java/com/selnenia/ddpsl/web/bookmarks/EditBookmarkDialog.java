/*
 * Shows a modal dialog for editing a bookmark's title and URL, prefilled from a folder entry and a
 * bookmark entry passed in through the fragment arguments. On save, it reads both fields and takes
 * the folder entry from the folder label's tag. It then resets the list adapter's screen id and
 * hands everything, with the bookmark's id from before editing, to the host BookmarksActivity's
 * editBookmark. One text watcher on both fields keeps save enabled only while neither is empty.
 * setFolderData loads a folder entry off the main thread and writes it into the label, so it needs
 * onCreateDialog to have built the view first.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

public class EditBookmarkDialog extends DialogFragment {

	View mBookMarkView;
	/**
	 * Filled by onCreateDialog from the arguments that newInstance sets; static, so the handlers
	 * read the entries of the most recently created dialog.
	 */
	static BookMarkDbEntry mFolderDetails;
	static BookMarkDbEntry mBookMarkDetails;
	EditText mTitle = null;
	EditText mUrl = null;
	/**
	 * Taken from the bookmark entry when the dialog is built and passed as the last argument to
	 * editBookmark; static, so each newly created dialog overwrites it.
	 */
	static int mPreviousBookmarkId;

	public EditBookmarkDialog() {
	}

	/**
	 * Stores both entries under the keys "folder" and "bookmark", which onCreateDialog reads back,
	 * so the keys on both sides must match.
	 */
	public static EditBookmarkDialog newInstance(BookMarkDbEntry folderDetails,
			BookMarkDbEntry bookMarkDetails) {
		EditBookmarkDialog wFrag = new EditBookmarkDialog();
		Bundle args = new Bundle();
		args.putSerializable("folder", folderDetails);
		args.putSerializable("bookmark", bookMarkDetails);
		wFrag.setArguments(args);
		return wFrag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read back from the arguments, which outlive the process while the static fields do not.
		mFolderDetails = (BookMarkDbEntry) getArguments().getSerializable("folder");
		mBookMarkDetails = (BookMarkDbEntry) getArguments().getSerializable("bookmark");
		// Recorded before the user can edit anything, so the save handler gets the id the dialog
		// opened with.
		mPreviousBookmarkId = mBookMarkDetails.mId;
		mBookMarkView = LayoutInflater.from(getActivity()).inflate(
				R.layout.edit_bookmark, null);
		mTitle = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
		mTitle.setText(mBookMarkDetails.mTitle);
		// Puts the cursor after the prefilled text instead of before it.
		mTitle.setSelection(mTitle.getText().length());

		mUrl = (EditText) mBookMarkView.findViewById(R.id.bookmark_url);
		mUrl.setText(mBookMarkDetails.mUrl);
		mUrl.setSelection(mUrl.getText().length());

		TextView folderName = (TextView) mBookMarkView
				.findViewById(R.id.bookmark_folder_name);
		folderName.setText(mFolderDetails.mTitle);
		// The tag holds the whole folder entry so the save handler can get its id;
		// GetFolderDetails later replaces both the text and the tag.
		folderName.setTag(mFolderDetails);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(this.mBookMarkView);
		builder.setCancelable(false)
				// Add action buttons
				.setTitle(getString(R.string.edit_bookmark))
				.setPositiveButton(getString(R.string.save_bookmark),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								String title = ((EditText) EditBookmarkDialog.this.mBookMarkView
										.findViewById(R.id.bookmark_title))
										.getText().toString();
								String url = ((EditText) EditBookmarkDialog.this.mBookMarkView
										.findViewById(R.id.bookmark_url))
										.getText().toString();
								// The folder comes from the tag rather than from mFolderDetails,
								// so a folder loaded later by setFolderData is the one saved.
								BookMarkDbEntry folderDetails = (BookMarkDbEntry) ((TextView) EditBookmarkDialog.this.mBookMarkView
										.findViewById(R.id.bookmark_folder_name))
										.getTag();
								Log.i("Browser", "Title:::::" + title);
								// The adapter's screen id is reset to 0 before the activity is
								// told about the edit.
								BookmarkListAdapter.setScreenId(0);
								((BookmarksActivity) EditBookmarkDialog.this
										.getActivity()).editBookmark(title,
										url, folderDetails.mId,
										mPreviousBookmarkId);
							}
						})
				.setNegativeButton(getString(R.string.cancel_save_bookmark),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
		final AlertDialog lDialog = builder.create();
		// Always show the soft keyboard while the dialog is open.
		lDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		TextWatcher mytextwatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher is shared and s does not say which field changed. An empty edited
				// field disables save at once; otherwise both fields are checked. For example,
				// with the URL empty, typing "a" into the title still leaves save disabled.
				if (s.toString().length() == 0) {
					lDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					// Saving needs both a title and a URL.
					if(EditBookmarkDialog.this.mTitle.getText().toString().equalsIgnoreCase("")
							|| EditBookmarkDialog.this.mUrl.getText().toString().equalsIgnoreCase("")) {
						lDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
					} else {
						lDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			}
		};
		// The same watcher is attached to both fields, so a change in either one re-evaluates the
		// save button.
		mUrl.addTextChangedListener(mytextwatcher);
		mTitle.addTextChangedListener(mytextwatcher);
		return lDialog;
	}

	/**
	 * Starts GetFolderDetails for the given folder id; doInBackground does not use the "Bookmarks"
	 * string it is passed.
	 */
	public void setFolderData(int folderId,
			BookMarksDbInterface bookmarkDbInterface) {
		GetFolderDetails getFolderDetails = new GetFolderDetails(folderId,
				bookmarkDbInterface);
		getFolderDetails.execute(new String[] { "Bookmarks" });

	}

	/**
	 * An inner class, not a static one, so that onPostExecute can reach this dialog's
	 * mBookMarkView.
	 */
	public class GetFolderDetails extends
			AsyncTask<String, Integer, BookMarkDbEntry> {
		private BookMarksDbInterface mBookmarkDbInterface = null;
		private int mFolderId = 0;

		public GetFolderDetails(int folderId,
				BookMarksDbInterface bookmarkDbInterface) {
			this.mFolderId = folderId;
			this.mBookmarkDbInterface = bookmarkDbInterface;
		}

		@Override
		protected BookMarkDbEntry doInBackground(String... folderName) {
			// The lookup runs on AsyncTask's background thread, so the database query does not
			// block the UI.
			BookMarkDbEntry folderDetails = mBookmarkDbInterface
					.getFolderDetails(mFolderId);
			return folderDetails;
		}

		@Override
		protected void onPostExecute(BookMarkDbEntry result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, where the label can be changed; it requires
			// mBookMarkView to have been inflated by onCreateDialog.
			TextView folderTitle = (TextView) EditBookmarkDialog.this.mBookMarkView
					.findViewById(R.id.bookmark_folder_name);
			folderTitle.setText(result.mTitle);
			folderTitle.setTag(result);
		}
	}

}
