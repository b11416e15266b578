/*
 * Pairs each supported cloud storage choice with a display-name string resource and an icon
 * drawable resource, and wraps one choice for UI code. getDisplayName resolves the string through
 * the caller's Context, while the other getters return the raw resource ids or the constant's
 * name.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;

import com.selnenia.ddpsl.R;

public class SLCloudAppInfo {
    private CloudItem mCloudItem;

    public SLCloudAppInfo(CloudItem cloudItem) {
        mCloudItem = cloudItem;
    }

    public String getDisplayName(Context context) {
        return context.getString(mCloudItem.getNameResId());
    }

    public int getDisplayNameId() {
        return mCloudItem.getNameResId();
    }

    /**
     * Returns the enum constant name, which CloudItem.valueOf turns back into the same item.
     */
    public String getEnumName() {
        return mCloudItem.name();
    }

    public int getImageResId() {
        return mCloudItem.getImageResId();
    }

    /**
     * Several constants share one icon and differ only in their name resource.
     */
    public static enum CloudItem {
        DROPBOX_BUSINESS(R.string.dropbox_business, R.drawable.ic_file_manager_cloud_dropbox),
        DROPBOX_PERSONAL(R.string.dropbox_personal, R.drawable.ic_file_manager_cloud_dropbox),
        BOX(R.string.box, R.drawable.ic_file_manager_cloud_box),
        GOOGLE_DRIVE(R.string.google_drive, R.drawable.ic_file_manager_cloud_google_drive),
        ONE_DRIVE(R.string.one_drive, R.drawable.ic_file_manager_cloud_one_drive),
        ONE_DRIVE_BUSINESS(R.string.one_drive_business, R.drawable.ic_file_manager_cloud_one_drive);

        private int mNameResId;
        private int mImageResId;

        CloudItem(int nameResId, int imageResId) {
            mNameResId = nameResId;
            mImageResId = imageResId;
        }

        public int getNameResId() {
            return mNameResId;
        }

        public int getImageResId() {
            return mImageResId;
        }
    }
}
