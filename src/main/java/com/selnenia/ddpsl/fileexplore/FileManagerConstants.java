/*
 * Holds the download-warning preference key and the mobile-data download limit in bytes.
 */
package com.selnenia.ddpsl.fileexplore;

public class FileManagerConstants {
    public static final String PREF_KEY_SHOW_DOWNLOAD_WARNING = "show_warning";
    public static final long MOBILE_DATA_DOWNLOAD_LIMIT = 10000000L;// 10 MB
}
