/*
 * Drives the contextual action bar shown while bookmarks are multi-selected. It reads the
 * selection from BookmarkListAdapter's static mCheckedItemsList. Move starts BookmarksActivity for
 * a result with the checked ids, and delete opens DeleteFolderDialog. When the mode ends, the
 * adapter's static selection state and BookmarksActivity.mActionMode are reset.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selnenia.ddpsl.R;

import java.util.ArrayList;

/**
 * ActionModeCallback for the bookmarks screen.
 */
public class ActionModeCallback implements ActionMode.Callback {

    /**
     * Used to start the move screen and to get the fragment manager for the delete dialog.
     */
    Activity mActivity;
    BookmarkListAdapter mListAdapter;

    //Constructor
    public ActionModeCallback(Activity activity, BookmarkListAdapter listAdapter) {
        this.mActivity = activity;
        this.mListAdapter = listAdapter;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_move) {
            Intent intent = new Intent(mActivity, BookmarksActivity.class);
            // SCREEN_ID 3 is passed as-is, and the checked ids go in MOVE_LIST. The result comes
            // back to mActivity with request code 10.
            intent.putExtra("SCREEN_ID", 3);
            ArrayList<Integer> idList = new ArrayList<Integer>();
            for (int i = 0; i < BookmarkListAdapter.mCheckedItemsList.size(); i++) {
                idList.add(BookmarkListAdapter.mCheckedItemsList.get(i).mId);
            }
            intent.putExtra("MOVE_LIST", idList);
            mActivity.startActivityForResult(intent, 10);
        } else if (id == R.id.action_delete) {
            // The delete dialog opens only when at least one item is checked.
            if(BookmarkListAdapter.mCheckedItemsList.size() > 0) {
                DeleteFolderDialog newFragment = DeleteFolderDialog.newInstance();
                newFragment.show(mActivity.getFragmentManager(), "Delete_Folder_Dialog");
            }
        }
        // Returning true marks every clicked item as handled, including ids matched by neither
        // branch.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.browser_bookmark_options, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        //Remove the action mode and selected items
        BookmarkListAdapter.setScreenId(0);
        mListAdapter.notifyDataSetChanged();
        BookmarksActivity.mActionMode = null;
        BookmarkListAdapter.mCheckedItemsList.clear();
        BookmarkListAdapter.mChecked = 0;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        //Hide the move option when a folder is among the selected items, show it otherwise.
        if (BookmarkListAdapter.isFolderPresent()) {
            MenuItem menuItem = menu.findItem(R.id.action_move);
            menuItem.setVisible(false);
        } else {
            MenuItem menuItem = menu.findItem(R.id.action_move);
            menuItem.setVisible(true);
        }
        return true;
    }
}
