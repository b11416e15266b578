/*
 * Defines the sort options of the explorer's sort menu and maps each to an SLFile comparator
 * through getSortComparator. Each constant's state-dependent icon is built in its constructor
 * argument by the static getImageDrawable, unlike the lazily built filter icons. All five
 * drawables are therefore created when the enum class initializes, and the application context
 * must be available by then.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.files.SLFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Each constant is a single instance, so the selection flag set through setSelected is seen by
 * every menu showing that option.
 */
public enum SortMenuItems implements IMenuItems {
	SORT_BY_NAME(R.string.sort_by_name, getImageDrawable(R.drawable.ic_file_manager_filter_name_blue, R.drawable.ic_file_manager_filter_name_blue_pressed)),
	SORT_BY_SIZE(R.string.sort_by_size, getImageDrawable(R.drawable.ic_file_manager_filter_size_blue, R.drawable.ic_file_manager_filter_size_blue_pressed)),
	SORT_BY_DATE(R.string.sort_by_date, getImageDrawable(R.drawable.ic_file_manager_filter_date_created_blue, R.drawable.ic_file_manager_filter_date_created_blue_pressed)),
	SORT_BY_RECENT_VIEWED(R.string.sort_by_recently_viewed, getImageDrawable(R.drawable.ic_file_manager_filter_last_viewed_blue, R.drawable.ic_file_manager_filter_last_viewed_blue_pressed)),
	SORT_BY_LAST_MODIFIED(R.string.sort_by_last_modified, getImageDrawable(R.drawable.ic_file_manager_filter_last_modified_blue, R.drawable.ic_file_manager_filter_last_modified_blue_pressed));

	private int mNameResId;
	private Drawable mImageResId;
	private boolean mSelected;

	SortMenuItems(int nameResId, Drawable imageResId) {
		mNameResId = nameResId;
		mImageResId = imageResId;
	}

	@Override
	public int getNameResId() {
		return mNameResId;
	}

	@Override
	public Drawable getImageDrawable() {
		return mImageResId;
	}

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean getSelected() {
        return mSelected;
    }

    @Override
    public boolean getEnabled() {
        return true;
    }

    /**
     * Only name, size and date are offered here; the recently viewed and last modified constants
     * still resolve through getSortComparator when used directly. Each call builds a new list.
     */
    public static List<IMenuItems> getSortMenuItems() {
		List<IMenuItems> sortMenuItems = new ArrayList<IMenuItems>();
        sortMenuItems.add(SORT_BY_NAME);
        sortMenuItems.add(SORT_BY_SIZE);
        sortMenuItems.add(SORT_BY_DATE);
		return sortMenuItems;
	}

	/**
	 * Chooses by identity among the five constants; name sorting uses SLFile.comparator, which is
	 * also the value returned after the branches.
	 */
	public Comparator<SLFile> getSortComparator() {
		if (this == SORT_BY_NAME) {
			return SLFile.comparator;
		} else if (this == SORT_BY_SIZE) {
			return SLFile.sizeComparator;
		} else if (this == SORT_BY_RECENT_VIEWED) {
			return SLFile.recentlyViewedComparator;
		} else if (this == SORT_BY_LAST_MODIFIED) {
			// last modified & recently viewed use the same comparator
			return SLFile.recentlyViewedComparator;
		} else if (this == SORT_BY_DATE) {
			return SLFile.dateCreatedComparator;
		}
		return SLFile.comparator;
	}

	/**
	 * Static so the enum constructors can call it. The default icon goes last because the empty
	 * state set matches any state and StateListDrawable picks the first matching entry.
	 */
	private static Drawable getImageDrawable(int unpressedResId, int pressedResId) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
				SecureLifecycleApp.getAppContext().getResources().getDrawable(pressedResId));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
				SecureLifecycleApp.getAppContext().getResources().getDrawable(pressedResId));
        stateListDrawable.addState(new int[]{},
				SecureLifecycleApp.getAppContext().getResources().getDrawable(unpressedResId));

		return stateListDrawable;
	}
}
