/*
 * Action buttons for the file info screen, each with a label resource, an icon and an enabled flag
 * that callers set. getActionButtonItems chooses which actions are shown and in what order.
 */
package com.selnenia.ddpsl.fileexplore.model;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;

import java.util.ArrayList;
import java.util.List;

public enum FileInfoActionButtonItems {

    ACTION_EMAIL(R.string.file_info_action_email, R.drawable.ic_file_manager_footer_send_grey),
    ACTION_MOVE(R.string.file_info_action_move, R.drawable.ic_file_manager_footer_move_grey),
    /**
     * Share and export use platform icons rather than app drawables.
     */
    ACTION_SHARE(R.string.action_share, android.R.drawable.ic_menu_share),
    ACTION_EXPORT(R.string.action_export, android.R.drawable.ic_menu_upload),
    ACTION_COPY(R.string.file_info_action_copy, R.drawable.ic_file_manager_footer_copy_grey),
    ACTION_DELETE(R.string.file_info_action_delete, R.drawable.ic_file_manager_footer_delete_grey),
    ACTION_EDIT(R.string.file_info_action_edit, R.drawable.ic_file_manager_footer_rename_grey),
    ACTION_ZIP(R.string.file_info_action_zip, R.drawable.ic_file_manager_footer_zip_grey),
    ACTION_MAKE_OFFLINE(R.string.filemanager_make_offline, R.drawable.ic_file_manager_footer_offline_grey),
    ACTION_REMOVE_OFFLINE(R.string.filemanager_remove_offline, R.drawable.ic_file_manager_footer_offline_grey),
    ACTION_FAVORITE(R.string.filemanager_make_favorite, R.drawable.ic_file_manager_star_outline_grey),
    ACTION_REMOVE_FAVORITE(R.string.filemanager_remove_favorite, R.drawable.ic_file_manager_favorite_star_grey);

    
    private int mActionNameResId;
    private int mImageResId;
    /**
     * Each enum constant is one shared object, so this flag is shared by every screen using the
     * constant; it starts false until setEnabled is called.
     */
    private boolean mEnabled;

    private FileInfoActionButtonItems(int actionNameResId, int imageResId) {
        mActionNameResId = actionNameResId;
        mImageResId = imageResId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public int getActionNameResId() {
        return mActionNameResId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Builds a new list of eight actions when COT is enabled, with share first, and seven
     * otherwise. The email, offline and remove-favorite actions are not added here.
     */
    public static List<FileInfoActionButtonItems> getActionButtonItems() {
        List<FileInfoActionButtonItems> buttonItems = new ArrayList<FileInfoActionButtonItems>();

        // share is only offered when COT is enabled
        if (SdkSession.isCOTEnabled()) {
            buttonItems.add(ACTION_SHARE);
        }

        buttonItems.add(ACTION_EXPORT);
        buttonItems.add(ACTION_MOVE);
        buttonItems.add(ACTION_COPY);
        buttonItems.add(ACTION_DELETE);
        buttonItems.add(ACTION_EDIT);
        buttonItems.add(ACTION_ZIP);        
        buttonItems.add(ACTION_FAVORITE);        
        return buttonItems;
    }
}
