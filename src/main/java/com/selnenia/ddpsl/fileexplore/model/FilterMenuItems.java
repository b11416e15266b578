/*
 * Defines the file-type filter entries of the explorer's filter menu. Each entry ties together a
 * label string, a normal icon, a pressed icon and a filter class. Menus list the items through
 * getFilterMenuItems and draw them with getImageDrawable, which builds a state-dependent drawable
 * on first use and caches it. The user's choice is tracked with setSelected. When a filter is
 * applied, getSLFilterObject creates a fresh instance of the item's filter class by reflection.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fileexplore.filter.SLAudioFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLDocumentFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLFavoriteFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLImageFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLOfflineFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLPdfFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLPresentationFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLSpreadsheetFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLVideoFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLZipFileFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each enum constant exists once per process, so its selection flag and cached drawable are shared
 * by every menu that shows it.
 */
public enum FilterMenuItems implements IMenuItems {
    /**
     * Arguments per constant are the label string, the icon for the normal state, the icon for the
     * pressed and selected states, and the filter class that getSLFilterObject instantiates.
     */
    FILTER_DOC(R.string.document, R.drawable.ic_file_manager_filter_document_blue,
            R.drawable.ic_file_manager_filter_document_blue_pressed, SLDocumentFileFilter.class),
    FILTER_XLS(R.string.spreadsheet, R.drawable.ic_file_manager_filter_excel_green,
            R.drawable.ic_file_manager_filter_excel_green_pressed, SLSpreadsheetFileFilter.class),
    FILTER_PPT(R.string.presentation, R.drawable.ic_file_manager_filter_powerpoint_orange,
            R.drawable.ic_file_manager_filter_powerpoint_orange_pressed, SLPresentationFileFilter.class),
    FILTER_PDF(R.string.pdf, R.drawable.ic_file_manager_filter_pdf_red,
            R.drawable.ic_file_manager_filter_pdf_red_pressed, SLPdfFileFilter.class),
    FILTER_IMAGE(R.string.images, R.drawable.ic_file_manager_filter_jpg_green,
            R.drawable.ic_file_manager_filter_jpg_green_pressed, SLImageFileFilter.class),
    FILTER_VIDEO(R.string.video, R.drawable.ic_file_manager_filter_mov_blue,
            R.drawable.ic_file_manager_filter_mov_blue_pressed, SLVideoFileFilter.class),
    FILTER_SOUND(R.string.sound, R.drawable.ic_file_manager_filter_mp3_blue,
            R.drawable.ic_file_manager_filter_mp3_blue_pressed, SLAudioFileFilter.class),
    FILTER_ZIPPED(R.string.zipped, R.drawable.ic_file_manager_filter_zip_black,
            R.drawable.ic_file_manager_filter_zip_black_pressed, SLZipFileFilter.class),
    FILTER_OFFLINE_FILES(R.string.offline_files, R.drawable.ic_file_manager_filter_offline_cloud,
            R.drawable.ic_file_manager_filter_offline_cloud_pressed, SLOfflineFileFilter.class),
    FILTER_FAVORITE(R.string.favorites, R.drawable.ic_file_manager_filter_favorite,
            R.drawable.ic_file_manager_filter_favorite_pressed, SLFavoriteFilter.class);

	private int mNameResId;
	/**
	 * Holds the built drawable, not a resource id, and stays null until getImageDrawable first
	 * runs.
	 */
	private Drawable mImageResId = null;
	private int mDefaultResId;
	private int mPressedResId;
    private boolean mSelected;
	private Class mFilterClass;

	private FilterMenuItems(int nameResId, int defaultResId, int pressedResId, Class filterClass) {
		mNameResId = nameResId;
		mDefaultResId = defaultResId;
		mPressedResId = pressedResId;
		mFilterClass = filterClass;
	}

	@Override
	public int getNameResId() {
		return mNameResId;
	}

	@Override
	public Drawable getImageDrawable() {
		// Built lazily because it reads resources through the application context; later calls
		// return the same drawable object.
		if (mImageResId == null)
			mImageResId = createImageDrawable();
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
     * Each call returns a new filter built with the class's no-argument constructor, or null when
     * that class can't be instantiated or its constructor isn't accessible, so callers must check
     * for null.
     */
    public SLFilter getSLFilterObject() {
        try {
            return (SLFilter) mFilterClass.newInstance();
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

	/**
	 * Returns a new list on every call, holding all ten items in declaration order, so a caller
	 * may reorder or trim it without affecting others.
	 */
	public static List<IMenuItems> getFilterMenuItems() {
		List<IMenuItems> availableFilterItems = new ArrayList<IMenuItems>();

        availableFilterItems.add(FILTER_DOC);
        availableFilterItems.add(FILTER_XLS);
        availableFilterItems.add(FILTER_PPT);
        availableFilterItems.add(FILTER_PDF);
        availableFilterItems.add(FILTER_IMAGE);
        availableFilterItems.add(FILTER_VIDEO);
        availableFilterItems.add(FILTER_SOUND);
        availableFilterItems.add(FILTER_ZIPPED);
        availableFilterItems.add(FILTER_OFFLINE_FILES);
        availableFilterItems.add(FILTER_FAVORITE);

		return availableFilterItems;
	}

	/*
	 * creates a state list drawable object for the filter menu item. the default, selected and pressed image resources are
	 * fetched from the menu item enum.
	 */
	private Drawable createImageDrawable() {

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so pressed and selected both
		// show the pressed icon. The empty state set matches anything, so it must stay last to act
		// as the fallback.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				SecureLifecycleApp.getAppContext().getResources().getDrawable(mPressedResId));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				SecureLifecycleApp.getAppContext().getResources().getDrawable(mPressedResId));
		stateListDrawable.addState(new int[] {},
				SecureLifecycleApp.getAppContext().getResources().getDrawable(mDefaultResId));

		return stateListDrawable;
	}
}
