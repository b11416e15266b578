/*
 * Counts a directory's children, where numChildren includes subdirectories; for 3 subdirectories
 * among 10 children, getFormattedSize passes 3 and 7.
 */
package com.selnenia.ddpsl.fileexplore.model;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;

public class DirectoryInfo {

	public int numChildDir;
	public int numChildren;
	
	public DirectoryInfo() {
		numChildDir = 0;
		numChildren = 0;
	}
	
	public String getFormattedSize() {
		return SecureLifecycleApp.getAppContext().getResources().getString(R.string.files, numChildDir, numChildren-numChildDir);
	}
}
