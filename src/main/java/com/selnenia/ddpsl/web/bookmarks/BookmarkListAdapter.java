/*
 * Binds a flat list of bookmark and folder entries to list rows. Clicking a folder inserts its
 * children into the list right after it, and a second click removes them. Clicking a bookmark
 * hands its URL back to the calling activity and finishes it. Checkbox toggles drive a selection
 * mode shared through BookmarksActivity.mActionMode: the first check starts an action mode, each
 * toggle updates a static checked list and counter, and the last uncheck ends the mode. Selection
 * state, expanded folders and screen state are static, so every adapter instance sees the same
 * values, while folder counts and the edit dialog's parent lookup run in background tasks.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.BookmarkContract;

import java.util.ArrayList;

/**
 * BookmarkListAdapter class used for showing list of bookmarks and bookmark
 * folders. This class uses the BookMarkDbEntry data class for storing the
 * bookmarks details and used BookMarksDbInterface for fetching the bookmarks and
 * folders detail from bookmarks database
 *
 */

public class BookmarkListAdapter extends BaseAdapter {

    /**
     * Rows in display order; expanding a folder inserts its children into this list and collapsing
     * removes them, so the list passed in by the caller is changed in place.
     */
    ArrayList<BookMarkDbEntry> mData = null;
    /**
     * Entry of the row most recently bound by getView; it is overwritten on every call, which is
     * why the listeners read their entry from the row layout's tag instead.
     */
    BookMarkDbEntry mBookMarkDetails = null;
    LayoutInflater mInflater;
    /**
     * Selected entries, matched by mId; checking a folder also adds its loaded children, so this
     * list can hold more entries than mChecked counts.
     */
    static ArrayList<BookMarkDbEntry> mCheckedItemsList = new ArrayList<BookMarkDbEntry>();
    /**
     * Folders whose children are currently inserted in mData; cleared when a bookmark is opened.
     */
    static ArrayList<BookMarkDbEntry> mExpandedItemsList = new ArrayList<BookMarkDbEntry>();
    static int mChecked = 0;// used to store number of items selected
    BookMarksDbInterface mBookmarkDbInterface = null;
    static int mCurrentFolderId = BookmarkContract.BOOKMARK_FOLDER_ID;
    /**
     * Holds the last edit dialog created by ShowEditBookMarkTask.
     */
    static EditBookmarkDialog mEditBookmarkFrgment = null;
    /**
     * Current screen state, used to take valid action for user click on
     * bookmark listItem.
     * 0: bookmarks can be opened and edited on long click
     * 2: selection mode (action mode active)
     */
    static int mScreenId = 0;
    static int mCurrentParent = 0;
    Activity mActivity = null;

    /* this is used to update the views in ListView */
    class ViewHolder {
        ImageView icon;
        TextView tvName;
        TextView tvCount;
        CheckBox checkBox;
        LinearLayout layout;
        int id;
    }

    public BookmarkListAdapter(Activity activity, BookMarksDbInterface bmInterface,
            ArrayList<BookMarkDbEntry> data, LayoutInflater inflater) {
        mData = data;
        mInflater = inflater;
        mBookmarkDbInterface = bmInterface;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position itself is returned, not the entry; a row's entry is reached through the tag
        // of its layout view.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i("Browser", "Inside GetView::::::::::::");
        mBookMarkDetails = mData.get(position);
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled row is kept only for entries whose mParent is below 1, and mParent above 1
        // selects the nested layout. For example, mParent 0 may reuse, 1 inflates
        // bookmark_list_item and 3 inflates bookmark_nested_list_item.
        if (convertView == null || (mBookMarkDetails.mParent >= 1)) {
            if (mBookMarkDetails.mParent > 1) {
                convertView = mInflater.inflate(R.layout.bookmark_nested_list_item,
                        null);
            } else {
                convertView = mInflater.inflate(R.layout.bookmark_list_item, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.id = mBookMarkDetails.mId;
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.bookmark_image);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_row_text);
            viewHolder.tvCount = (TextView) convertView.findViewById(R.id.folder_count);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.lay_list_item);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_bookmark_checkbox);
        }

        // Entries with mIsDeletable equal to 1 get no checkbox, so they cannot be selected; the
        // long-click handler likewise skips them.
        if (mBookMarkDetails.mIsDeletable == 1)
            viewHolder.checkBox.setVisibility(View.GONE);
        else
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        // The old listener is detached first so that the setChecked calls below, which only
        // restore saved state, do not fire it and change mChecked or the checked list.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        // if current row is selected show it as checked.
        if (isItemChecked(mBookMarkDetails.mId) && BookmarksActivity.mActionMode != null) {
            // The box shows checked only while an action mode exists, so entries left in the
            // checked list after the mode ends render unchecked.
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }
        // Each bind installs a fresh listener; it finds its entry through the tag of the
        // checkbox's parent layout, set further down, so the checkbox must sit directly inside
        // lay_list_item.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The first check while no action mode is open starts one and sets mScreenId to 2,
                // which makes the row click and long-click handlers return early.
                if (buttonView.isChecked()) {
                    // if item was not selected till now
                    if ((mChecked == 0) && BookmarksActivity.mActionMode == null) {
                        // context menu is not visible
                        BookmarksActivity.mActionMode = mActivity.startActionMode(
                                new ActionModeCallback(mActivity, BookmarkListAdapter.this));
                        // selecting checkbox, change activity state to
                        // selection.
                        setScreenId(2);
                    }
                    // mChecked counts checked rows, not entries: checking a folder with 3 loaded
                    // children adds 4 entries to the list but raises mChecked by 1, and the title
                    // then reads 1 selected.
                    mChecked++;

                    // Add the current item to selected list.
                    BookMarkDbEntry item = (BookMarkDbEntry) ((LinearLayout) buttonView.getParent())
                            .getTag();
                    item.mSelected = true;
                    mCheckedItemsList.add(item);

                    // if item also has children add them too
                    if (item.mChildren != null) {
                        mCheckedItemsList.addAll(item.mChildren);
                    }
                } else {
                    // while unselecting decrement the item counter.
                    if (mChecked > 0)
                        mChecked--;
                    // Remove the current item from selected list.
                    BookMarkDbEntry item = (BookMarkDbEntry) ((LinearLayout) buttonView.getParent())
                            .getTag();
                    item.mSelected = false;
                    // Removal goes by mId, so another object for the same bookmark is removed as
                    // well.
                    removeFromCheckedList(item);

                    if (item.mChildren != null) {
                        mCheckedItemsList.removeAll(item.mChildren);
                    }
                }
                // refresh data
                BookmarkListAdapter.this.notifyDataSetChanged();

                // Reaching zero finishes the action mode; otherwise the title shows the plural
                // count and invalidate makes the mode rebuild its menu for the new selection.
                if (mChecked == 0) {
                    // everything is unchecked return
                    // normal context menu.
                    BookmarksActivity.mActionMode.finish();
                } else {
                    // update the selected items count.
                    BookmarksActivity.mActionMode.setTitle(mActivity
                            .getResources().getQuantityString(R.plurals.bookmarks_selected, mChecked,
                                    mChecked));
                    BookmarksActivity.mActionMode.invalidate();
                }
            }
        });

        // Icon and background follow nesting: mParent above 1 gets the light icon on
        // bg_secondary_3, otherwise the dark icon on a light grey.
        if (mBookMarkDetails.mIsFolder == 1) {
            if (mBookMarkDetails.mParent > 1) {
                viewHolder.icon.setImageResource(R.drawable.ic_files_folder_light);
                viewHolder.layout
                        .setBackgroundResource(R.color.bg_secondary_3);
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_files_folder_dark);
                viewHolder.layout.setBackgroundResource(R.color.light_grey_1);
            }
            // The count label is filled later by SetChildCountTask, which runs one database query
            // each time a folder row is bound.
            viewHolder.tvName.setText(mBookMarkDetails.mTitle);
            // Run Task for getting Child count.
            new SetChildCountTask(viewHolder, mBookMarkDetails.mId).execute("Bookmarks");
        } else {
            if (mBookMarkDetails.mParent > 1) {
                viewHolder.icon.setImageResource(R.drawable.ic_files_bookmark_light);
                viewHolder.layout.setBackgroundResource(R.color.bg_secondary_3);
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_files_bookmark_dark);
                viewHolder.layout.setBackgroundResource(R.color.light_grey_1b);
            }
            viewHolder.tvName.setText(mBookMarkDetails.mTitle);
            // Bookmark rows hide the count label, since a recycled folder row may have left it
            // visible.
            viewHolder.tvCount.setVisibility(View.GONE);
        }
        // The entry is stored on the layout tag; the click, long-click and checkbox listeners all
        // read it from there.
        viewHolder.layout.setTag(mBookMarkDetails);
        // add onclick listener for Single and Long Click
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // do not do anything when screen id is 2(Action mode is
                // active) and one or more items got selected.
                if (mScreenId == 2)
                    return;

                BookMarkDbEntry item = (BookMarkDbEntry) v.getTag();
                if (item.mIsFolder == 1) {
                    // Children are loaded from the database once and cached on the entry; a folder
                    // with no children does nothing when clicked.
                    if (item.mChildren == null)
                        item.setChildren(mBookmarkDbInterface
                                .getAllChilds(item.mId));

                    if (item.mChildren == null || item.mChildren.size() <= 0)
                        return;

                    // Expanding inserts the children right after the folder: a folder at position
                    // 2 with 3 children puts them at 3, 4 and 5 and shifts later rows down by 3.
                    // Collapsing removes them by equality from anywhere in mData.
                    if (!item.mIsExpanded) {
                        mData.addAll(position + 1, item.mChildren);
                        item.mIsExpanded = true;
                        mExpandedItemsList.add(item);
                    } else {
                        mData.removeAll(item.mChildren);
                        item.mIsExpanded = false;
                        mExpandedItemsList.remove(item);
                    }
                    BookmarkListAdapter.this.notifyDataSetChanged();
                } else if (item.mIsFolder == 0) {

                    // Opening a bookmark returns its URL and secure flag to the caller under the
                    // extras Key, URL and Secure, clears the expanded folders and finishes the
                    // activity.
                    if (mScreenId == 0) {

                        Intent intent = new Intent();
                        intent.putExtra("Key", "OPEN_BOOKMARK");
                        intent.putExtra("URL", item.mUrl);
                        intent.putExtra("Secure", item.mIsSecure);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mExpandedItemsList.clear();
                        mActivity.finish();
                    }
                }
            }
        });

        viewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (mScreenId == 2)
                    return true; // ignore while items are being selected.

                if (mScreenId != 0)
                    return true; // allow longclick event only on screen id 0.

                BookMarkDbEntry item = (BookMarkDbEntry) v.getTag();
                // Only entries with mIsDeletable 0 can be edited: folders open a rename dialog
                // directly, while bookmarks first look up their parent folder in the background.
                if (item.mIsDeletable == 0) {
                    if (item.mIsFolder == 1) {
                        RenameFolderDialog.newInstance(item).show(
                                mActivity.getFragmentManager(), "Rename_Dialog");
                    } else if (item.mIsFolder == 0) {
                        new ShowEditBookMarkTask(item).execute("Bookmarks");
                    }
                }
                return true;
            }
        });
        // The holder is stored on the row so the next reuse of this view can skip the lookups.
        convertView.setTag(viewHolder);
        return convertView;
    }

    public void handleBackButton() {
        mActivity.finish();
    }

    public void updateList(ArrayList<BookMarkDbEntry> data) {
        this.mData = data;
    }

    public static void setScreenId(int screenId) {
        mScreenId = screenId;
    }

    /**
     * Linear scan; returns true as soon as any selected entry, children included, is a folder.
     */
    public static boolean isFolderPresent() {
        for (int index = 0; index < mCheckedItemsList.size(); index++) {
            if (mCheckedItemsList.get(index).mIsFolder == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on mId rather than object identity, so a row rebuilt with a new entry object still
     * shows as checked.
     */
    private boolean isItemChecked(int itemId) {
        boolean isChecked = false;
        for (int index = 0; index < mCheckedItemsList.size(); index++) {
            if (mCheckedItemsList.get(index).mId == itemId) {
                isChecked = true;
                break;
            }
        }
        return isChecked;
    }

    private void removeFromCheckedList(BookMarkDbEntry item) {
        for (int index = 0; index < mCheckedItemsList.size(); index++) {
            if (mCheckedItemsList.get(index).mId == item.mId) {
                mCheckedItemsList.remove(index);
            }
        }
    }

    /*
     * This task is used to set the bookmarks count available in each folder of
     * bookmarks in background thread
     */
    public class SetChildCountTask extends AsyncTask<String, Integer, Integer> {
        /**
         * The holder may be bound to another row before the query ends, so the result is applied
         * only after checking the layout's tag.
         */
        ViewHolder mHolder = null;
        int mFolderId = 0;

        public SetChildCountTask(ViewHolder holder, int folderId) {
            mHolder = holder;
            mFolderId = folderId;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // Runs on a background thread; only the size of the child list is kept.
            int count = mBookmarkDbInterface.getAllChilds(mFolderId).size();
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            BookMarkDbEntry entry = (BookMarkDbEntry) mHolder.layout.getTag();
            // Skips the update if the row now shows another entry or a non-folder, so a late
            // result cannot label the wrong row.
            if (entry == null || entry.mId != mFolderId || entry.mIsFolder != 1)
                return;
            // A count of zero hides the label instead of showing 0.
            if (result > 0) {
                mHolder.tvCount.setVisibility(View.VISIBLE);
                mHolder.tvCount.setText(result + "");
            } else {
                mHolder.tvCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * AsyncTask for getting bookmark folders detail from database in a
     * background thread.
     */
    public class ShowEditBookMarkTask extends AsyncTask<String, Integer, Integer> {
        BookMarkDbEntry mBookmarkDetails = null;
        BookMarkDbEntry mParentDetails = null;

        public ShowEditBookMarkTask(BookMarkDbEntry bookmarkDetails) {
            mBookmarkDetails = bookmarkDetails;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // The parent folder is read off the main thread; the dialog is shown in onPostExecute,
            // on the main thread, once the parent is known.
            mParentDetails = mBookmarkDbInterface.getFolderDetails(mBookmarkDetails.mParent);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is kept in the static mEditBookmarkFrgment as well as being shown.
            mEditBookmarkFrgment = EditBookmarkDialog
                    .newInstance(mParentDetails, mBookmarkDetails);
            mEditBookmarkFrgment.show(mActivity.getFragmentManager(), "Edit_Bookmark_Dialog");
        }
    }
}
