package com.selnenia.ddpsl.settings;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.defaulthandler.DefaultPolicyInterface;

/**
 * Singleton like SLSettingsMgr; each getInstance call replaces the static context.
 */
public class SLSettingsMgrInternal {

    private static SLSettingsMgrInternal _instance;
    private static Context mContext = null;

    private static final String TAG = "SLSettingsMgrInternal";


    /**
     * Private constructor so that we ensure we always use the singleton.
     *
     * @param context Context to be assigned to the SLSettingsMgrInternal.
     */
    private SLSettingsMgrInternal(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns instance of SLSettingsMgrInternal
     *
     * @return SLSettingsMgrInternal
     */
    public static SLSettingsMgrInternal getInstance(Context context) {
        if (context == null) {
            context = SLAppState.getContext();
        }

        if (_instance == null) {
            _instance = new SLSettingsMgrInternal(context);
        } else { //Assume we simply want to use the latest & greatest context provided
            Log.i(TAG, "Already have an instance replacing");
            mContext = context;
        }
        return _instance;
    }

    public static SLSettingsMgrInternal getInstance() {
        return getInstance(null);
    }

    public static void reset() {
        _instance = null;
        mContext = null;
    }

    /**
     * Apply web bookmark changes.
     * 1. Delete existing web bookmarks.
     * 2. Save all new web bookmarks from the given list to Database.
     * 3. Apply changes to Firewall Utility to keep the local Firewallconfig array in sync
     *
     * @param preconfiguredBookmarks
     */
    public void applyWebBookmarksChanges(String preconfiguredBookmarks) {
        // Runs only when the keys are available. Otherwise neither the bookmarks nor the firewall
        // list change.
        if (SLAppState.getInstance().checkAppStatus
                (SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE)) {
            // Deleting before adding keeps old server bookmarks from piling up. Clearing before
            // parsing is needed because parseFirewalls appends to the shared list.
            deleteServerBookmarks();
            addServerBookmarks(preconfiguredBookmarks);
            SLFirewallUtility firewalls = new SLFirewallUtility();
            firewalls.clearFirewallConfig();
            firewalls.parseFirewalls(preconfiguredBookmarks);
        }
    }

    public void setDisplayName(String displayName) {
        if (displayName == null) {
            return;
        }
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        prefs.edit().putStringClear("HockeyUserName", displayName).commit();
    }

    /**
     * Adds bookmark to Bookmark provider
     *
     * @param title  bookmark name
     * @param url    Bookmark url
     * @param secure secure bookmark; its query string is dropped from the url
     */
    private void addBookmark(String title, String url, boolean secure) {
        if (secure) {
            String[] firewallContents = url.split("\\?");
            if (firewallContents.length >= 2) {
                url = firewallContents[0];
            }
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("is_folder", 0);
        // Must match the parent value deleteServerBookmarks deletes by, or these bookmarks survive
        // a policy change.
        values.put("parent", BookmarkContract.SYNC_FOLDER_ID);
        values.put("is_deletable", 1);
        values.put("is_secure", secure);
        mContext.getContentResolver().
                insert(BookmarkContract.Bookmarks.CONTENT_URI, values);
    }

    /**
     * Setup bookmark folder schema
     */
    public void setUpBookmarkFolders() {
        // The flag lives in its own preferences file, so the folder is created only once, not on
        // every call.
        SLSharedPreferences pref = new SLSharedPreferences(mContext, "browser_shared_pref", Context.MODE_PRIVATE);
        boolean isDatabaseCreated = pref.getBoolean("is_db_created", false);
        if (!isDatabaseCreated) {
            createFolder(mContext.getResources().getString(R.string.webbrowser_sync_folder_name), BookmarkContract.BOOKMARK_FOLDER_ID, 1);
            pref.edit().putBoolean("is_db_created", true).commit();
        }
    }

    /**
     * Adds bookmarks to database, skipping firewall bookmarks.
     *
     * @param preconfiguredBookmarks
     */
    public void addServerBookmarks(String preconfiguredBookmarks) {
        setUpBookmarkFolders();
        if (preconfiguredBookmarks != null) {
            String[] separated = preconfiguredBookmarks.split("\\n");
            for (String parsedString : separated) {
                String url = parsedString.trim();
                // Firewall lines are left to parseFirewalls. Blank lines are skipped.
                if (!url.isEmpty() && !url.startsWith("swsra://") && !url.startsWith("dellsma://")) {
                    addBookmark(url, url, false); //Just leave it in it's original state
                }
            }
        }
    }

    /**
     * Delete all the server bookmarks
     */
    public void deleteServerBookmarks() {
        // Any failure is swallowed, so the caller goes on to add the new bookmarks.
        try {
            String[] selectionArgs = {
                    Integer.toString(BookmarkContract.SYNC_FOLDER_ID)
            };
            mContext.getContentResolver().delete(BookmarkContract.Bookmarks.CONTENT_URI,
                    "parent=?",
                    selectionArgs);
        } catch (Throwable ex) {
            // Ignored
        }
    }

    /**
     * Create a folder under the given parent
     *
     * @param folderName the name of the folder to create
     * @param parent     id of the parent folder
     */
    private void createFolder(String folderName, int parent, int deletable) {
        ContentValues values = new ContentValues();
        values.put("title", folderName);
        values.put("is_folder", 1);
        values.put("parent", parent);
        values.put("is_deletable", deletable);
        mContext.getContentResolver().
                insert(BookmarkContract.Bookmarks.CONTENT_URI, values);
    }


    public void removeKeyValuePair(String key) {
        if (key == null) {
            return;
        }
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        final SLSharedPreferences.SLEditor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public void saveKeyValuePair(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        final SLSharedPreferences.SLEditor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getSavedKeyValuePair(String key) {
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }


    public void saveKeyValuePairUnencrypt(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        final SLSharedPreferences.SLEditor editor = prefs.edit();
        editor.putStringClear(key, value);
        editor.commit();

    }

    public String getSavedKeyValuePairUnencrypt(String key) {
        final SLSharedPreferences prefs = SLSettingsMgr.getInstance().getSharedPreferences();
        return prefs.getStringClear(key, null);
    }

    public void setAllDefaultSettings() {
        setDisplayName(DefaultPolicyInterface.DEFAULT_DISPLAY_NAME);
    }
}
