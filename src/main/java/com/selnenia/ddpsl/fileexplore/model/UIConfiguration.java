package com.selnenia.ddpsl.fileexplore.model;

/**
 * UIConfiguration class keeps track of the user's preference
 * of ui settings like view preference.
 */
public class UIConfiguration {

	/**
	 * Gets the view mode currently chosen by the user.
	 */
	public static ViewMode getViewMode() { return sViewMode; }

	/**
	 * Toggle the view mode between grid and list.
	 */
	public static void toggleViewMode() {
		// Flips between the two modes. The value is held only in a static field, so it returns to
		// LIST_VIEW when the process restarts.
		sViewMode = sViewMode == ViewMode.GRID_VIEW ? ViewMode.LIST_VIEW : ViewMode.GRID_VIEW;
	}

	/**
	 * List view is the default until toggled.
	 */
	private static ViewMode sViewMode = ViewMode.LIST_VIEW;

	/**
	 * Grid view is when items in the explorer are shown within
	 * grid choice. List mode is when items are shown one
	 * per row.
	 *
	 */
	public enum ViewMode {
        GRID_VIEW,
        LIST_VIEW
    }
}
