/*
 * Confirms deletion of the checked bookmark items. OK calls deleteFolder on the host
 * BookmarksActivity, which deletes each entry in the shared static checked list, and Cancel does
 * nothing.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selnenia.ddpsl.R;

/**
 * Dialog implementation for deleting a folder
 * 
 *
 */
public class DeleteFolderDialog extends DialogFragment
{
	
	/**
	 * Takes no arguments because the items to delete come from BookmarkListAdapter's static
	 * checked list.
	 */
	public static DeleteFolderDialog newInstance() 
	{
		DeleteFolderDialog dialogFragment = new DeleteFolderDialog();
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.bookmarks_is_delete))
			   .setCancelable(false)
			   .setMessage(getString(R.string.bookmarks_items_will_be_deleted))
			   .setPositiveButton(getString(R.string.bookmarks_ok), new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   ((BookmarksActivity) getActivity()).deleteFolder();
				   }
			   })
			   .setNegativeButton(getString(R.string.cancel_save_bookmark), new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id) 
				   {
			   		}
			   });
	
	final AlertDialog lDialog = builder.create();
	
	return lDialog;
	}
}
