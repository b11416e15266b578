/*
 * Wraps the Google Drive v3 client for the file explorer. It keeps the signed-in account name in
 * private preferences and lazily builds one shared credential and one Drive client. Folder
 * listings are mirrored into a CloudCache so other screens can read items without going to the
 * network. Each mutating remote operation (create folder, upload, move, copy, rename, delete) runs
 * a Drive request and then pushes the resulting metadata, or the removal, into that cache, while
 * downloaded copies live under the local Drive root folder. initializeGoogleDrive is the entry
 * point after sign-in, and clearGoogleDriveSession undoes it by wiping preferences, cache, local
 * files, content-provider rows and the cached client objects, so the next call builds fresh ones.
 */
package com.selnenia.ddpsl.fileexplore.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.AccountManagerReceiver;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.adapter.TextSizeLoader;
import com.selnenia.ddpsl.fileexplore.cache.CloudCache;
import com.selnenia.ddpsl.fileexplore.control.DownloadCleanupManager;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.fileexplore.model.GoogleDriveMapping;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.utility.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class GoogleDriveService {
    /**
     * Short cloud tag used as the cache name; the same value appears in the content-provider
     * filter that clearGoogleDriveSession uses to delete this cloud's rows.
     */
    public static final String CLOUD_NAME = "GD";
    /**
     * Preference key holding the selected account name; its presence is what getToken and
     * isAuthenticated treat as being signed in.
     */
    public static final String PREF_KEY_ACCOUNT_NAME = "gd-accountname";
    /**
     * HTTP status that getErrorCode maps to ERR_QUOTA_EXCEEDED; every other Drive error status
     * becomes ERR_GENERIC.
     */
    public static final int ERR_QUOTA_EXCEEDED_CODE = 403;

    private static final String TAG = GoogleDriveService.class.getSimpleName();
    private static final String PREF_KEY_GOOGLEDRIVE_LOGGED_IN = "gd-loggedIn";
    private static final String PREF_GOOGLE_DRIVE = "googleDriveOauth";
    /**
     * Id of the real Drive root folder, learned from the first parent of the first item returned
     * when listing "root"; getFolderItemsAndCacheOnConnect resets it to an empty string before
     * listing.
     */
    public static String sRootId;
    /**
     * Static listener list shared across the process; it has no locking, and onLoginRequest,
     * onRefresh and onGoogleDriveUnlinkRequest iterate it in place.
     */
    private static final List<GoogleDriveServiceCallback> sCallbacks = new ArrayList<GoogleDriveServiceCallback>();
    /**
     * Receiver registered by initializeGoogleDrive and unregistered by clearGoogleDriveSession;
     * null until the first initialization.
     */
    private static BroadcastReceiver sAccountManagerReceiver = null;

    /**
     * Adds a listener once: a callback already present (by equals) is not added again, so repeated
     * registration from the same screen does not duplicate notifications.
     */
    public static void addCallback(GoogleDriveServiceCallback callback) {
        if (sCallbacks.contains(callback) == false) {
            sCallbacks.add(callback);
        }
    }

    public static void removeCallback(GoogleDriveServiceCallback callback) {
        sCallbacks.remove(callback);
    }

    /**
     * Listener for session events: a login prompt when isAuthenticated finds no account, a reload
     * after a successful upload, and teardown after the user unlinks Drive.
     */
    public static interface GoogleDriveServiceCallback {
        void onGoogleDriveLoginRequest();

        void onCloudRefresh();

        void onGoogleDriveUnlink();
    }

    private static CloudCache sCloudCache;

    /**
     * Lazily creates the shared cache on first use. If construction throws, the error is logged
     * and null is returned, and the next call tries again. Synchronized so that concurrent first
     * calls cannot build two caches.
     */
    public static synchronized CloudCache getCloudCache() {
        if (sCloudCache == null) {
            try {
                sCloudCache = createCloudCache();
            } catch (IOException e) {
                Log.e(TAG, "cache creation failure " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return sCloudCache;
    }

    /**
     * Builds a cache rooted at the local Drive top folder, with "root" as the top item id and the
     * nested helper for paths and deletions. It only returns the instance and does not store it;
     * the field is set by getCloudCache.
     */
    private static synchronized CloudCache createCloudCache() throws IOException {
        if (sCloudCache == null) {
            return new CloudCache(CLOUD_NAME, null, SLFileMgr.getInstance().getGoogleDriveTopAbsolutePath(), "root",
                    new GoogleDriveCloudCacheServiceHelperImpl());
        }
        return sCloudCache;
    }

    /**
     * Deletes the cache, stored token and download folder for Google Drive
     */
    public static synchronized void clearGoogleDriveSession(Context context) {
        // Dropping both keys makes getToken return null, so isAuthenticated reports signed out
        // from here on.
        SharedPreferences googleDriveSession = getGoogleDriveSharedPrefs(context);
        googleDriveSession.edit().remove(PREF_KEY_ACCOUNT_NAME).remove(PREF_KEY_GOOGLEDRIVE_LOGGED_IN).apply();
        // Only an already-built cache is cleared; the instance itself stays and is reused after
        // the next sign-in.
        if (sCloudCache != null) {
            sCloudCache.clearCache();
        }
        try {
            // Removes every downloaded copy; any failure here is only logged, so the rest of the
            // teardown still runs.
            java.io.File file = new java.io.File(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());
            if (file.exists()) {
                FileUtils.deleteDirectory(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while clearing session " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception while clearing session " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        // Deletes this cloud's rows from the app's content provider; the 'GD' literal matches
        // CLOUD_NAME.
        context.getContentResolver().delete(CloudFileProvider.CONTENT_URI, "type = 'GD'", null);
        // Nulling the client and credential forces getDriveService to rebuild them, reading the
        // account name afresh, after the next sign-in.
        sService = null;
        sCredential = null;
        TextSizeLoader.deleteFileFromMap(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());
        // Unregisters the receiver stored by initializeGoogleDrive; a null or already unregistered
        // receiver is tolerated.
        unRegisterAccountChangeReceiver(context, sAccountManagerReceiver);
    }

    /**
     * Treats a stored account name as proof of sign-in. When none is stored, it also writes the
     * logged-in flag as false synchronously and, if notify is set, asks every registered listener
     * to start the login flow.
     */
    public static boolean isAuthenticated(Context context, boolean notify) {
        // Check if the user has already completed oauth.
        if (getToken(context) == null) {
            // Token does not exists.
            getGoogleDriveSharedPrefs(context).edit().putBoolean(GoogleDriveService.PREF_KEY_GOOGLEDRIVE_LOGGED_IN, false).commit();
            if (notify) {
                onLoginRequest();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the session as logged in and stores the account name. The flag is written with commit,
     * so it is on disk before saveToken runs.
     */
    public static void authenticationSuccessful(Context context, String account) {
        getGoogleDriveSharedPrefs(context).edit().putBoolean(PREF_KEY_GOOGLEDRIVE_LOGGED_IN, true).commit();
        saveToken(context, account);

    }

    /**
     * Runs after sign-in. A cache construction failure wipes the session and returns false.
     * Otherwise it registers the account-change receiver, starts the background service that
     * fetches Drive items, and returns true.
     */
    public static boolean initializeGoogleDrive(Context context) {
        try {
            createCloudCache();
        } catch (IOException e) {
            Log.e(TAG, "Failed to initialize CSP " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            clearGoogleDriveSession(context);
            return false;
        }
        sAccountManagerReceiver = GoogleDriveService.registerAccountChangeReceiver(context);
        FetchCloudItemsService.startService(context, FetchCloudItemsService.CloudServiceItem.GoogleDrive);
        return true;
    }

    /**
     * All session keys of this class live in one app-private preferences file.
     */
    private static SharedPreferences getGoogleDriveSharedPrefs(Context context) {
        return context.getSharedPreferences(PREF_GOOGLE_DRIVE, Context.MODE_PRIVATE);
    }

    /**
     * Get the OAuth token if available.
     */
    public static String getToken(Context context) {
        // What is stored is the account name chosen at sign-in, not an OAuth access token; null
        // means not signed in.
        return getGoogleDriveSharedPrefs(context).getString(PREF_KEY_ACCOUNT_NAME, null);
    }

    /**
     * Save the OAuth token.
     */
    private static void saveToken(Context context, String account) {
        // Written with commit, so the account name is persisted before the local folder is
        // created; a folder creation failure is only logged and does not undo the stored name.
        SharedPreferences.Editor e = getGoogleDriveSharedPrefs(context).edit();
        e.putString(PREF_KEY_ACCOUNT_NAME, account);
        e.commit();
        try {
            FileUtils.forceMkdir(new java.io.File(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath()));
        } catch (IOException e1) {
            Log.e(TAG, "Exception while creating GD directory on auth success. " + e1.getMessage());
            Log.d(TAG, "Exception caught : ", e1);
        }
    }

    /**
     * Requests the full Drive scope, which covers the reads, uploads, moves, renames and deletions
     * below.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE};
    private static GoogleAccountCredential sCredential;

    /**
     * Builds the credential once, with exponential backoff and the account name read from
     * preferences at that moment. Later calls return the same object until clearGoogleDriveSession
     * nulls it, so a name saved in between is not picked up.
     */
    public static GoogleAccountCredential getGoogleAccountCredential(Context context) {
        if (sCredential == null) {
            SharedPreferences oauth = getGoogleDriveSharedPrefs(context);
            sCredential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff())
                    .setSelectedAccountName(oauth.getString(PREF_KEY_ACCOUNT_NAME, null));
        }
        return sCredential;
    }

    private static Drive sService;

    /**
     * The credential is built first because the Drive builder below reads the static field
     * directly. The client is created once and reused; its application name comes from a string
     * resource.
     */
    public static Drive getDriveService(Context context) {
        getGoogleAccountCredential(context);
        if (sService == null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            sService = new Drive.Builder(transport, jsonFactory, sCredential)
                    .setApplicationName(context.getString(R.string.google_drive_for_dell_text))
                    .build();
        }
        return sService;
    }

    /**
     * Notifies listeners in registration order; with none registered, the request is dropped.
     */
    private static void onLoginRequest() {
        for (GoogleDriveServiceCallback callback : sCallbacks) {
            callback.onGoogleDriveLoginRequest();
        }
    }

    /**
     * Tells listeners to reload their view; called from onPostExecute after a successful upload.
     */
    private static void onRefresh() {
        for (GoogleDriveServiceCallback callback : sCallbacks) {
            callback.onCloudRefresh();
        }
    }

    /**
     * Tears down the session first, then lets listeners react. With no listener registered, it
     * sets a static flag on the main screen to navigate to the root instead.
     */
    public static void onGoogleDriveUnlinkRequest(Context context) {
        clearGoogleDriveSession(context);
        if (sCallbacks.isEmpty()) {
            FileExploreMain.sNavigateToRoot = true;
        } else {
            for (GoogleDriveServiceCallback callback : sCallbacks) {
                callback.onGoogleDriveUnlink();
            }
        }
    }

    /**
     * Field mask sent with create and single-item get requests, so the response includes parents,
     * capabilities, ownership, size, thumbnail and head revision fields. Listings ask for whole
     * file objects instead.
     */
    private static final String LIST_FIELDS = "capabilities,"
            + "createdTime,"
            + "explicitlyTrashed,"
            + "hasThumbnail,"
            + "iconLink," + "id,"
            + "kind,lastModifyingUser,"
            + "mimeType,"
            + "modifiedByMe,"
            + "modifiedByMeTime,"
            + "name,"
            + "ownedByMe,"
            + "owners,"
            + "parents,"
            + "permissions,"
            + "quotaBytesUsed,"
            + "spaces,starred,"
            + "thumbnailVersion,"
            + "trashed,"
            + "size,"
            + "version,"
            + "viewedByMe,"
            + "viewersCanCopyContent,"
            + "webViewLink,"
            + "writersCanShare,"
            + "headRevisionId";

    /**
     * Lists one folder from Drive, following nextPageToken with up to 1000 items per page. It
     * converts each entry to a model and hands the folder's children to the cache. Any exception,
     * including an authorization one, is logged and yields null without touching the cache, so
     * callers must read null as a failed fetch rather than an empty folder.
     */
    public static List<SLBaseFileModel> getFolderGoogleDriveItems(Context context, String folderId) {
        List<File> result = new ArrayList<File>();
        try {
            Drive service = getDriveService(context);
            Drive.Files.List request;
            String query;
            // The special id becomes the plain sharedWithMe query. Every other id lists
            // non-trashed items whose parents contain it; for example "root" gives trashed = false
            // and 'root' in parents.
            if (folderId.equals("sharedWithMe"))
                query = "sharedWithMe";
            else
                query = "trashed = false and '" + folderId.trim() + "' in parents";
            request = service.files().list()
                    .setQ(query)
                    .setFields("nextPageToken,files")
                    .setPageSize(1000);

            if (request != null) {
                FileList files = request.execute();
                result.addAll(files.getFiles());

                // An item listed under "root" has the real root id as its first parent, so the
                // first result reveals it; an empty root leaves sRootId unchanged.
                if (folderId.equalsIgnoreCase("root") && !result.isEmpty()) {
                    sRootId = result.get(0).getParents().get(0);
                }

                String pageToken;
                // Each further page repeats the same query and page size with the token from the
                // previous response; a null token ends the loop.
                while ((pageToken = files.getNextPageToken()) != null) {
                    request = service.files().list()
                            .setQ(query)
                            .setFields("nextPageToken,files")
                            .setPageSize(1000)
                            .setPageToken(pageToken);
                    if (request != null) {
                        files = request.execute();
                        result.addAll(files.getFiles());
                    }
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            Log.i(TAG + " userRecoverableAuthIO:", e.toString());
            return null;
        } catch (Exception e) {
            Log.i(TAG + " exception:", e.toString());
            return null;
        }

        // The synthetic "Shared with me" entry is added only when the listing succeeded. Its id
        // "sharedWithMe" is recognised above and turns into the sharedWithMe query instead of a
        // parent filter.
        if (folderId.equals("root")) { // If invoked for root, then add the Shared with me folder
            File sharedWithMe = new File();
            sharedWithMe.setId("sharedWithMe");
            sharedWithMe.setName(context.getString(R.string.filemanager_googledrive_shared_folder_title));
            sharedWithMe.setMimeType("application/vnd.google-apps.folder");
            sharedWithMe.setCapabilities((new File.Capabilities()).setCanEdit(false));
            result.add(sharedWithMe);
        }

        // Conversion happens after the synthetic entry is added, so that entry is passed to the
        // cache as a child of root like any real item.
        List<SLBaseFileModel> sfiles = new ArrayList<SLBaseFileModel>();
        for (File rs : result) {
            sfiles.add(GoogleDriveFileProxy.createSLBaseFileModel(rs));
        }
        updateCacheItems(folderId, sfiles);
        return sfiles;
    }

    /**
     * Sums the sizes of downloaded copies that are not marked for offline use and converts them to
     * whole decimal megabytes by integer division; for example, 2,500,000 bytes gives 2500, then
     * 2.
     */
    public static int getDownloadedFileSize() {
        long size = 0;
        for (java.io.File f : getDownloadedFiles()) {
            size += f.length();
        }
        return (int) (size / 1000L) / 1000;
    }

    /**
     * Looks only at files exactly one folder below the local Drive root; loose files at the root
     * and deeper entries are ignored. Files whose proxy reports them as available offline are left
     * out.
     */
    public static List<java.io.File> getDownloadedFiles() {
        List<java.io.File> result = new ArrayList<>();
        java.io.File gdRootFolder = new java.io.File(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());
        if (gdRootFolder.exists()) {
            java.io.File[] files = gdRootFolder.listFiles();
            for (java.io.File folder : files) {
                if (folder.isDirectory()) {
                    java.io.File[] children = folder.listFiles();
                    for (java.io.File file : children) {
                        if (file.isFile()) {
                            SLFile file1 = new SLFile(file.getAbsolutePath());
                            // A file under this root must get a GoogleDriveFileProxy from SLFile,
                            // or this cast throws.
                            GoogleDriveFileProxy proxy = (GoogleDriveFileProxy) file1.fileProxy;
                            if (proxy.isAvailableOffline(file1) == false)
                                result.add(file);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds an item's parent by scanning every cached item; "root" itself and any id that is not
     * cached both map to "root".
     */
    public static String getParentId(String currentId) {
        if (currentId.equals("root") == false) {
            for (SLBaseFileModel item : getAllCachedItems()) {
                if (item.getItemId().equals(currentId)) {
                    return item.getParentItemId();
                }
            }
        }
        return "root";
    }

    /**
     * Counts a folder's direct children from the cache alone. For example, three cached items with
     * this parent id, one of them a folder, give numChildren 3 and numChildDir 1. A null id
     * returns an empty info.
     */
    public static DirectoryInfo getCachedItemsCount(String parentId) {
        DirectoryInfo info = new DirectoryInfo();
        if (parentId == null)
            return info;

        for (SLBaseFileModel item : getAllCachedItems()) {
            if (parentId.equals(item.getParentItemId())) {
                info.numChildren++;
                if (!item.isFile())
                    info.numChildDir++;
            }
        }
        return info;
    }

    /**
     * Warms the cache after connecting: it lists root, then lists every item returned there,
     * including the synthetic shared entry and plain files. No deeper level is fetched here, and a
     * failed root listing stops everything.
     */
    public static void getFolderItemsAndCacheOnConnect(Context context) {
        sRootId = "";
        List<SLBaseFileModel> items = GoogleDriveService.getFolderGoogleDriveItems(context, "root"); // Get the list of items from root
        if (items == null)
            return;
        for (SLBaseFileModel item : items) {
            GoogleDriveService.getFolderGoogleDriveItems(context, item.getItemId());
        }
    }

    /**
     * Creates a metadata-only item of the given type; a null or empty parent leaves parents unset.
     * The created item is written into the cache, and Drive errors are mapped through
     * getErrorCode.
     */
    private static SLCloudAPIResponse insertFolder(Context context, String title, String parentId, String mimeType) {
        File body = new File();
        body.setName(title);
        body.setMimeType(mimeType);
        if (parentId != null && parentId.length() > 0) {
            body.setParents(Collections.singletonList(parentId));
        }

        try {
            File file = getDriveService(context).files().create(body).setFields(LIST_FIELDS).execute();
            SLBaseFileModel response = GoogleDriveFileProxy.createSLBaseFileModel(file);
            refreshCacheItemIndex(response, null);
            return new SLCloudAPIResponse(true, response);
        } catch (GoogleJsonResponseException e) {
            SLCloudAPIResponse err = getErrorCode(e);
            return err;
        } catch (IOException e) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
    }

    /**
     * Folders are items with the Drive folder MIME type and no content.
     */
    public static SLCloudAPIResponse createFolder(Context context, String folderName, String parentId) {
        return insertFolder(context, folderName, parentId, "application/vnd.google-apps.folder");
    }

    /**
     * Uploads on a pool thread. The file is entered in the recovery record before the network
     * check, and that record's recovered status is then set from the outcome. Offline, it skips
     * the upload and returns the no-internet error.
     */
    public static void uploadFileToGoogleDrive(final Context context, final SLFile file, final String parentId
            , final boolean delete, final boolean overwrite, final SLOperationObserver observer) {

        new AsyncTask<Void, Void, SLCloudAPIResponse>() {
            @Override
            protected SLCloudAPIResponse doInBackground(Void... params) {

                GoogleDriveFileProxy.saveToRecovery(context, file, null);
                if (!SLAppState.isOnline())
                    return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);

                SLCloudAPIResponse response = GoogleDriveService.uploadItem(context, file, parentId
                        , delete, overwrite, null);

                // An HMAC validation failure counts as handled: it marks the file recovered and
                // calls the observer, and onPostExecute then returns without any message.
                if ((!response.isSuccess() && response.getErrorCode() != SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED)) {
                    GoogleDriveFileProxy.updateFileRecoveredStatus(context, file, false);
                } else {
                    GoogleDriveFileProxy.updateFileRecoveredStatus(context, file, true);
                    if (observer != null) {
                        observer.onFinished(new SLCloudAPIResponse(true, response.getResponseData()));
                    }
                }

                return response;
            }

            // Runs on the UI thread. Success refreshes listeners and shows a toast that depends on
            // whether it was a new version. Failures pick a message by error code, using the main
            // screen's recovery banner for new files when the context is that screen and a toast
            // otherwise.
            @Override
            protected void onPostExecute(SLCloudAPIResponse response) {
                if (response.isSuccess()) {
                    GoogleDriveService.onRefresh();
                    if (!overwrite)
                        Util.showToast(context.getString(R.string.remote_file_upload_complete), context);
                    else
                        Util.showToast(context.getString(R.string.remote_new_version_complete), context);

                } else {
                    int err = response.getErrorCode();
                    if (err == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED)
                        return;
                    else if (err == SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE) {
                        Util.showToast(context.getString(R.string.unable_to_upload_no_network), context);
                    } else if (err == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                        // The quota message is shown only on the main screen; from any other
                        // context this case shows nothing.
                        if (context instanceof FileExploreMain) {
                            ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure_quota), context.getString(R.string.file_manager_err_quota_exceeded), file.getName()));
                        }
                    } else if (overwrite || !(context instanceof FileExploreMain)) {
                        Util.showToast(context.getString(R.string.remote_file_upload_failure), context);
                    } else {
                        ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure), file.getName()));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decrypts the local file into a temporary plain copy, sends it either as new content of the
     * existing item or as a new item, and deletes the temporary copy. For a new item, the original
     * is then moved or copied into the local folder derived from the new id, and the cache is
     * updated. The success response carries that local file, or null for a new version.
     */
    public static SLCloudAPIResponse uploadItem(Context context, SLFile src, String parentItemId
            , boolean deleteSource, boolean newVersion, String newName) {
        java.io.File sdkDecryptedFile = null;
        try {
            sdkDecryptedFile = Utils.decryptSlFileInTemp(src.getAbsolutePath());
            if (sdkDecryptedFile == null)
                return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
            SLCloudAPIResponse response;
            if (newVersion) {
                // The new version goes to the item already cached for this file, reusing its id
                // and MIME type.
                SLBaseFileModel oldFile = src.fileProxy.getItem();
                response = updateFile(getDriveService(context), sdkDecryptedFile, oldFile);
            } else {
                // newName overrides the uploaded title, but the MIME type still comes from the
                // local name.
                String title = newName == null ? src.getName() : newName;
                response = insertFile(getDriveService(context), title, parentItemId, getMimeType(src.getName()), sdkDecryptedFile);
            }
            sdkDecryptedFile.delete();
            File gdResponse = null;
            if (response.isSuccess())
                gdResponse = (File) response.getResponseData();

            if (null == gdResponse) {
                return response;
            }
            SLBaseFileModel dgfile = GoogleDriveFileProxy.createSLBaseFileModel(gdResponse);
            // Setting the downloaded etag equal to the current one records the local copy as
            // matching the uploaded revision.
            dgfile.setDownloadedEtag(dgfile.getEtag());

            java.io.File destfile = null;
            if (!newVersion) {
                String destpath = GoogleDriveFileProxy.getFolderPathForId(gdResponse.getId());
                java.io.File destfolder = new java.io.File(destpath);
                destfolder.mkdirs();
                destfile = new java.io.File(GoogleDriveFileProxy.getPathFromGoogleDriveItem(dgfile));
                // deleteSource moves the original into place; otherwise it is copied and the
                // original stays.
                if (deleteSource)
                    FileUtils.moveFile(src, destfile);
                else
                    FileUtils.copyFile(src, destfile);
            }
            refreshCacheItemIndex(dgfile, null);
            return new SLCloudAPIResponse(true, destfile);
        } catch (IOException e) {
            Log.e(TAG, "Exception while uploading an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC); // for any other failure return this
    }

    /**
     * Insert new file.
     *
     * @param title    Title of the file to insert, including the extension.
     * @param parentId Optional parent folder's ID.
     * @param mimeType MIME type of the file to insert.
     * @param filename Local file holding the content to insert.
     * @return Response holding the inserted file metadata if successful, an error code otherwise.
     */
    private static SLCloudAPIResponse insertFile(Drive service, String title, String parentId, String mimeType, java.io.File filename) {
        File body = new File();
        body.setName(title);
        body.setMimeType(mimeType);
        // Set the parent folder.
        if (parentId != null && parentId.length() > 0) {
            body.setParents(Arrays.asList(parentId));
        }

        // Media and metadata go up in one create call, and the response is limited to LIST_FIELDS.
        FileContent mediaContent = new FileContent(mimeType, filename);

        try {
            File file = service.files().create(body, mediaContent).setFields(LIST_FIELDS).execute();
            return new SLCloudAPIResponse(true, file);
        } catch (GoogleJsonResponseException e) {
            SLCloudAPIResponse err = getErrorCode(e);
            return err;
        } catch (IOException e) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
    }

    /**
     * Update an existing file's content.
     *
     * @param dst Item to update.
     * @return Response holding the updated file metadata if successful, an error code otherwise.
     */
    private static SLCloudAPIResponse updateFile(Drive service, java.io.File src, SLBaseFileModel dst) {
        // File's new content.
        FileContent mediaContent = new FileContent(dst.getMimeType(), src);

        try {
            // Null metadata replaces only the content. No field mask is set, so the response holds
            // the API's default fields, not LIST_FIELDS.
            File file = service.files().update(dst.getItemId(), null, mediaContent).execute();

            return new SLCloudAPIResponse(true, file);
        } catch (GoogleJsonResponseException e) {
            SLCloudAPIResponse err = getErrorCode(e);
            return err;
        } catch (IOException e) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
    }

    /**
     * Moves by adding the new parent and removing the current one in a single metadata update,
     * then caches the returned item; the response carries no data.
     */
    public static SLCloudAPIResponse moveItem(Context context, SLBaseFileModel src, String newParent, String newId) {
        try {
            refreshCacheItemIndex(GoogleDriveFileProxy.createSLBaseFileModel(getDriveService(context).files()
                    .update(src.getItemId(), null)
                    .setAddParents(newParent)
                    .setRemoveParents(src.getParentItemId())
                    .execute()), null);
            return new SLCloudAPIResponse(true, null);
        } catch (GoogleJsonResponseException e) {
            SLCloudAPIResponse err = getErrorCode(e);
            return err;
        } catch (IOException e) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
    }

    /**
     * Server-side copy into dst's folder. newItemId, when given, becomes the copy's name;
     * otherwise the source file name is kept. The new item is cached, and the response carries no
     * data.
     */
    public static SLCloudAPIResponse copyItem(Context context, SLFile src, SLFile dst, String newItemId) {
        File copied = new File();
        try {
            copied.setName(newItemId == null ? src.getFilename() : newItemId);
            copied.setParents(Arrays.asList(dst.getId()));
            refreshCacheItemIndex(GoogleDriveFileProxy.createSLBaseFileModel(getDriveService(context).files()
                    .copy(src.getId(), copied)
                    .execute()), null);
            return new SLCloudAPIResponse(true, null);
        } catch (GoogleJsonResponseException e) {
            SLCloudAPIResponse err = getErrorCode(e);
            return err;
        } catch (IOException e) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
    }

    /**
     * Sends a metadata update holding only the new name and caches the result; any IOException is
     * printed and yields false.
     */
    public static boolean renameItem(Context context, String itemId, String oldTitle, String newTitle, boolean retry) {
        Drive drive = getDriveService(context);
        boolean updated = false;
        try {
            File file = new File();
            file.setName(newTitle);
            // Rename the file.
            file = drive.files().update(itemId, file).execute();
            refreshCacheItemIndex(GoogleDriveFileProxy.createSLBaseFileModel(file), null);
            updated = file != null;
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
        }
        return updated;
    }

    /**
     * Deletes the remote item first, then passes a null item with the deleted id to the cache,
     * then removes the local copy. For a file that is the file resolved from the item's folder
     * path and localPath; for a folder it is the whole local directory. Any exception, including
     * one during local cleanup after the remote delete, returns false.
     */
    public static boolean deleteItem(Context context, String itemId, boolean isFile, String localPath) {
        try {
            getDriveService(context).files().delete(itemId).execute();
            refreshCacheItemIndex(null, itemId);

            if (isFile) {
                java.io.File localFile = new java.io.File(GoogleDriveFileProxy.getFolderPathForId(itemId), localPath);
                localFile.delete();
            } else {
                java.io.File dir = new java.io.File(GoogleDriveFileProxy.getFolderPathForId(itemId));
                FileUtils.deleteDirectory(dir);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception while deleting item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception while deleting item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return false;
    }

    /**
     * Pushes a locally changed Drive file back to the cloud; non-Drive paths are ignored. A file
     * directly in the local Drive top folder goes to the root as a new item and is moved there. A
     * file in a subfolder with a known Drive id goes to that folder. Otherwise it is uploaded with
     * no parent on an inline task and copied rather than moved.
     */
    public static void onFileChanged(final Context context, String filePath, final boolean offlineFlag, final SLOperationObserver observer) {
        final SLFile modifiedFile = new SLFile(filePath);
        if (modifiedFile.isGoogleDriveFile() == false)
            return;

        GoogleDriveFileProxy fileProxy = (GoogleDriveFileProxy) modifiedFile.fileProxy;
        if (fileProxy.isInGoogleDriveDirectory(modifiedFile)) { //item
            uploadFileToGoogleDrive(context, modifiedFile, "root", true, false, observer);
        } else if (modifiedFile.isGoogleDriveFile()) { //item
            final String idFolder = fileProxy.getId(new SLFile(modifiedFile.getParent()));

            final SLBaseFileModel oldFile = fileProxy.getItem();
            // A name equal to the cached item's name means the content replaces that item rather
            // than creating a new one.
            boolean isNewVersion = oldFile != null && modifiedFile.getName().equals(oldFile.getName());
            if (!idFolder.isEmpty()) {
                // non-root folder items
                uploadFileToGoogleDrive(context, modifiedFile, idFolder, true, isNewVersion, observer);
            } else {
                final boolean finalIsNewVersion = isNewVersion;
                new AsyncTask<Void, Void, SLCloudAPIResponse>() {
                    @Override
                    protected SLCloudAPIResponse doInBackground(Void... params) {
                        GoogleDriveFileProxy.saveToRecovery(context, modifiedFile, null);
                        if (!SLAppState.isOnline())
                            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);

                        // A null parent leaves the new item's parents unset, which puts it in the
                        // Drive root.
                        SLCloudAPIResponse response = uploadItem(context, modifiedFile, null, false, finalIsNewVersion, null);
                        if (!response.isSuccess()
                                && response.getErrorCode() != SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                            // A failed new-version upload leaves the recovery status untouched;
                            // only failed new items are marked unrecovered.
                            if (!finalIsNewVersion)
                                GoogleDriveFileProxy.updateFileRecoveredStatus(context, modifiedFile, false);
                        } else {
                            GoogleDriveFileProxy.updateFileRecoveredStatus(context, modifiedFile, true);
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(SLCloudAPIResponse response) {
                        // offlineFlag suppresses every message, for success and failure alike.
                        if (offlineFlag)
                            return;
                        if (response.isSuccess()) {
                            GoogleDriveService.onRefresh();
                            Util.showToast(context.getString(R.string.remote_file_upload_complete), context);
                        } else {
                            int err = response.getErrorCode();
                            if (err == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED)
                                return;
                            else if (err == SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE) {
                                Util.showToast(context.getString(R.string.unable_to_upload_no_network), context);
                            } else if (err == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                                // Here a quota failure always shows something: a banner for a new
                                // file on the main screen, a toast otherwise.
                                if (!finalIsNewVersion && context instanceof FileExploreMain) {
                                    ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure_quota), context.getString(R.string.file_manager_err_quota_exceeded), modifiedFile.getName()));
                                } else {
                                    Util.showToast(context.getString(R.string.file_manager_err_quota_exceeded), context);
                                }
                            } else if (finalIsNewVersion || !(context instanceof FileExploreMain)) {
                                Util.showToast(context.getString(R.string.remote_file_upload_failure), context);
                            } else {
                                ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure), modifiedFile.getName()));
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Derives the MIME type from the lowercased extension; MimeTypeMap returns null for an unknown
     * or missing extension.
     */
    private static String getMimeType(String filename) {
        // Xen files carry an extra extension; strip it to get the original one
        if (com.selnenia.ddgmobilesdk.SdkUtils.isXenFile(filename))
            filename = filename.substring(0, filename.lastIndexOf("."));
        final String ext = FilenameUtils.getExtension(filename);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(ext.toLowerCase());
    }

    /**
     * Recursively collects every file under a folder by listing each subfolder in turn, which also
     * passes each listing to the cache. Null from the top listing is returned as is, and a failed
     * subfolder is skipped. includeHidden is passed down unchanged.
     */
    public static List<SLBaseFileModel> getAllFilesFromFolder(Context context, String folderId, boolean includeHidden) {
        List<SLBaseFileModel> dgFiles = GoogleDriveService.getFolderGoogleDriveItems(context, folderId);
        if (dgFiles == null) { //cloud exceptions
            return null;
        }
        List<SLBaseFileModel> result = new ArrayList<>();
        for (SLBaseFileModel item : dgFiles) {
            if (item.isFile()) {
                result.add(item);
            } else {
                List<SLBaseFileModel> childs = getAllFilesFromFolder(context, item.getItemId(), includeHidden);
                if (childs != null)
                    result.addAll(childs);
            }
        }
        return result;
    }

    /**
     * Runs downloadItem on a pool thread without an observer and reports to operationObserver on
     * the UI thread; operationObserver is dereferenced, so it must not be null.
     */
    public static void downloadFile(final Context context, final SLFile slFile, final SLOperationObserver operationObserver) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return downloadItem(context, slFile, null);
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (status) {
                    operationObserver.onFinished();
                } else
                    operationObserver.onError(context.getString(R.string.remote_download_failure));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads a Drive file's content into its local path and records the downloaded etag in the
     * cache. The observer, if given, is told the outcome in the finally block, so every early
     * return inside the try, such as a missing client or stream, still reaches onError.
     */
    public static boolean downloadItem(final Context context, final SLFile file, final SLOperationObserver observer) {
        if (context == null || file == null)
            return false;

        boolean returnval = false;
        
        // Items whose MIME type appears in the mapping table are refused before any network call,
        // and the observer gets the file name rather than a message.
        if (GoogleDriveMapping.sMimeTypeMappingToExt.containsKey(file.fileProxy.getItem().getMimeType())) {
            if (observer != null)
                observer.onError(file.getFilename());
            return false;
        }

        SLBaseFileModel dgFile = file.fileProxy.getItem();
        OutputStream os = null;
        InputStream is = null;
        InputStream gis = null;
        try {
            Drive drive = getDriveService(context);
            if (drive == null) {
                return returnval;
            }

            FileUtils.forceMkdir(file.getParentFile());
            // Writes through the SDK's DgFileOutputStream to the actual file path with 64 KiB
            // buffering; the parent folder is created first.
            os = new BufferedOutputStream(new DgFileOutputStream(file.getActualFilePath()), 65536);

            gis = download(drive, dgFile);
            if (gis == null)
                return returnval;

            is = new BufferedInputStream(gis, 65536);
            byte[] buffer = new byte[65536];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            // The etag is recorded only after the whole body has been written and flushed.
            getCloudCache().updateDownloadedEtag(file.getId());
            returnval = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while downloading an item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Exception while downloading an item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception while downloading an item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            if (null != observer) {
                if (returnval && gis != null) {
                    observer.onFinished(file.getActualFilePath());
                } else
                    observer.onError(context.getString(R.string.remote_download_failure));
            }
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return returnval;
    }

    /**
     * Chooses how to fetch content. A null download URL gives null; an empty one downloads the
     * item's media through the API. Any other URL is fetched with a GET built from the client's
     * request factory, so the account credential is attached.
     */
    private static InputStream download(Drive drive, SLBaseFileModel file) {
        try {
            String downloadUrl = file.getDownloadUrl();
            if (downloadUrl != null) {
                if (downloadUrl.isEmpty())
                    return drive.files().get(file.getItemId())
                            .setFields(LIST_FIELDS)
                            .executeMediaAsInputStream();
                else {
                    HttpResponse resp = drive.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute();
                    return resp.getContent();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while downloading an item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

    /**
     * Builds a readable path from the names of the cached ancestors of the item.
     *
     * @return eg. <rootpath>/Google Drive/Sales/2016
     */
    public static String getDecorativePath(Context context, String id) {
        String relativePath = "";
        for (SLBaseFileModel item : getAllCachedItems()) {
            if (item.getItemId().equals(id)) {
                // The first cached item with this id supplies its slash-separated id chain up to
                // root; if none matches, the result is just the app root path.
                relativePath = item.getAbsolutePathTillRoot();
                break;
            }
        }

        StringBuilder decorativePath = new StringBuilder(SLFileMgr.getInstance().getRootPath());

        if (relativePath.length() > 0) {
            // Each id in the chain becomes a display name; for example, a chain root/a1/b2 with
            // cached names Sales and 2016 gives the root path, then the Drive label, Sales and
            // 2016.
            String[] tokens = relativePath.split("/");
            for (int i = 0; i < tokens.length; i++) {
                decorativePath.append("/");
                decorativePath.append(getNameForId(context, tokens[i]));
            }
        }
        return decorativePath.toString();
    }

    /**
     * "root" maps to the localized Drive label and a cached id to its name; an id missing from the
     * cache is shown as the raw id.
     */
    private static String getNameForId(Context context, String id) {
        if (id.equals("root"))
            return context.getString(R.string.google_drive);
        SLBaseFileModel item = getCachedItemById(id);
        if (item != null)
            return item.getName();
        return id;
    }

    /**
     * Registers on the application context, so the receiver outlives the calling activity. It
     * listens for the system broadcast sent when device accounts change, and the returned instance
     * is what must later go to unRegisterAccountChangeReceiver.
     */
    public static BroadcastReceiver registerAccountChangeReceiver(Context context) {
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        BroadcastReceiver accountsChangedReceiver = new AccountManagerReceiver();
        context.getApplicationContext().registerReceiver(accountsChangedReceiver, commandFilter);
        return accountsChangedReceiver;
    }

    public static void unRegisterAccountChangeReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                /* The receiver may not be registered, in which case unregistering throws; ignore it. */
                Log.e(TAG, ": unable to unregister the receiver");
            }
        }
    }

    /**
     * Fetches one item's metadata with LIST_FIELDS and writes it into the cache; any IOException
     * is logged and yields null.
     */
    public static SLBaseFileModel getItemById(Context context, String itemId) {
        try {
            File item = getDriveService(context).files().get(itemId)
                    .setFields(LIST_FIELDS)
                    .execute();

            SLBaseFileModel googleDriveFileData = GoogleDriveFileProxy.createSLBaseFileModel(item);
            getCloudCache().updateCachedItemById(googleDriveFileData, null);
            return googleDriveFileData;
        } catch (IOException e) {
            Log.e(TAG, "An error occured:" + e);
        }
        return null;
    }

    /**
     * Fetches the thumbnail URL with the authorized client, reads the whole body into memory, and
     * wraps it for Picasso as a non-cached response of known length; any exception returns null.
     */
    public static Downloader.Response getImageFileThumbnail(SLFile file, Context context) {
        GoogleDriveFileProxy proxy = (GoogleDriveFileProxy) file.fileProxy;
        SLBaseFileModel dgFile = proxy.getBaseItem(file);
        String value = dgFile.getThumbnailUrl();
        Drive drive = getDriveService(context);

        try {
            HttpResponse resp = drive.getRequestFactory().buildGetRequest(new GenericUrl(value)).execute();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resp.download(baos);
            byte[] byteData = baos.toByteArray();
            return new Downloader.Response(new ByteArrayInputStream(byteData), false, byteData.length);
        } catch (Exception e) {
            Log.e(TAG, "Exception in downloading thumbnail: " + e.toString());
            return null;
        }
    }

    public static List<SLBaseFileModel> getAllCachedItems() {
        return getCloudCache().getCachedItems();
    }

    public static List<SLBaseFileModel> getCachedChildren(Context context, String parent) {
        return getCloudCache().getCachedChildren(parent);
    }

    /**
     * Checks whether download cleanup should start. With checkStale set, it serves from the
     * network when refetch is set or the cache reports the folder as stale; otherwise it serves
     * from the cache. A network failure returns null instead of falling back to cached data.
     */
    public static List<SLBaseFileModel> getCachedChildren(final Context context, final String parent
            , boolean checkStale, boolean refetch) {
        DownloadCleanupManager.checkAndStartClearCache();
        if (checkStale) {
            if (refetch || getCloudCache().isStaleData(context, parent)) {
                List<SLBaseFileModel> items = getFolderGoogleDriveItems(context, parent);
                return items;
            }
        }
        return getCachedChildren(context, parent);
    }

    public static SLBaseFileModel getCachedItemById(String id) {
        return getCloudCache().getCachedItemById(id);
    }

    /**
     * Forwards to the cache; deleteItem calls it with a null item and the deleted id, while the
     * other callers pass fresh metadata and no old id.
     */
    private static void refreshCacheItemIndex(SLBaseFileModel item, String oldId) {
        getCloudCache().updateCachedItemById(item, oldId);
    }

    /**
     * Hands a complete folder listing to the cache for that parent.
     */
    private static void updateCacheItems(String parentId, List<SLBaseFileModel> items) {
        getCloudCache().updateCachedChildren(parentId, items);
    }

    /**
     * Only a 403 detail code counts as quota exceeded; a missing error body or any other code maps
     * to the generic error.
     */
    private static SLCloudAPIResponse getErrorCode(GoogleJsonResponseException e) {
        GoogleJsonError jsonError = e.getDetails();
        if (jsonError != null && jsonError.getCode() == ERR_QUOTA_EXCEEDED_CODE)
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_QUOTA_EXCEEDED);
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * Tells CloudCache where Drive items live locally and how to delete their downloaded copies.
     */
    public static class GoogleDriveCloudCacheServiceHelperImpl implements CloudCache.CloudCacheServiceHelper {

        /**
         * With an item, the path comes from the proxy. Without one, only a "root" parent resolves,
         * to the local Drive root minus its last character, e.g. "/x/gd/" becomes "/x/gd";
         * anything else gives null.
         */
        @Override
        public String getAbsolutePath(SLBaseFileModel item, String itemId, String parentId) {
            if (item == null) {
                if (parentId != null && parentId.equals("root")) {
                    String path = SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath();
                    return path.substring(0, path.length() - 1);
                }
                return null;
            }
            return GoogleDriveFileProxy.getPathFromGoogleDriveItem(item);
        }

        /**
         * Resolves the path from the item alone and returns what File.delete reports; a null item
         * returns false.
         */
        @Override
        public boolean deleteDownloadedFile(SLBaseFileModel item, String id) {
            if (item == null)
                return false;
            String path = getAbsolutePath(item, id, null);
            java.io.File downloadedFile = new java.io.File(path);
            return downloadedFile.delete();
        }
    }
}
