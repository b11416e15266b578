/*
 * Connects the file explorer to Dropbox API v2 for the two account keys "dropbox personal" and
 * "dropbox business". Local absolute paths under the SLFileMgr root are turned into Dropbox paths
 * by getRelativePathForDropbox. Each operation calls the API through a per-account client built
 * lazily from the token in that account's preferences, then updates the per-account CloudCache and
 * the local download copy. The client map and the cache map are both touched only inside
 * synchronized static methods, so they share the class lock. An invalid token on most calls clears
 * the whole session and notifies registered DropboxServiceCallback listeners. The expected order
 * is provisionDropbox, then saveToken once the OAuth flow returns, then initializeDropbox, after
 * which the file operations can find a token.
 */
package com.selnenia.ddpsl.fileexplore.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.DropboxFileProxy;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.adapter.TextSizeLoader;
import com.selnenia.ddpsl.fileexplore.cache.CloudCache;
import com.selnenia.ddpsl.fileexplore.control.DownloadCleanupManager;
import com.selnenia.ddpsl.fileexplore.dropboxsdk.AuthActivity;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.ThumbnailErrorException;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class DropboxService {
    private static final String TAG = "DropboxService";

    /**
     * Placeholder values held in sAuthUid until saveToken stores a real auth id for the account;
     * clearDropboxSession puts them back.
     */
    private static final String DUMMY_DROPBOX_PERSONAL = "dummy-dropbox-personal";
    private static final String DUMMY_DROPBOX_BUSINESS = "dummy-dropbox-business";
    /**
     * Prefix for the preference keys below and for the cache name built in createCloudCache, which
     * becomes, for example, "db-" + "dropbox personal".
     */
    public static final String CLOUD_NAME = "db-";
    /**
     * uploadItem looks for this text inside an UploadErrorException message to report
     * ERR_QUOTA_EXCEEDED instead of a generic failure.
     */
    public static final String ERR_DB_QUOTA_EXCEEDED_CODE = "insufficient_space";

    /**
     * Holds one client per account key. It is read and written only in getApiClient,
     * createDropboxApiClient and clearDropboxSession, all of which are synchronized static
     * methods, so access is serialized on the class lock. Once clearDropboxSession removes an
     * entry, the next call rebuilds the client from whatever token is then stored.
     */
    private static final Map<String, DbxClientV2> sDropboxClientMap = new HashMap<String, DbxClientV2>();
    /**
     * Holds one cache per account key, created on first use by getCloudCache or createCloudCache
     * under the class lock. clearDropboxSession empties a cache but leaves the cache object in
     * this map.
     */
    private static final Map<String, CloudCache> sCloudCache = new HashMap<String, CloudCache>();

    /**
     * Listener list guarded by its own monitor rather than the class lock; the dispatch methods
     * copy it before calling out.
     */
    private static final List<DropboxServiceCallback> sCallbacks = new ArrayList<DropboxServiceCallback>();

    /**
     * These key strings are the same for both accounts, but each account writes them into its own
     * preferences file named after the account key, so the accounts do not overwrite each other.
     */
    public static final String PREF_KEY_DROPBOX_LOGGED_IN = CLOUD_NAME +"loggedIn";
    public static final String PREF_KEY_DROPBOX_ACCESS_TOKEN = CLOUD_NAME +"accessToken";
    public static final String PREF_KEY_DROPBOX_USER_NAME = CLOUD_NAME +"userName";

    /*
     * this is used to keep track of dropbox personal and dropbox business auth_uids
     * as soon as we get the auth_uid we update,
     * and before that it will be treated as a dummy
     */
    private static final String[] sAuthUid = new String[] {DUMMY_DROPBOX_PERSONAL, DUMMY_DROPBOX_BUSINESS};

    /**
     * Maps an account key, compared case-insensitively, to a slot in sAuthUid: index 0 for
     * "dropbox personal" and index 1 for "dropbox business". Any other key leaves the array
     * unchanged.
     */
    private static class DropboxAuthIdsManager {
        public static void saveAuthId(String accountKey, String authId) {
            if ("dropbox personal".equalsIgnoreCase(accountKey)) {
                sAuthUid[0] = authId;
            } else if ("dropbox business".equalsIgnoreCase(accountKey)) {
                sAuthUid[1] = authId;
            }
        }

        /**
         * Puts the slot back to its dummy value, so the next provisionDropbox call passes no real
         * auth id for this account.
         */
        public static void removeAuthId(String accountKey) {
            if ("dropbox personal".equalsIgnoreCase(accountKey)) {
                sAuthUid[0] = DUMMY_DROPBOX_PERSONAL;
            } else if ("dropbox business".equalsIgnoreCase(accountKey)) {
                sAuthUid[1] = DUMMY_DROPBOX_BUSINESS;
            }
        }
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per event.
     * removeCallback takes out one occurrence per call.
     */
    public static void addCallback(DropboxServiceCallback callback) {
        synchronized (sCallbacks) {
            sCallbacks.add(callback);
        }
    }

    public static void removeCallback(DropboxServiceCallback callback) {
        synchronized (sCallbacks) {
            sCallbacks.remove(callback);
        }
    }

    /**
     * The listener list is copied under its lock and the callbacks run outside it. A callback can
     * therefore add or remove listeners without a ConcurrentModificationException, and no lock is
     * held while listener code runs. Callbacks run on the caller's thread; from onFileChanged that
     * is the main thread, in onPostExecute.
     */
    private static void onRefresh() {
        List<DropboxServiceCallback> callbacks;
        synchronized (sCallbacks) {
            callbacks = new ArrayList<DropboxServiceCallback>(sCallbacks);
        }

        for (DropboxServiceCallback callback : callbacks) {
            callback.onCloudRefresh();
        }
    }

    /**
     * Runs from the InvalidAccessTokenException handlers on whichever thread made the failed API
     * call. The session (client, token, cache, local files, provider rows) is cleared before any
     * listener is told, so listeners already see the account as logged out.
     */
    private static void onDropboxUnlinkRequest(String accountKey) {
        Log.d(TAG, "Clearing dropbox session for " + accountKey);

        /*
         * Unlinking is done by clearing the token and the local files.
         */
        clearDropboxSession(SecureLifecycleApp.getAppContext(), accountKey);

        List<DropboxServiceCallback> callbacks;
        synchronized (sCallbacks) {
            callbacks = new ArrayList<DropboxServiceCallback>(sCallbacks);
        }

        for (DropboxServiceCallback callback : callbacks) {
            callback.onDropboxUnlink(accountKey);
        }
    }

    /**
     * Fired only from isAuthenticated when forceLoginRequest is set; listeners receive the account
     * key to log in again.
     */
    private static void onLoginRequest(String accountKey) {
        List<DropboxServiceCallback> callbacks;
        synchronized (sCallbacks) {
            callbacks = new ArrayList<DropboxServiceCallback>(sCallbacks);
        }

        for (DropboxServiceCallback callback : callbacks) {
            callback.onDropboxLoginRequest(accountKey);
        }
    }

    /**
     * The preferences file name is the account key itself, for example "dropbox personal". A null
     * context falls back to the application context, so callers without an Activity may pass null.
     */
    private static SharedPreferences getDropboxSharedPrefs(Context context,
            final String accountKey) {

        if (context == null) {
            context = SecureLifecycleApp.getAppContext();
        }

        return context.getSharedPreferences(accountKey, Context.MODE_PRIVATE);
    }

    /**
     * This checks only the locally stored state through getToken and makes no network call, so a
     * token revoked on the server still counts as authenticated until an API call fails. When no
     * token is found, the logged-in flag is written as false with a synchronous commit before the
     * optional login request goes to listeners.
     */
    public static boolean isAuthenticated(Context context, final String accountKey,
            boolean forceLoginRequest) {
        String token = getToken(context, accountKey);

        if (token == null) {
            SharedPreferences prefs = getDropboxSharedPrefs(context, accountKey);

            prefs.edit().putBoolean(PREF_KEY_DROPBOX_LOGGED_IN, false).commit();

            if (forceLoginRequest) {
                onLoginRequest(accountKey);
            }

            return false;
        }

        return true;
    }

    /**
     * Example: root + "/dropbox personal/Docs/a.txt" loses the root prefix and becomes "dropbox
     * personal/Docs/a.txt". The first "/" is at index 16, so substring(16) gives "/Docs/a.txt".
     * Note that replace removes every occurrence of root + "/", not only a leading one.
     */
    public static String getRelativePathForDropbox(String absolutePath) {
        absolutePath = absolutePath.replace(SLFileMgr.getInstance().getRootPath() + "/", "");

        // With no "/" left, as for "dropbox personal", the result stays "", which the Dropbox API
        // uses for the account's root folder. An already relative path such as "/Docs" has its
        // first "/" at index 0 and comes back unchanged.
        String rootName = "";
        int rootNameEndIndex = absolutePath.indexOf("/");
        if (rootNameEndIndex > -1) {
            rootName = absolutePath.substring(rootNameEndIndex);
        }

        return rootName;
    }

    /**
     * A stored token counts only while the logged-in flag is also true. Both are written by
     * saveToken and both are removed by clearDropboxSession.
     */
    private static String getToken(Context context, final String accountKey) {
        SharedPreferences prefs = getDropboxSharedPrefs(context, accountKey);
        String token = prefs.getString(PREF_KEY_DROPBOX_ACCESS_TOKEN, null);
        boolean loggedIn = prefs.getBoolean(PREF_KEY_DROPBOX_LOGGED_IN, false);

        return (loggedIn && token != null ? token : null);
    }

    /**
     * Saves the OAuth2 token obtained by the authentication process.
     *
     * @return true if the access token is saved successfully else false
     */
    public static boolean saveToken(Context context, final String accountKey) {
        // Takes the token produced by AuthActivity's completed flow. A null token means there is
        // nothing to save, and the method returns false without touching preferences.
        String accessToken = AuthActivity.getOAuth2Token();

        if (accessToken != null) {
            try {
                // The auth id returned here fills the account's sAuthUid slot, which the next
                // provisionDropbox call passes back to AuthActivity.
                final String authId = AuthActivity.finishAuthentication();
                DropboxAuthIdsManager.saveAuthId(accountKey, authId);

                AuthActivity.result = null;
                SharedPreferences prefs = getDropboxSharedPrefs(context, accountKey);

                // The token and the flag go in two separate synchronous commits, token first.
                // getToken needs both, so the account reads as logged in only after the second
                // commit.
                prefs.edit().putString(PREF_KEY_DROPBOX_ACCESS_TOKEN, accessToken).commit();
                prefs.edit().putBoolean(PREF_KEY_DROPBOX_LOGGED_IN, true).commit();

                // Creates the account's local download root. An IOException here is only logged;
                // the token is already stored at that point, so the method still returns true.
                FileUtils.forceMkdir(new File(SLFileMgr.getInstance()
                        .getDropboxRootAbsolutePath(accountKey)));
            } catch (IllegalStateException e) {
                // Any IllegalStateException thrown in this block returns false.
                Log.e(TAG, "Exception while creating " +accountKey + " directory on auth success. " +e.getMessage());
                Log.d(TAG, "Exception caught : ", e);

                return false;
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating " +accountKey + " directory on auth success. " +e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }

            return true;
        }

        return false;
    }

    /**
     * Creates the account's CloudCache first. If that fails, the whole session (token, cache,
     * local folder, provider rows) is cleared and the method returns false. On success it starts
     * FetchCloudItemsService for Dropbox, which takes no account key, so one call serves both
     * accounts.
     */
    public static boolean initializeDropbox(final Context context, final String accountKey) {
        try {
            createCloudCache(accountKey);
        } catch (IOException e) {
            Log.e(TAG, "Unable to initialize " + accountKey + "  " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);

            clearDropboxSession(context, accountKey);

            return false;
        }

        /*
         * start fetching the cloud items so that they get cached.
         */
        FetchCloudItemsService.startService(context, FetchCloudItemsService.CloudServiceItem.Dropbox);

        return true;
    }

    /**
     * Starts the OAuth2 flow with the client id from resources and the shared two-slot sAuthUid
     * array. The resulting token is collected afterwards by saveToken.
     */
    public static void provisionDropbox(final Activity context, final String accountKey) {
        AuthActivity.startOAuth2Authentication(
                context, context.getString(R.string.dropbox_client_id), DropboxService.sAuthUid);
    }

    /**
     * Returns the Dropbox client of the account, creating it from the saved token if needed.
     *
     * @return Dropbox client.
     * @throws InvalidAccessTokenException if no access token is saved for the account.
     */
    private static synchronized DbxClientV2 getApiClient(final Context context, final String accountKey)
            throws InvalidAccessTokenException {

        // The check runs under the class lock. createDropboxApiClient checks the
        // map again under the class lock, so only one client is built per account.
        if (!sDropboxClientMap.containsKey(accountKey)) {
            createDropboxApiClient(context, accountKey);
        }

        // Never returns null: createDropboxApiClient either stores a client for the key or throws.
        return sDropboxClientMap.get(accountKey);
    }

    private static synchronized void createDropboxApiClient(final Context context,
            final String accountKey) throws InvalidAccessTokenException {

        // Second check under the same class lock; when getApiClient has already created the
        // client, this returns without building another one.
        if (sDropboxClientMap.containsKey(accountKey)) {
            return;
        }

        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig("Data Guardian");

        try {
            sDropboxClientMap.put(accountKey,
                    new DbxClientV2(config, getToken(context, accountKey)));
        } catch (NullPointerException e) {
            // a null pointer exception here is treated as though the
            // authorization token has been invalidated.
            throw new InvalidAccessTokenException("","");
        }
    }

    /**
     * itemId goes to getMetadata without path conversion, so it must already be a Dropbox path
     * such as "/Docs/a.txt". Any Dropbox failure returns null. An invalid token also unlinks the
     * account.
     */
    public static SLBaseFileModel getItemById(final Context context, final String accountKey,
            String itemId) {

        try {
            Metadata metadata = getApiClient(context, accountKey)
                    .files().getMetadata(itemId);

            SLBaseFileModel dbFile = new SLBaseFileModel(metadata);

            /*
             * Update Cache
             */
            getCloudCache(accountKey).updateCachedItemById(dbFile, null);

            return dbFile;
        } catch (GetMetadataErrorException e) {
            Log.e(TAG, "Unable to get metadata " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Unable to get metadata " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Unable to get metadata " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return null;
    }

    /**
     * folderPath may be a local absolute path or an already relative one, since conversion leaves
     * "/Docs" or "" unchanged. Returns the complete listing, an empty list for an empty folder, or
     * null on any failure.
     */
    public static List<SLBaseFileModel> getFolderDropboxItems(final Context context,
            final String accountKey, String folderPath) {

        try {
            folderPath = getRelativePathForDropbox(folderPath);

            ListFolderResult dbxItems = getApiClient(context, accountKey)
                    .files().listFolder(folderPath);

            if (dbxItems != null) {
                List<SLBaseFileModel> items = new ArrayList<SLBaseFileModel>();

                // Results arrive in pages. Each page's entries are appended, and while getHasMore
                // is true the next page is fetched with the cursor from the previous result, so
                // the list holds every entry before the cache is touched.
                while (true) {
                    for (Metadata item : dbxItems.getEntries()) {
                        items.add(new SLBaseFileModel(item));
                    }

                    if (!dbxItems.getHasMore()) {
                        break;
                    }

                    dbxItems = getApiClient(context, accountKey)
                            .files()
                            .listFolderContinue(dbxItems.getCursor());
                }

                /*
                 * Update Cache
                 */
                updateCacheItems(folderPath, items, accountKey);

                return items;
            }
        } catch (ListFolderErrorException e) {
            Log.e(TAG, "Failed to get children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Failed to get children " + e.getMessage());

            /* Credentials invalidated or removed on the server. */
            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Failed to get children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return null;
    }

    /**
     * Counts from the cache only, with no network call, by scanning every cached item. Example:
     * cached items with parent ids "/A", "/A" (a folder), "/A" and "/B", counted for "/A", give
     * numChildren 3 and numChildDir 1.
     */
    public static DirectoryInfo getCachedItemsCount(final String accountKey, String folderId) {
        DirectoryInfo dirInfo = new DirectoryInfo();
        List<SLBaseFileModel> items = getAllCachedItems(accountKey);

        for (SLBaseFileModel item : items) {
            // Items with a null parent id are skipped. folderId must use the same form as the
            // cached parent ids, because the match is an exact equals.
            if (item.getParentItemId() != null && item.getParentItemId().equals(folderId)) {
                dirInfo.numChildren++;

                if (!item.isFile()) {
                    dirInfo.numChildDir++;
                }
            }
        }

        return dirInfo;
    }

    /**
     * The account key is the first directory under the root in the parent's path, for example
     * "dropbox personal".
     */
    public static SLCloudAPIResponse createFolder(final Context context, SLFile parentFolder,
            String subFolderName) {

        String accountKey = parentFolder.getFirstDirUnderRoot();

        try {
            File newFolderPath = new File(parentFolder.getAbsolutePath(), subFolderName);

            FolderMetadata metadata =
                    getApiClient(context, accountKey)
                            .files()
                            .createFolder(getRelativePathForDropbox(newFolderPath.getAbsolutePath()));

            SLBaseFileModel item = new SLBaseFileModel(metadata);

            /*
             * Update Cache
             */
            refreshCacheItemIndex(new SLBaseFileModel(metadata), null, accountKey);

            return new SLCloudAPIResponse(true, item);
        } catch (CreateFolderErrorException e) {
            Log.e(TAG, "Exception while creating folder. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Exception while creating folder. " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Exception while creating folder. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        // Every failure, including an existing folder or an invalid token, maps to ERR_GENERIC; no
        // quota or conflict code is reported here.
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * filePath is a local absolute path; the account comes from its first directory under the
     * root. The remote delete runs first, and only after it succeeds are the cache entry (removed
     * by old path with a null model) and the local copy touched. isFileToDelete chooses between a
     * single File.delete and a recursive directory delete.
     */
    public static boolean deleteItem(final Context context, boolean isFileToDelete, String filePath) {
        String accountKey = SLFile.getFirstDirUnderRoot(filePath);

        try {
            String dropboxRelativePath = getRelativePathForDropbox(filePath);

            getApiClient(context, accountKey).files().delete(dropboxRelativePath);

            /*
             * Update Cache
             */
            refreshCacheItemIndex(null, dropboxRelativePath, accountKey);

            if (!isFileToDelete) {
                FileUtils.deleteDirectory(new File(filePath));
            } else {
                // The return value of File.delete is not checked, so a missing local copy does not
                // change the result.
                new File(filePath).delete();
            }

            return true;
        } catch (DeleteErrorException e) {
            Log.d(TAG, "Exception while deleting " + filePath + "   " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        } catch (InvalidAccessTokenException e) {
            Log.d(TAG, "Exception while deleting " + filePath + "   " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.d(TAG, "Exception while deleting " + filePath + "   " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d(TAG, "Exception while deleting " + filePath + "   " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * The new path is a sibling in the same parent. Example: ".../dropbox personal/Docs/a.txt"
     * renamed to "b.txt" gives ".../dropbox personal/Docs/b.txt", and the remote move goes from
     * "/Docs/a.txt" to "/Docs/b.txt".
     */
    public static boolean renameItem(final Context context, SLFile item, String newName) {
        String newPath = item.getParent() + "/" + newName;
        String accountKey = SLFile.getFirstDirUnderRoot(newPath);

        // renaming to relative dropbox names
        try {
            String oldPath = getRelativePathForDropbox(item.getAbsolutePath());

            Metadata dbxMetaData = getApiClient(context, accountKey)
                    .files().move(oldPath, getRelativePathForDropbox(newPath));

            /*
             * Update Cache
             */
            getCloudCache(accountKey).updateCacheOnRenamingItemId(item.fileProxy.getItem(),
                    dbxMetaData.getPathDisplay(), newName);

            try {
                // Only an item that has a local copy is moved on disk; an item that was never
                // downloaded has nothing to move.
                if (item.exists()) {
                    if (item.isFileObject()) {
                        FileUtils.moveFile(item, new File(newPath));
                    } else {
                        FileUtils.moveDirectory(item, new File(newPath));
                    }
                }

                // The remote rename and the cache update have already succeeded here, so the
                // result is true whether or not the local move worked.
                return true;
            } catch (IOException e) {
                return true;
            }
        } catch (RelocationErrorException e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return false;
    }

    /**
     * Used to copy an existing remote file from one location to another within cloud.
     */
    public static SLCloudAPIResponse copyItem(final Context context, String fromPath, String toPath) {
        // Both paths are converted, but only the destination account's client makes the call, so
        // fromPath must lie in the same account as toPath. The response carries no data, unlike
        // createFolder's.
        String accountKey = SLFile.getFirstDirUnderRoot(toPath);

        try {
            Metadata metadata = getApiClient(context, accountKey)
                    .files().copy(getRelativePathForDropbox(fromPath), getRelativePathForDropbox(toPath));

            refreshCacheItemIndex(new SLBaseFileModel(metadata), null, accountKey);

            return new SLCloudAPIResponse(true, null);
        } catch (RelocationErrorException e) {
            Log.e(TAG, "Exception while copying item from " + fromPath + " " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Exception while copying item from " + fromPath + " " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Exception while copying item from " + fromPath + " " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * Used to move an existing remote file from one location to another within cloud.
     * @param item - item to be moved, after moving is complete its cache object will be renamed
     * and new path is set
     * @param targetPath - Absolute location to move to
     */
    public static SLCloudAPIResponse moveItem(final Context context, SLBaseFileModel item,
            String targetPath) {
        // targetPath is passed to the move as the item's new full path, so it must include the
        // item's name. Only the remote item and the cache change; local files are not moved here.
        String accountKey = SLFile.getFirstDirUnderRoot(targetPath);

        try {
            SLFileMgr fileManager = SLFileMgr.getInstance();
            String relBasePath = fileManager.getDropboxRootAbsolutePath(accountKey);
            // The item id is converted as if it were a local absolute path, and an id that is
            // already relative passes through unchanged.
            String remoteItemId = getRelativePathForDropbox(item.getItemId());

            targetPath = getRelativePathForDropbox(targetPath);

            Metadata dbxMetaData = getApiClient(context, accountKey)
                    .files().move(remoteItemId, targetPath);

            // get the parent dir of the moved item and remove its text size data.
            File fd = new File(remoteItemId);
            String oldParentDirName = fd.getParent();

            // The parent is taken from the item's path before the move, with a trailing "/"
            // removed. "/Docs/a.txt" gives "/Docs", so the key becomes the root path plus "/Docs".
            // "/a.txt" gives "/", which becomes "", so the key is the root path itself.
            if (oldParentDirName.endsWith("/")) {
                oldParentDirName = oldParentDirName
                        .substring(0, oldParentDirName.length() - 1);
            }

            String oldDirPath = relBasePath + oldParentDirName;

            // Drops TextSizeLoader's entry for the old parent's local directory path built just
            // above.
            TextSizeLoader.deleteFileFromMap(oldDirPath);

            // The cache entry is renamed using the new parent id taken from a model built from the
            // returned metadata, plus the display path and the name Dropbox reports.
            getCloudCache(accountKey).updateCacheOnRenamingItemId(item,
                    new SLBaseFileModel(dbxMetaData).getParentItemId(),
                    dbxMetaData.getPathDisplay(), dbxMetaData.getName());

            return new SLCloudAPIResponse(true, null);
        } catch (RelocationErrorException e) {
            Log.e(TAG, "Exception while moving an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Exception while moving an item. " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Exception while moving an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * isDirectUploadRequest is computed on the calling thread before the task starts, from the
     * cache only. A file whose relative path is already cached is uploaded with overwrite; a file
     * not cached is uploaded in add mode and treated as new for recovery and messages.
     */
    public static void onFileChanged(final Context context, final String filePath,
            final boolean offlineFlag, final SLOperationObserver observer) {

        final SLFile modifiedFile = new SLFile(filePath);

        final String accountKey = SLFile.getFirstDirUnderRoot(modifiedFile.getAbsolutePath());
        final boolean isDirectUploadRequest =  getCachedItemById(
                getRelativePathForDropbox(filePath),
                accountKey) != null;

        // The task runs on AsyncTask's thread pool executor, so several uploads can run at once
        // instead of queueing on the serial default executor. doInBackground does the recovery
        // bookkeeping and the upload; onPostExecute shows the result on the main thread.
        new AsyncTask<Void, Void, SLCloudAPIResponse>() {
            @Override
            protected SLCloudAPIResponse doInBackground(Void... voids) {
                // place the file in recovery folder.
                DropboxFileProxy.saveToRecovery(context, modifiedFile, null);

                if (!SLAppState.isOnline()) {
                    return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
                }

                // With a null target the file is uploaded to the Dropbox location that mirrors its
                // own local path, and no local copy or move follows.
                SLCloudAPIResponse response = uploadItem(context, modifiedFile, null, false,
                        isDirectUploadRequest, null);

                // An HMAC validation failure is handled like success here: recovery is marked done
                // and the observer receives a success response with the upload's data. In
                // onPostExecute, however, isSuccess is false, so there is no refresh, toast or
                // message for it.
                if (response.isSuccess() ||
                        response.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {

                    // now delete the file from recovery if upload is a success.
                    DropboxFileProxy.updateFileRecoveredStatus(context, modifiedFile, true);

                    if (observer != null) {
                        observer.onFinished(new SLCloudAPIResponse(true,
                                response.getResponseData()));
                    }
                } else {
                    // Only a failed upload of a new file sets the recovered status to false. For
                    // an already known file the status is left as saveToRecovery set it.
                    if (!isDirectUploadRequest) {
                        /*
                         * in this case the file upload has failed,
                         * inform the user and keep the file in recovery.
                         */
                        DropboxFileProxy.updateFileRecoveredStatus(context, modifiedFile, false);
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(SLCloudAPIResponse response) {
                // offlineFlag suppresses every UI reaction. The recovery updates and the observer
                // call in doInBackground have already happened regardless.
                if (offlineFlag) {
                    return;
                }

                // A successful upload refreshes listeners through onRefresh on the main thread,
                // then shows a completion toast.
                if (response.isSuccess()) {
                    onRefresh();

                    Util.showToast(context.getString(R.string.remote_file_upload_complete),
                            context);
                } else if (response.getErrorCode() == SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE) {
                    // no network
                    Util.showToast(context.getString(R.string.unable_to_upload_no_network),
                            context);
                } else if (response.getErrorCode() != SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                    // On a quota failure, a new file gets a recovered-file message formatted with
                    // the quota text and the file name. That message shows only when the context
                    // is FileExploreMain; other contexts show nothing. A known file gets a quota
                    // toast instead.
                    if (response.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                        if (!isDirectUploadRequest) {
                            if (context instanceof FileExploreMain) {
                                ((FileExploreMain) context).showRecoveredMessage(String.format(
                                        context.getString(R.string.new_file_upload_failure_quota),
                                        context.getString(R.string.file_manager_err_quota_exceeded),
                                        modifiedFile.getName()));
                            }
                        } else {
                            Util.showToast(context.getString(R.string.file_manager_err_quota_exceeded),
                                    context);
                        }
                    } else {
                        // Other failures follow the same split: a recovered-file message for new
                        // files, shown only in FileExploreMain, and a failure toast for known
                        // files.
                        if (!isDirectUploadRequest) {
                            if (context instanceof FileExploreMain) {
                                ((FileExploreMain) context).showRecoveredMessage(String.format(
                                        context.getString(R.string.new_file_upload_failure),
                                        modifiedFile.getName()));
                            }
                        } else {
                            Util.showToast(context.getString(R.string.remote_file_upload_failure),
                                    context);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used to upload an existing local file to cloud.
     *
     * @param localManagedFile - The already managed local file, we will use to upload.
     * @param targetPath - Optional result path that the file will be copied/moved to.
     * @param isMove - If true and result path is not same as managed file, delete managed file.
     * @param overwrite - If true the remote file is overwritten, else it is added.
     * @param newFileName - Optional file name in the result path.
     */
    public static SLCloudAPIResponse uploadItem(final Context context,
            final SLFile localManagedFile, String targetPath, boolean isMove, boolean overwrite, String newFileName) {
        // The account comes from the target path when one is given, otherwise from the managed
        // file's own path.
        String accountKey = SLFile.getFirstDirUnderRoot(
                targetPath == null ? localManagedFile.getAbsolutePath() : targetPath);

        File targetLocalFile = null;

        // With no target the remote destination mirrors the managed file's location, and
        // targetLocalFile is that same file.
        if (targetPath == null) {
            targetLocalFile = localManagedFile;
        } else {
            try {
                String fileName;

                if(newFileName == null) {
                    fileName = localManagedFile.getFilename();
                } else {
                    fileName = newFileName;
                }

                // The local target directory is created before anything is sent. If that fails,
                // the method returns ERR_GENERIC without calling Dropbox.
                FileUtils.forceMkdir(new File(targetPath));

                // Example: target ".../dropbox business/Reports", no new name and a managed file
                // "a.pdf" give ".../dropbox business/Reports/a.pdf", which uploads to
                // "/Reports/a.pdf".
                targetLocalFile = new File(targetPath, fileName);
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to create directory while uploading " + ioe.getMessage());
                Log.d(TAG, "Exception caught : ", ioe);

                return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
            }
        }

        BufferedInputStream bufInputStream = null;

        try {
            // The bytes uploaded are whatever DgFileInputStream yields for the managed file, read
            // through a 64 KiB buffer.
            DgFileInputStream inputStream = new DgFileInputStream(localManagedFile.getAbsolutePath());
            bufInputStream = new BufferedInputStream(inputStream, 65536);
            UploadBuilder builder = getApiClient(context, accountKey)
                    .files().uploadBuilder(getRelativePathForDropbox(targetLocalFile.getAbsolutePath()))
                    .withMode(overwrite ? WriteMode.OVERWRITE : WriteMode.ADD);
            if (builder != null) {
                FileMetadata dbxMetaData = builder.uploadAndFinish(bufInputStream);
                SLBaseFileModel fileModel = new SLBaseFileModel(dbxMetaData);

                /*
                 * Mark the uploaded file as downloaded.
                 */
                fileModel.setDownloadedEtag(fileModel.getEtag());

                /*
                 * Update Cache
                 */
                refreshCacheItemIndex(fileModel, null, accountKey);
            }

            // Moving/Copying local managed file to result location.
            if (targetPath != null) {
                // The local move or copy runs only after the upload has read the source, so the
                // managed file is still at its original path while it is being sent. With isMove
                // the managed file no longer exists at its old path afterwards.
                if (isMove) {
                    FileUtils.moveFile(localManagedFile, targetLocalFile);
                } else {
                    FileUtils.copyFile(localManagedFile, targetLocalFile);
                }
            }

            // The response data is the local file at the result location, or the managed file
            // itself when no target was given.
            return new SLCloudAPIResponse(true, targetLocalFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to upload " +e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to upload " +e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (UploadErrorException e) {
            Log.e(TAG, "Failed to upload " +e.getMessage());
            Log.d(TAG, "Exception caught : ", e);

            /*
             * The message may be null, in that case a general failure is returned.
             */
            if (e.getMessage() != null && e.getMessage().contains(ERR_DB_QUOTA_EXCEEDED_CODE)) {
                return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_QUOTA_EXCEEDED);
            }
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Failed to upload " +e.getMessage());

            // An invalid token unlinks the account, and the method then returns ERR_GENERIC.
            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Failed to upload " +e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            // Runs on every path. closeQuietly accepts null, which covers a failure before the
            // stream was created.
            IOUtils.closeQuietly(bufInputStream);
        }

        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * operationObserver must be non-null because onPostExecute calls it unconditionally.
     * downloadItem receives null, so the observer is notified only once, here, on the main thread.
     */
    public static void downloadFile(final Context context, final SLFile file,
            final SLOperationObserver operationObserver) {
        // download the file async.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return downloadItem(context, file, null);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    operationObserver.onFinished();
                } else {
                    operationObserver.onError(context.getString(
                            R.string.remote_download_failure));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads into the file's own local path, creating parent folders first, and records the
     * etag state in the cache. It returns true once the download step completes and false when one
     * of the listed exceptions is caught. When an observer is given it receives either the file's
     * actual path or an error message.
     */
    public static boolean downloadItem(final Context context, final SLFile file,
            SLOperationObserver operationObserver) {
        /*
         * Store Locally
         */
        BufferedOutputStream bufOutputStream = null;
        String accountKey = file.getFirstDirUnderRoot();
        boolean downloaded = false;

        try {
            FileUtils.forceMkdir(file.getParentFile());

            DgFileOutputStream outputStream = new DgFileOutputStream(file);

            bufOutputStream = new BufferedOutputStream(outputStream);

            String dropboxRelativePath = getRelativePathForDropbox(file.getAbsolutePath());
            DbxDownloader<FileMetadata> downloader =
                    getApiClient(context, accountKey)
                            .files().download(dropboxRelativePath);

            FileMetadata metadata = null;
            if (downloader != null) {
                metadata = downloader.download(bufOutputStream);
            }

            // failure handling below is only for errors up to this point
            downloaded = true;

            // The stream is closed before the observer runs, so buffered bytes are flushed to the
            // file by the time the observer reads its path.
            IOUtils.closeQuietly(bufOutputStream);

            // With a null downloader the observer gets an error here. The finally block does not
            // send a second one because downloaded is already set.
            if ( operationObserver != null ) {
                if ( downloader != null ) {
                    operationObserver.onFinished(file.getActualFilePath());
                } else {
                    operationObserver.onError(context.getString(R.string.remote_download_failure));
                }
            }

            // When metadata came back, the model is stored with its downloaded etag equal to its
            // etag, marking the local copy current. Otherwise the cache updates the downloaded
            // etag for the file's id.
            if (metadata != null) {
                SLBaseFileModel fileModel = new SLBaseFileModel(metadata);

                /*
                 * Mark the file as downloaded.
                 */
                fileModel.setDownloadedEtag(fileModel.getEtag());

                /*
                 * Update Cache
                 */
                refreshCacheItemIndex(fileModel, null, accountKey);
            } else {
                getCloudCache(accountKey).updateDownloadedEtag(file.getId());
            }

            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Exception while downloading " + e.getMessage());
        } catch (DownloadErrorException e) {
            Log.e(TAG, "Exception while downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Exception while downloading " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Exception while downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            // This failure branch runs only when an exception interrupted the steps before
            // downloaded was set. It reports the error, closes the partial stream and updates the
            // cache's downloaded etag for the file's id.
            if (!downloaded) {
                if (operationObserver != null) {
                    operationObserver.onError(context.getString(R.string.remote_download_failure));
                }

                IOUtils.closeQuietly(bufOutputStream);

                getCloudCache(accountKey).updateDownloadedEtag(file.getId());
            }
        }

        return false;
    }

    /**
     * The path is converted here and converted again inside getFolderDropboxItems. That is
     * harmless because conversion keeps a relative path unchanged: "/Docs" stays "/Docs" and ""
     * stays "".
     */
    public static List<SLBaseFileModel> getFolderItemsAndCache(final Context context,
            final String accountKey, String folderPath) {
        return getFolderDropboxItems(context, accountKey,
                getRelativePathForDropbox(folderPath));
    }

    /**
     * Fetches and caches the account root and each of its direct subfolders, two levels in all;
     * deeper folders are not fetched here. A failed root listing stops everything.
     */
    public static void getFolderItemsAndCacheOnConnect(final Context context,
            final String accountKey) {
        List<SLBaseFileModel> items = getFolderItemsAndCache(context,
                accountKey, "");

        if (items == null) {
            return;
        }

        for (SLBaseFileModel item : items) {
            if (!item.isFile()) {
                getFolderItemsAndCache(context, accountKey, item.getItemId());
            }
        }
    }

    /**
     * Returns the files that still need downloading: those with no local copy, or whose etag
     * differs from their downloaded etag. Subfolders are descended into only when isRecursive is
     * set. A failed listing of the starting folder returns null, while a failed subfolder listing
     * is skipped.
     */
    public static List<SLBaseFileModel> getAllFilesFromFolder(final Context context,
            final String accountKey, String folderId, boolean isRecursive) {
        List<SLBaseFileModel> items =
                getFolderItemsAndCache(context, accountKey, folderId);

        if (items == null) {
            return null;
        }

        List<SLBaseFileModel> filteredItems = new ArrayList<SLBaseFileModel>();

        for (SLBaseFileModel item : items) {
            if (item.isFile()) {
                File localFile = new File(DropboxFileProxy.getFullPathForDropboxEntry(
                        accountKey, item));

                // Example: etag "x" with downloaded etag "x" and an existing local file is
                // skipped. A null downloaded etag fails equals, so that file is listed.
                if (!localFile.exists() || !item.getEtag().equals(item.getDownloadedEtag())) {
                    filteredItems.add(item);
                }
            } else if (isRecursive) {
                List<SLBaseFileModel> children = getAllFilesFromFolder(context, accountKey,
                        item.getItemId(), isRecursive);

                if (children != null) {
                    filteredItems.addAll(children);
                }
            }
        }

        return filteredItems;
    }

    /**
     * Sums the sizes of downloaded files for the enabled accounts only, in decimal megabytes.
     * Example: 2,500,000 bytes gives (int)(2500) / 1000 = 2; the fraction is dropped.
     */
    public static int getDownloadedFileSize() {
        List<File> files = new ArrayList<File>();
        long file_size = 0;

        if (SLSettingsMgr.getInstance().getDropboxPersonalConfig().isEnabled()) {
            files.addAll(getDownloadedFiles(
                    SLFileMgr.getInstance().getDropboxRootAbsolutePath(
                            "dropbox personal")));
        }

        if (SLSettingsMgr.getInstance().getDropboxBusinessConfig().isEnabled()) {
            files.addAll(getDownloadedFiles(
                    SLFileMgr.getInstance().getDropboxRootAbsolutePath(
                            "dropbox business")));
        }

        for (File file :files) {
            file_size += file.length();
        }

        return (int)(file_size / 1000) / 1000;
    }

    /**
     * Walks the folder recursively and returns an empty list when it does not exist. A file is
     * listed only when its SLFile proxy is a DropboxFileProxy and it is not marked available
     * offline, so files kept offline are left out.
     */
    public static List<File> getDownloadedFiles(String absolutePath) {
        List<File> files = new ArrayList<File>();
        File folder = new File(absolutePath);

        if (!folder.exists()) {
            return files;
        }

        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(getDownloadedFiles(file.getAbsolutePath()));
            } else {
                SLFile sLFile = new SLFile(file.getAbsolutePath());

                if (sLFile.fileProxy instanceof DropboxFileProxy &&
                        !((DropboxFileProxy) sLFile.fileProxy).isAvailableOffline(sLFile)) {
                    files.add(file);
                }
            }
        }

        return files;
    }

    /**
     * The display name is cached in the account's preferences. The network is asked only when no
     * non-empty name is stored and the app is online; offline, or when the account has no name,
     * the result is "".
     */
    public static String getUserName(final Context context, final String accountKey) {
        try {
            SharedPreferences prefs = getDropboxSharedPrefs(context, accountKey);

            if (prefs.getString(PREF_KEY_DROPBOX_USER_NAME, "").length() > 0) {
                return prefs.getString(PREF_KEY_DROPBOX_USER_NAME, "");
            }

            if (SLAppState.isOnline()) {
                FullAccount account = getApiClient(context, accountKey).users().getCurrentAccount();

                if (account.getName() != null) {
                    String name = account.getName().getDisplayName();

                    prefs.edit().putString(PREF_KEY_DROPBOX_USER_NAME, name).commit();

                    return name;
                }
            }

            return "";
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Unable to getting username of loggedIn dropbox account. " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Unable to getting username of loggedIn dropbox account. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return "";
    }

    /**
     * Asks the network on every call, with no caching. Any failure, including runtime errors
     * caught by the Throwable handler, returns "", and an invalid token also unlinks the account.
     */
    public static String getLoginAddress(Context context, final String accountKey) {
        try {
            FullAccount account = getApiClient(context, accountKey).users().getCurrentAccount();

            return account.getEmail();
        } catch (InvalidAccessTokenException e) {
            Log.e(TAG, "Unable to get email address of the loggedIn dropbox account. " + e.getMessage());

            onDropboxUnlinkRequest(accountKey);
        } catch (DbxException e) {
            Log.e(TAG, "Unable to get email address of the loggedIn dropbox account. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to get email address of the loggedIn dropbox account. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return "";
    }

    /**
     * Holds the class lock, the same lock getApiClient and getCloudCache use, so a client or cache
     * cannot be created for this account while the session is being cleared. apply writes the
     * preferences in the background, but the in-memory values change at once, so getToken returns
     * null right after this call.
     */
    public static synchronized void clearDropboxSession(final Context context, final String accountKey) {
        sDropboxClientMap.remove(accountKey);
        getDropboxSharedPrefs(context, accountKey)
                .edit()
                .remove(PREF_KEY_DROPBOX_ACCESS_TOKEN)
                .remove(PREF_KEY_DROPBOX_LOGGED_IN)
                .apply();

        // Only an existing cache is emptied; getCloudCache is not called here, so no new cache is
        // created just to be cleared.
        if (sCloudCache.containsKey(accountKey)) {
            sCloudCache.get(accountKey).clearCache();
        }

        try {
            // delete the download folder.
            File file = new File(SLFileMgr.getInstance().getDropboxRootAbsolutePath(accountKey));

            // Recursively deletes the account's whole local download folder. Failures are logged,
            // and the remaining cleanup steps still run.
            if (file.exists()) {
                FileUtils.deleteDirectory(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while clearing session. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception while clearing session. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        DropboxAuthIdsManager.removeAuthId(accountKey);

        // sqlEscapeString quotes the key, so "dropbox personal" becomes the clause type = 'dropbox
        // personal', matching only this account's provider rows.
        String whereClause = "type = " + DatabaseUtils.sqlEscapeString(accountKey);
        // delete the provider entries of this account
        context.getContentResolver().delete(CloudFileProvider.CONTENT_URI,
                whereClause, null);
        // Drops TextSizeLoader's entry for the account's local root path.
        TextSizeLoader.deleteFileFromMap(
                SLFileMgr.getInstance().getDropboxRootAbsolutePath(accountKey));
    }

    /**
     * Chooses the account by checking which account root the file's absolute path starts with. It
     * then fetches a 128x128 PNG thumbnail, reads it fully into memory and returns it as a Picasso
     * response, or null on failure. An invalid token here is caught as a plain DbxException, so no
     * unlink is triggered.
     */
    public static Downloader.Response getImageFileThumbnail(final SLFile file, final Context context) {
        InputStream in = null;

        try {
            String accountKey = null;

            if (file.getAbsolutePath().startsWith(
                    SLFileMgr.getInstance().getDropboxRootAbsolutePath(
                            "dropbox personal"))) {
                accountKey = "dropbox personal";
            } else if (file.getAbsolutePath().startsWith(
                    SLFileMgr.getInstance().getDropboxRootAbsolutePath(
                            "dropbox business"))) {
                accountKey = "dropbox business";
            }

            DbxDownloader<FileMetadata> thumbDownloader = getApiClient(context, accountKey)
                    .files()
                    .getThumbnailBuilder(getRelativePathForDropbox(file.getAbsolutePath()))
                    .withFormat(ThumbnailFormat.PNG)
                    .withSize(ThumbnailSize.W128H128)
                    .start();

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            in = thumbDownloader.getInputStream();
            IOUtils.copy(in, outStream);

            byte data[] = outStream.toByteArray();

            // The thumbnail is handed over as an in-memory stream, with its byte count as the
            // content length.
            return new Downloader.Response(new ByteArrayInputStream(data), false, data.length);
        } catch (ThumbnailErrorException e) {
            Log.e(TAG, "Failed to get the thumbnail. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (DbxException e) {
            Log.e(TAG, "Failed to get the thumbnail. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to get the thumbnail. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            // Only the network stream needs closing; the byte array output stream holds memory
            // only.
            IOUtils.closeQuietly(in);
        }

        return null;
    }

    /**
     * **********************************************************************
     * Cache management classes and functions
     * ************************************************************************
     */
    public static class DropboxCloudCacheServiceHelperImpl implements
            CloudCache.CloudCacheServiceHelper {
        /**
         * Passed to every CloudCache created by createCloudCache, so the cache can turn items into
         * local paths and delete local copies. The result of File.delete is returned as is.
         */
        @Override
        public boolean deleteDownloadedFile(SLBaseFileModel item, String accountKey) {
            if (item == null) {
                return false;
            }

            File localFile = new File(getAbsolutePath(item, accountKey, null));

            return localFile.delete();
        }

        /**
         * With an item, the path comes from DropboxFileProxy and itemPath is ignored. Without one,
         * only an empty itemPath resolves, to the account's local root; a null or other path gives
         * null.
         */
        @Override
        public String getAbsolutePath(SLBaseFileModel item, String accountId, String itemPath) {
            if (item == null) {
                if (itemPath == null) {
                    return null;
                } else if (itemPath.equals("")) {
                    return SLFileMgr.getInstance()
                            .getDropboxRootAbsolutePath(accountId);
                }

                return null;
            }

            return DropboxFileProxy.getFullPathForDropboxEntry(
                    accountId, item);
        }
    }

    /**
     * Creates the cache on first use. If creation throws, the error is logged and the map lookup
     * returns null. Callers here chain calls on the result, so they rely on creation succeeding.
     */
    public static synchronized CloudCache getCloudCache(String accountKey) {
        if (!sCloudCache.containsKey(accountKey)) {
            try {
                return createCloudCache(accountKey);
            } catch (IOException e) {
                Log.e(TAG, "cache creation failure " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }

        return sCloudCache.get(accountKey);
    }

    /**
     * Checks the map again under the class lock so only one cache is built per key. The cache is
     * named, for example, "db-dropbox business", rooted at the account's top path, with "" as the
     * root id, matching the relative path of the account root.
     */
    private synchronized static CloudCache createCloudCache(String accountKey)
            throws IOException {

        if (!sCloudCache.containsKey(accountKey)) {
            CloudCache cache = new CloudCache(CLOUD_NAME + accountKey, accountKey,
                    SLFileMgr.getInstance().getDropboxTopAbsolutePath(accountKey), "",
                    new DropboxCloudCacheServiceHelperImpl());
            cache.setMaintainPathTillRoot(false);

            sCloudCache.put(accountKey, cache);

            return cache;
        }

        return sCloudCache.get(accountKey);
    }

    /**
     * Returns every item the cache holds for the account; getCachedItemsCount scans this list.
     */
    public static List<SLBaseFileModel> getAllCachedItems(String accountKey) {
        return getCloudCache(accountKey).getCachedItems();
    }

    /**
     * The parent directory is converted to its relative form to match the keys that
     * updateCacheItems stores.
     */
    public static List<SLBaseFileModel> getCachedChildren(String parentdir, String accountKey) {
        return getCloudCache(accountKey)
                .getCachedChildren(getRelativePathForDropbox(parentdir));
    }

    /**
     * Starts the download cleanup check before anything else. Fresh data is fetched only when
     * refresh is set and either forceRefresh is set or the cache reports the folder as stale. A
     * fetched result can be null on failure and is then returned as is, without falling back to
     * the cache.
     */
    public static List<SLBaseFileModel> getCachedChildren(final Context context,
            final String accountKey, String parentdir, boolean refresh,
            boolean forceRefresh) {
        DownloadCleanupManager.checkAndStartClearCache();

        if (refresh && (forceRefresh ||
                getCloudCache(accountKey).isStaleData(context, parentdir))) {
            return getFolderDropboxItems(context, accountKey, parentdir);
        }

        return getCachedChildren(parentdir, accountKey);
    }

    /**
     * The id is looked up exactly as given; onFileChanged passes the relative path, which is the
     * form the cache stores.
     */
    public static SLBaseFileModel getCachedItemById(String itemId, String accountKey) {
        return getCloudCache(accountKey).getCachedItemById(itemId);
    }

    /**
     * Callers pass a new model with a null old path after create, copy, upload and download, and a
     * null model with the old path after delete.
     */
    private static void refreshCacheItemIndex(SLBaseFileModel item,
            String oldDbxPath, String accountKey) {
        getCloudCache(accountKey).updateCachedItemById(item, oldDbxPath);
    }

    /**
     * Replaces the cached children of the converted folder path with the complete listing from
     * getFolderDropboxItems.
     */
    private static void updateCacheItems(String folderPath,
            List<SLBaseFileModel> folderItems, String accountKey) {
        getCloudCache(accountKey).updateCachedChildren(folderPath, folderItems);
    }

    /**
     * Listener interface. onCloudRefresh follows a successful upload in onFileChanged,
     * onDropboxUnlink follows a cleared session, and onDropboxLoginRequest comes from
     * isAuthenticated.
     */
    public interface DropboxServiceCallback  {
        void onCloudRefresh();
        void onDropboxUnlink(String accountKey);
        void onDropboxLoginRequest(String accountKey);
    }
}
