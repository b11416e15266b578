package com.selnenia.ddpsl.defaulthandler;

/**
 * <h1> Default Policy Interface </h1>
 * <p>
 * This interface declares default values and keys for the policies in DDPSL
 */

public interface DefaultPolicyInterface {
	/**
	 * null means there is no default display name.
	 */
	public static final String DEFAULT_DISPLAY_NAME = null;

	public static final int DEFAULT_FAILED_LOGIN_ACTION_TIME = 1;

	/**
	 * Preference keys, not values.
	 */
	public static final String KEY_DEFAULT_HOMEPAGE = "DEFAULT_HOMEPAGE";
	public static final String KEY_WEBBROWSER_BOOKMARK = "BOOKMARK";
}
