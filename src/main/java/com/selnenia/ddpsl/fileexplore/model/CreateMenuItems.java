/*
 * Entries of the create-new menu, each with a label resource and a drawable whose image changes
 * when pressed. The drawables are built once, when the enum class is first loaded, from the
 * application context, so that context must exist by then. Only the cloud folder entry can be
 * disabled, depending on whether CloudConnectionState offers any cloud service for sign-in.
 * Selection is not supported.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;

import java.util.ArrayList;
import java.util.List;

public enum CreateMenuItems implements IMenuItems {

    CREATE_DOC(R.string.document, getImageDrawable(R.drawable.ic_file_manager_create_document_blue, R.drawable.ic_file_manager_create_document_blue_pressed)), 
    CREATE_XLS(R.string.spreadsheet, getImageDrawable(R.drawable.ic_file_manager_create_excel_green, R.drawable.ic_file_manager_create_excel_green_pressed)), 
    CREATE_PPT(R.string.presentation, getImageDrawable(R.drawable.ic_file_manager_create_powerpoint_orange, R.drawable.ic_file_manager_create_powerpoint_orange_pressed)), 
    CREATE_PHOTO(R.string.photo, getImageDrawable(R.drawable.ic_file_manager_create_photo_blue, R.drawable.ic_file_manager_create_photo_blue_pressed)), 
    CREATE_DIR(R.string.folder, getImageDrawable(R.drawable.ic_file_manager_create_folder_blue, R.drawable.ic_file_manager_create_folder_blue_pressed)), 
    CREATE_CLOUD_DIR(R.string.cloud_folder, getImageDrawable(R.drawable.ic_file_manager_create_cloud_folder_blue, R.drawable.ic_file_manager_create_cloud_folder_blue_pressed));

    private int mNameResId;
    /**
     * Holds a StateListDrawable despite its name; one instance is shared by every user of the
     * constant.
     */
    private Drawable mImageResId;

    private CreateMenuItems(int resId, Drawable imageResId) {
        mNameResId = resId;
        mImageResId = imageResId;
    }

    public int getNameResId() {
        return mNameResId;
    }
    
    public Drawable getImageDrawable() {
    	return mImageResId;
    }

    @Override
    public boolean getEnabled() {
        boolean enabled = true;
        if (this == CREATE_CLOUD_DIR) {
            // Enabled only when getCloudItems returns at least one service that is enabled in
            // settings and not yet authenticated; getInstance here also resets
            // CloudConnectionState's stored context to the app context.
            enabled = CloudConnectionState.getInstance(SecureLifecycleApp.getAppContext()).getCloudItems().size() != 0;
        }
        return enabled;
    }

    @Override
    public void setSelected(boolean selected) {
        // do nothing
        // create menu items do not support selection
    }

    @Override
    public boolean getSelected() {
        // do nothing
        // create menu items do not support selection
        return false;
    }

    /**
     * Returns all six items in declaration order, in a new list on each call.
     */
    public static List<IMenuItems> getCreateNewItems(Activity activity) {
        List<IMenuItems> items = new ArrayList<IMenuItems>();
        items.add(CREATE_DOC);
        items.add(CREATE_XLS);
        items.add(CREATE_PPT);
        items.add(CREATE_PHOTO);
        items.add(CREATE_DIR);
        items.add(CREATE_CLOUD_DIR);
        return items;
    }

	private static Drawable getImageDrawable(int drawableId, int pressedDrawableId) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state goes in before the empty state set because StateListDrawable uses the
		// first matching entry and the empty set matches every state; in the other order the
		// pressed image would not show.
		states.addState( new int[] {android.R.attr.state_pressed},
				SecureLifecycleApp.getAppContext().getResources().getDrawable(pressedDrawableId));
		states.addState(new int[] { }, SecureLifecycleApp.getAppContext().getResources().getDrawable(drawableId));
		return states;
	}
}
