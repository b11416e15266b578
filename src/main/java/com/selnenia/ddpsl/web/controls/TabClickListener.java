package com.selnenia.ddpsl.web.controls;

import android.view.View;

/**
 * Defines tab item click listeners.
 */
public interface TabClickListener {
	/**
	 * Called by TabsContainer with the tapped child's index and view.
	 */
	void onTabItemSelected(int index, View selectedView);

}
