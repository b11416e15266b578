/*
 * Asks for a folder name in an AlertDialog and, on Save, passes the text to the host
 * BookmarksActivity's createFolder, which creates it inside the folder currently open in the list.
 * A TextWatcher enables Save only while the name field holds at least one character, and Cancel
 * does nothing.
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
import android.widget.Button;
import android.widget.EditText;

import com.selnenia.ddpsl.R;

/**
 * Dialog implementation for creating a new folder
 * 
 *
 */

public class CreateFolderDialog extends DialogFragment
{
	/**
	 * Kept as a field so that the Save handler and onStart can reach the name field after
	 * onCreateDialog returns.
	 */
	View mBookMarkView;
	
	public static CreateFolderDialog newInstance() 
	{
		CreateFolderDialog dialogFragment = new CreateFolderDialog();
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Inflated with no parent, because the AlertDialog hosts the view through setView.
		mBookMarkView = LayoutInflater.from(getActivity()).inflate(R.layout.create_folder, null);
		final EditText title = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mBookMarkView);
		builder.setTitle(getString(R.string.bookmarks_new_folder))
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.save_bookmark), new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   EditText titleText = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
					   String titleString = titleText.getText().toString();
					   Log.i("Browser", "Title:::::" + titleString);
					   ((BookmarksActivity) getActivity()).createFolder(titleString);
				   }
			   })
			   .setNegativeButton(getString(R.string.cancel_save_bookmark), new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   
				   }
			   });
		final AlertDialog lDialog = builder.create();
		// Opens the soft keyboard as the dialog appears, ready for typing the name.
		lDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		title.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable mEditable)
			{
				// Only the length is checked, so a name made of spaces, such as " ", still enables
				// Save.
				if (mEditable.toString().length() == 0)
				{
					lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				else
				{
					lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
				
			}
		});
		return lDialog;
	}
	
	/**
	 * Dialog buttons exist only once the dialog is shown, so Save is set here from the current name
	 * instead of in onCreateDialog; typing updates it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		AlertDialog lDialog = (AlertDialog) getDialog();
		if (lDialog != null)
		{
			Button positiveButton = lDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			EditText titleText = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
			positiveButton.setEnabled(titleText.getText().length() > 0);
		
		}
	}
}
