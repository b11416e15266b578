package com.selnenia.ddpsl.fileexplore.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.selnenia.ddpsl.SecureLifecycleApp;

import java.text.SimpleDateFormat;

/**
 * The Last viewed information class provides
 * access to the last viewed date.
 */
public class LastViewedInfo {

	/**
	 * Save the current time as the last viewed date.
     *
     * @param key key
     */
	public static void save(String key) {
		SharedPreferences.Editor editor = getLastViewedPreference().edit();
		// Stores epoch milliseconds under the given key. commit writes synchronously before
		// returning.
		editor.putLong(key, System.currentTimeMillis());
		editor.commit();
	}

    public static String get(String key) {
        SharedPreferences editor = getLastViewedPreference();
        // A key that was never saved reads as 0. That formats as the epoch date in the local time
        // zone, not as an empty string.
        long prelong = editor.getLong(key, 0);
        // A new formatter is created on each call. Month names follow the default locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat(LAST_VIEWED_DATE_FORMAT);
        return sdfDate.format(prelong);
    }

    public static long getLong(String key) {
        SharedPreferences editor = getLastViewedPreference();
        // Returns 0 when the key was never saved.
        return editor.getLong(key, 0);
    }

    /**
     * Get the application preferences that stores the last
     * viewed date.
     * @return the application shared preferences
     */
	private static SharedPreferences getLastViewedPreference() {
		// Created lazily on first use without synchronization.
		if (sPreferences == null) {
			sPreferences = SecureLifecycleApp.getAppContext().getSharedPreferences(LAST_VIEWED_PREFERENCE, Context.MODE_PRIVATE);
		}
		return sPreferences;
	}

	private static final String LAST_VIEWED_PREFERENCE = "last_viewed_preference";
	private static SharedPreferences sPreferences;
    public static final String ONE_DRIVE_KEY_PREFIX = "onedrive-";
    public static final String BOX_KEY_PREFIX = "box-";
    public static final String GOOGLE_DRIVE_KEY_PREFIX = "googledrive-";
	private static final String LAST_VIEWED_DATE_FORMAT = "MMMM-dd-yy";
}
