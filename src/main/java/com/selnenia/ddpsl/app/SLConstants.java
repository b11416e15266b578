/*
 * Holds app-wide names and flags: preference and database file names, fully qualified activity and
 * proxy class names kept as strings, keys for firewall and certificate configuration, and runtime
 * switches. The mutable statics keep their initial values until init is called, and PACKAGE_NAME
 * stays null until then, so init must run early in application startup before other code reads
 * them.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;

import com.selnenia.ddpsl.R;

public class SLConstants {
    private final static String TAG = SLConstants.class.getSimpleName();

    public static final String SL_POLICY_SHARED_PREFS_NAME = "SLPolicyChangeChecker";

    public static String PACKAGE_NAME;

    public static final String DRAG_DROP_DATABASE = "SLDragDrop.db";
    public static final String BOOKMARKS_DATABASE = "SLBookmarks.db";
    public static final String SETTINGS_DATABASE = "SlSettings.db";
    public static final String BROWSER_HISTORY_DATABASE = "SLBrowserHistory.db";
    public static final String BROWSER_DOWNLOADS_DATABASE = "SLBrowserDownloads.db";
    public static final String BROWSER_USER_CERT_FILE_DIRECTORY = "/certificates/";

    /**
     * Holds the same class name as CLASS_FILE_BROWSER.
     */
    public static final String LIFECYCLE_DEFAULT_APP = "com.selnenia.ddpsl.fileexplore.FileExploreMain";

    public static final String PACKAGE_APPLICATION = "com.selnenia.securelifecycle";

    /** Class Names **/
    public static final String CLASS_FILE_BROWSER = "com.selnenia.ddpsl.fileexplore.FileExploreMain";
    public static final String CLASS_ACCOUNT_SETTINGS = "com.selnenia.ddpsl.settings.activity.SLAccountSettings";
    public static final String CLASS_POLICY_UPDATE = "com.selnenia.ddpsl.settings.activity.SLPolicyUpdate";

    public static final String CLASS_SL_PROXY_DROPBOX = "com.selnenia.ddpsl.fileexplore.DropboxFileProxy";
    public static final String CLASS_SL_PROXY_GOOGLE_DRIVE = "com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy";
    public static final String CLASS_SL_PROXY_BOX = "com.selnenia.ddpsl.fileexplore.BoxFileProxy";
    public static final String CLASS_SL_PROXY_ONEDRIVE = "com.selnenia.ddpsl.fileexplore.OnedriveFileProxy";
    public static final String CLASS_SL_PROXY_LOCAL = "com.selnenia.ddpsl.fileexplore.LocalFileProxy";

    public static boolean SLDebug = false;
    public static boolean ProdServer = false;
    public static boolean IS_QA = false;
    public static boolean isTablet = false;

    public static int DEFAULT_INACTIVITY_TIMEOUT = 5;

    // url for firewall traversal
    // sra
    public final static String FIREWALL_CONFIG_STRING = "config";
    public final static String FIREWALL_DOMAIN_STRING = "domain";
    public final static String FIREWALL_USERNAME_STRING = "username";
    public final static String FIREWALL_REALMNAME_STRING = "realmname";
    public final static String FIREWALL_PASSWORD_STRING = "password";
    public final static String FIREWALL_CERTNAME_STRING = "certname";
    public final static String FIREWALL_CERTPASSWORD_STRING = "certpassword";
    public final static String FIREWALL_SWSRA_SCHEME = "swsra";
    public final static String FIREWALL_SWSMA_SCHEME = "dellsma";
    public final static String FIREWALL_PORT = "port";

    // certificate configuration

    public static final String CERT_CONFIG_URL_START_PREFIX = "swsra://";
    public static final String CERT_CONFIG_URL_SMA_START_PREFIX = "dellsma://";

    public static final String CERT_CONFIG_SRA_AUTO_LOGIN_URL_POSTFIX = "/cgi-bin/userLogin";

    // end certificate configuration

    public static String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
    public static final String PREFS_HOCKEY_USER_NAME = "HockeyUserName";

    public static final String KEY_NAME_DDP_SERVER = "ddp_server_name";

    /**
     * Overwrites every runtime flag on each call; a null id leaves HOCKEY_APP_ID at its current
     * value instead of clearing it.
     */
    public static void init(Context context, final String hockeyAppId, final boolean debug, final boolean prodServer, final boolean isQA) {
        PACKAGE_NAME = context.getPackageName();

        if(hockeyAppId != null){
            HOCKEY_APP_ID = hockeyAppId;
        }

        ProdServer = prodServer;
        SLDebug = debug;
        IS_QA = isQA;
        // Android picks R.bool.isTablet from resource qualifiers for the current device
        // configuration, so this captures the value at the time init runs.
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
    }

}
