/*
 * Shows a modal dialog for renaming a folder, with one title field prefilled from the folder entry
 * passed through the fragment arguments. On save, the entered text and that folder entry go to the
 * host BookmarksActivity's renameFolder. A text watcher disables save while the field is empty.
 * setFolderData writes a folder's title and entry into the view's folder label, so it works only
 * after onCreateDialog has inflated it.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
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

public class RenameFolderDialog extends DialogFragment {
	View mBookMarkView;
	/**
	 * Set by onCreateDialog from the arguments that newInstance sets; the save handler reads it,
	 * so the folder renamed is the one of the most recently created dialog.
	 */
	static BookMarkDbEntry mFolderDetails;
	
	public RenameFolderDialog() {}
	/**
	 * Stores the folder under "folder", the same key onCreateDialog reads it back from.
	 */
	public static RenameFolderDialog newInstance(BookMarkDbEntry folderDetails){
		RenameFolderDialog wFrag = new RenameFolderDialog();
		Bundle args = new Bundle();
		args.putSerializable("folder", folderDetails);
		wFrag.setArguments(args);
		return wFrag;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read back from the arguments, which outlive the process while the static field does not.
		mFolderDetails = (BookMarkDbEntry) getArguments().getSerializable("folder");
		mBookMarkView = LayoutInflater.from(getActivity()).inflate(R.layout.rename_bookmark, null);
		EditText title = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
		title.setText(mFolderDetails.mTitle);
		// Puts the cursor after the prefilled folder name.
		title.setSelection(title.getText().length());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mBookMarkView);		
		builder.setTitle(getString(R.string.bookmarks_rename_folder))
		.setCancelable(false)
		// Add action buttons
		.setPositiveButton(getString(R.string.save_bookmark), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Reads the text back from the view, because the local String named title hides
				// the EditText of the same name here.
				String title = ((EditText) mBookMarkView.findViewById(R.id.bookmark_title)).getText().toString();
				Log.i("Browser","Title:::::"+title);
				((BookmarksActivity) RenameFolderDialog.this.getActivity()).renameFolder(title, mFolderDetails);
			}
		})
		.setNegativeButton(getString(R.string.cancel_save_bookmark), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		final AlertDialog lDialog = builder.create();
		// Always show the soft keyboard while the dialog is open.
		lDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		title.addTextChangedListener(new TextWatcher() {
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
				// Only one field is involved, so its length alone decides. Deleting every
				// character disables save, and typing one character enables it again.
				if(s.toString().length() == 0) {
					lDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					lDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				}				
			}
		});
		return lDialog;
	}
	/**
	 * Sets the label's text and tag; nothing in this class reads the tag back.
	 */
	public void setFolderData(BookMarkDbEntry folderDetails) {
		TextView folderName = (TextView) mBookMarkView.findViewById(R.id.bookmark_folder_name);
		folderName.setText(folderDetails.mTitle);
		folderName.setTag(folderDetails);
	}
}
