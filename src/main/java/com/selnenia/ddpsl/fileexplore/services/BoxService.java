/*
 * Wraps the Box Android SDK for the file explorer, using only static methods. Each operation gets
 * the shared BoxSession, sends a Box API request, then mirrors the result into a lazily built
 * CloudCache and into the local folder tree under the Box root path. Listing calls pull folder
 * children from Box and write them into the cache, while the lookup getters read only from that
 * cache. Uploads, new versions and downloads can run on the AsyncTask thread pool and report
 * through SLOperationObserver, toasts and the registered BoxServiceCallback listeners. When a
 * token refresh fails in a request method that catches it, the Box link is torn down: logout,
 * stored tokens, cache, local files and provider rows are all removed. Login state lives in a
 * private SharedPreferences file, where the logged-in flag and the access token must both be
 * present for the user to count as authenticated.
 */
package com.selnenia.ddpsl.fileexplore.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.box.androidsdk.content.requests.BoxRequestsFolder;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.BoxFileProxy;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.FileStructure;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.adapter.TextSizeLoader;
import com.selnenia.ddpsl.fileexplore.cache.CloudCache;
import com.selnenia.ddpsl.fileexplore.control.DownloadCleanupManager;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.squareup.picasso.Downloader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ingroup FileExplore
 */
public class BoxService {

    private static final String TAG = BoxService.class.getSimpleName();

    public static final String CLOUD_NAME = "box";

    /**
     * Keys inside the boxOauth preferences file. The access token counts only while the logged-in
     * flag is also true (see getToken), and clearBoxSession removes all three keys.
     */
    public static final String PREF_KEY_BOX_ACCESS_TOKEN = "accessToken";
    public static final String PREF_KEY_BOX_REFRESH_TOKEN = "refreshToken";
    public static final String PREF_KEY_BOX_LOGGED_IN = "loggedIn";

    /**
     * Name of the private SharedPreferences file that holds the Box tokens and login flag, opened
     * in getBoxSharedPreferences.
     */
    private static final String SHARED_PREF_KEY = "boxOauth";

    /**
     * HTTP status that getErrorCode maps to SLCloudAPIResponse.ERR_QUOTA_EXCEEDED; any other Box
     * failure status becomes ERR_GENERIC.
     */
    public static final int ERR_BOX_QUOTA_EXCEEDED_CODE = 403;

    /**
     * Built on first use by getCloudCache and shared by every cache read and write in this class.
     * clearBoxSession clears its contents but leaves the instance in place.
     */
    private static CloudCache sCloudCache;
    /**
     * Copy-on-write. Listeners added or removed while another thread notifies do not disturb the
     * iteration.
     */
    private static List<BoxServiceCallback> sCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Single process-wide Box session. It is created on first use by checkAndCreateBoxSession and
     * set back to null when clearBoxSession's logout returns without throwing.
     */
    private static BoxSession sBoxSession;

    /**
     * Registers a listener for login requests, unlink events and refresh notifications. The list
     * allows duplicates, so a listener added twice is notified twice.
     */
    public static void addCallback(BoxServiceCallback boxServiceCallback) {
        sCallbacks.add(boxServiceCallback);
    }

    /**
     * Removes one registration of the listener. Removing a listener that was never added does
     * nothing.
     */
    public static void removeCallback(BoxServiceCallback boxServiceCallback) {
        sCallbacks.remove(boxServiceCallback);
    }

    /**
     * Runs when Box reports a failed token refresh. The session and all local Box data are wiped
     * before the loop, so listeners already see an unlinked state when onBoxUnlink runs.
     */
    private static void onBoxUnlinkRequest(Context context) {
        Log.e(TAG, "Unlinking Box");
        clearBoxSession(context);
        for (BoxServiceCallback callback : sCallbacks) {
            callback.onBoxUnlink();
        }
    }

    /**
     * Asks listeners to start the Box sign-in flow. In this class it is reached only from
     * isAuthenticated, and only when triggerOAuth is true.
     */
    private static void onLoginRequest() {
        for (BoxServiceCallback callback : sCallbacks) {
            callback.onBoxLoginRequest();
        }
    }

    /**
     * Tells listeners that Box content changed, so their views can reload. It is called on the UI
     * thread after a successful upload or new-version upload.
     */
    private static void onRefresh() {
        for (BoxServiceCallback callback : sCallbacks) {
            callback.onCloudRefresh();
        }
    }

    /**
     * Synchronized, so concurrent first callers end up with one cache. If construction throws
     * IOException, the error is logged and null is returned; the next call tries again.
     */
    public static synchronized CloudCache getCloudCache() {
        if (sCloudCache == null) {
            try {
                sCloudCache = createCloudCache();
            } catch (IOException e) {
                Log.e(TAG, "Unable to create box cache " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return sCloudCache;
    }

    /**
     * Builds the Box cache rooted at the Box top path, with "0" as the root folder id and
     * BoxCloudCacheServiceHelperImpl for on-disk paths. If a cache already exists, that instance
     * is returned instead.
     */
    private static synchronized CloudCache createCloudCache() throws IOException {
        if (sCloudCache == null) {
            return new CloudCache("box", null,
                SLFileMgr.getInstance().getBoxTopAbsolutePath(),
                "0", new BoxCloudCacheServiceHelperImpl());
        }
        return sCloudCache;
    }

    /**
     * Every token and login-flag read or write in this class goes through this private-mode
     * preferences file.
     */
    public static SharedPreferences getBoxSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Tears down the Box link in a fixed order: SDK logout, removal of the stored tokens, cache
     * clearing, deletion of the downloaded Box tree, deletion of provider rows of type box, then
     * removal of cached text sizes under the Box root. A logout exception is only logged, so the
     * local data is still removed afterwards.
     */
    public static synchronized void clearBoxSession(Context context) {
        SharedPreferences boxSharedPreferences = getBoxSharedPreferences(context);
        try {
            // getBoxSession may create and authenticate a new session here just so it can be
            // logged out.
            BoxSession boxSession = getBoxSession(context);
            boxSession.logout();
            sBoxSession = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception while clearing box session. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once. A
        // getToken call right after this therefore already returns null.
        boxSharedPreferences.edit().remove(PREF_KEY_BOX_ACCESS_TOKEN).
            remove(PREF_KEY_BOX_REFRESH_TOKEN).
            remove(PREF_KEY_BOX_LOGGED_IN).
            apply();
        if (sCloudCache != null) {
            sCloudCache.clearCache();
        }
        try {
            // Deletes the whole Box root directory. This includes files kept available offline,
            // which getDownloadedFiles leaves out.
            File boxRootFile = new File(SLFileMgr.getInstance().getBoxRootAbsolutePath());
            if (boxRootFile.exists()) {
                FileUtils.deleteDirectory(boxRootFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while clearing box session. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception while clearing box session. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        //Delete box entry from provider
        ContentResolver contentResolver = context.getContentResolver();
        // The selection matches only rows whose type column is box, so other clouds' entries stay
        // in the provider.
        contentResolver.delete(CloudFileProvider.CONTENT_URI, "type = 'box'", null);
        // remove entries from textSizeMap HashMap
        TextSizeLoader.deleteFileFromMap(
            SLFileMgr.getInstance().getBoxRootAbsolutePath());
    }

    /**
     * Reacts to a local change of a Box file by choosing one of three upload paths. A file
     * directly in the Box directory is uploaded to the root. A file whose name differs from its
     * cached metadata is uploaded as a new item into its parent. A file whose name matches its
     * metadata is uploaded as a new version, and only if its content hash changed.
     */
    public static void onFileChanged(final Context context, final String path, final boolean offline, final SLOperationObserver op) {
        final SLFile changedFile = new SLFile(path);
        if (!changedFile.isBoxFile()) {
            return;
        }
        final BoxFileProxy boxFile = ((BoxFileProxy) changedFile.fileProxy);
        // getItem may return null. A null value makes isNewVersion false below, which sends the
        // file down the new-item upload path.
        SLBaseFileModel metadata = boxFile.getItem();
        // Files lying in the Box directory itself go to root id "0". deleteSource is true, so
        // uploadItem moves the source into the new item's folder instead of copying it.
        final boolean isInBoxDirectory = ((boxFile.isInBoxDirectory(changedFile)));
        if (isInBoxDirectory) {
            uploadFileToBox(context, changedFile, "0", true, op, false, offline);
            return;
        }
        boolean isDstDeleteCase = false;
        // True only when the observer is an upgrade handler carrying a non-empty delete path. In
        // that case a changed file with the same name is uploaded again as a new item rather than
        // as a new version.
        boolean isSrcDeleteCase = op != null && op instanceof FileStructure.XenUpgradeHandler &&
            StringUtils.isNotEmpty(((FileStructure.XenUpgradeHandler) op).getDeletePath());
        // An empty or null parent id means the parent folder is not known. In that case none of
        // the branches below run and nothing is uploaded.
        String parentId = boxFile.getId(new SLFile(changedFile.getParent()));
        // A name equal to the cached item's name means this is an edit of that Box file. A renamed
        // file or a new copy does not match, and is handled as a different item.
        boolean isNewVersion = metadata != null &&
            changedFile.getName().equals(metadata.getName());
        if (StringUtils.isNotEmpty(parentId)) {
            if (!isNewVersion) {
                isDstDeleteCase = true;
            }
            // At this point isDstDeleteCase is exactly !isNewVersion.
            if (isDstDeleteCase) {
                uploadFileToBox(context, changedFile, parentId, true, op, false, offline);
            } else {
                // If no previous hash is stored, nothing is uploaded. If one is stored and the
                // current hash is equal, nothing is uploaded either. Example: previous "1" and new
                // "abc" differ, so "abc" is saved and the upload task starts.
                if (boxFile.getPreviousFileHash() != null) {
                    String newHash = boxFile.getFileHash(changedFile);
                    if (!boxFile.getPreviousFileHash().equals(newHash)) {
                        // "1" is the marker downloadItem writes into .hash after a download.
                        // Replacing it with the real hash before uploading gives later comparisons
                        // a real baseline.
                        if (boxFile.getPreviousFileHash().equals("1")) {
                            boxFile.saveHash(newHash);
                        }
                        // Runs the recovery save and the upload off the UI thread, on the shared
                        // thread pool so it can run in parallel with other tasks.
                        new AsyncTask<Void, Void, SLCloudAPIResponse>() {
                            @Override
                            protected SLCloudAPIResponse doInBackground(
                                Void... params) {
                                SLCloudAPIResponse cloudApiResponse = null;
                                // In this branch uploadFileToBox starts its own task and
                                // cloudApiResponse stays null. The recovered-status update and the
                                // messages below are therefore skipped, and the nested task
                                // reports on its own.
                                if (isSrcDeleteCase) {
                                    BoxFileProxy.saveToRecovery(context, changedFile, null);
                                    uploadFileToBox(context, changedFile, parentId, true, op, true, offline);
                                } else {
                                    BoxFileProxy.saveToRecovery(context, changedFile, null);
                                    // A fresh SLFile is built from the path, and clearHash is
                                    // true, so uploadNewVersion deletes the old hash file before
                                    // sending.
                                    cloudApiResponse =
                                        uploadNewVersion(context, new SLFile(path), parentId,
                                            true);
                                }
                                // An HMAC validation failure is counted like success for the
                                // recovery bookkeeping, and onPostExecute shows no message for it.
                                if (cloudApiResponse != null && (cloudApiResponse.isSuccess() ||
                                    cloudApiResponse.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED)) {
                                    BoxFileProxy.updateFileRecoveredStatus(context, changedFile, true);
                                }
                                return cloudApiResponse;
                            }

                            @Override
                            protected void onPostExecute(SLCloudAPIResponse result) {
                                // Changes made offline, and the nested-upload branch where the
                                // result is null, get no toast and no refresh.
                                if (offline || result == null) {
                                    return;
                                }
                                if (result.isSuccess()) {
                                    BoxService.onRefresh();
                                    Util.showToast(
                                        context.getString(R.string.remote_new_version_complete),
                                        context);
                                } else {
                                    if (result.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                                        // recovery complete, no messaging required
                                    } else if (result.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                                        // The quota failure comes from a Box 403 response, mapped
                                        // in getErrorCode.
                                        Util.showToast(context.getString(R.string.file_manager_err_quota_exceeded), context);
                                    } else {
                                        Util.showToast(
                                            context.getString(R.string.remote_new_version_failure),
                                            context);
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }

    /**
     * Returns whether a usable token is stored; it reads preferences only and never contacts Box.
     * When no token is found, it also forces the logged-in flag to false and, if triggerOAuth is
     * set, asks listeners to start sign-in.
     */
    public static boolean isAuthenticated(Context context, boolean triggerOAuth) {

        String token = getToken(context);
        if (token == null) {
            SharedPreferences boxSharedPreferences = getBoxSharedPreferences(context);
            boxSharedPreferences.edit().putBoolean(PREF_KEY_BOX_LOGGED_IN, false)
                .apply();
            if (triggerOAuth) {
                onLoginRequest();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored access token only while the logged-in flag is true. A token left behind
     * while the flag is false counts as absent.
     */
    private static String getToken(Context context) {
        SharedPreferences boxSharedPreferences = getBoxSharedPreferences(context);
        String token = boxSharedPreferences.getString(PREF_KEY_BOX_ACCESS_TOKEN, null);
        boolean loggedIn = boxSharedPreferences.getBoolean(PREF_KEY_BOX_LOGGED_IN, false);
        if (!loggedIn || token == null) {
            return null;
        }
        return token;
    }

    /**
     * Saves the access and refresh tokens and makes sure the local Box root folder exists. A null
     * info is ignored. It is called after login and from the session listener whenever the SDK
     * creates or refreshes authentication.
     */
    private static void saveToken(Context context, BoxAuthentication.BoxAuthenticationInfo info) {
        if (info != null) {
            String refreshToken = info.refreshToken();
            String token = info.accessToken();
            getBoxSharedPreferences(context).edit().putString(PREF_KEY_BOX_ACCESS_TOKEN, token).
                putString(PREF_KEY_BOX_REFRESH_TOKEN, refreshToken).apply();

            try {
                // forceMkdir does nothing when the directory already exists, so repeated token
                // refreshes only rewrite the tokens.
                FileUtils.forceMkdir(new File(SLFileMgr.getInstance().getBoxRootAbsolutePath()));
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating box directory on auth success. " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
    }


    /**
     * Sets the logged-in flag before storing the tokens. getToken needs both the flag and the
     * token to return a value.
     */
    public static void authenticationSuccessful(Context context, BoxAuthentication.BoxAuthenticationInfo info) {
        SharedPreferences boxSharedPreferences = getBoxSharedPreferences(context);
        boxSharedPreferences.edit().putBoolean(PREF_KEY_BOX_LOGGED_IN, true).apply();
        saveToken(context, info);
    }

    /**
     * Prepares the cache, then starts the background fetch service for Box. If cache creation
     * throws IOException, the whole Box session is cleared and false is returned without starting
     * the service.
     */
    public static boolean initializeBox(Context context) {
        try {
            createCloudCache();
        } catch (IOException e) {
            Log.e(TAG, "Exception while initializing box. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            clearBoxSession(context);
            return false;
        }
        FetchCloudItemsService.startService(context, FetchCloudItemsService.CloudServiceItem.Box);
        return true;
    }

    /**
     * creates list of local downloaded files in box drive root
     *
     * @return list of local download files
     */
    public static List<File> getDownloadedFiles() {
        // Collects files one level down inside each subfolder of the Box root. It skips the
        // .metadata and .hash bookkeeping files and anything marked available offline, so only
        // ordinary downloaded copies are listed.
        List<File> toargs = new ArrayList<>();
        File boxRoot = new File(SLFileMgr.getInstance().getBoxRootAbsolutePath());
        if (!boxRoot.exists()) {
            return toargs;
        }
        for (File folder : boxRoot.listFiles()) {
            if (folder.isDirectory()) {
                for (File file : folder.listFiles()) {
                    if (!file.getName().equals(".metadata") && !file.getName().equals(".hash") && file.isFile()) {
                        SLFile f = new SLFile(file.getAbsolutePath());
                        if (!((BoxFileProxy) f.fileProxy).isAvailableOffline(f)) {
                            toargs.add(file);
                        }
                    }
                }
            }
        }
        return toargs;
    }

    /**
     * creates total size of local downloaded files in box root drive
     *
     * @return size of local downloaded files in MBs
     */
    public static int getDownloadedFileSize() {
        // Sums the byte lengths, then divides by 1000 twice to get decimal megabytes, rounded
        // down. Example: 2,500,000 bytes becomes 2500, then 2.
        List<File> filesList = getDownloadedFiles();
        long length = 0;
        for (File f : filesList) {
            length = length + f.length();
        }
        length = (length / 1000);
        return (int) length / 1000;
    }

    /**
     * fetches box items information from cloud and adds in local cache file
     *
     * @return
     */
    private static List<SLBaseFileModel> getFolderBoxItems(Context context, String folderId) {
        // Fetches the children of folderId in one request (limit 1000, offset 0, fixed field
        // list), builds a model for each child and creates a local folder for each subfolder. On
        // success the list replaces the cached children of folderId. On any failure null is
        // returned and the cache is left unchanged; a refresh failure also unlinks Box.
        List<SLBaseFileModel> slBaseFileModelList = new ArrayList<>();
        try {
            BoxApiFolder boxFolder = new BoxApiFolder(getBoxSession(context));
            BoxRequestsFolder.GetFolderItems boxFolderItems = boxFolder.getItemsRequest(folderId);
            // No further offsets are requested, so only the first 1000 children are returned and
            // cached.
            boxFolderItems.setLimit(1000);
            boxFolderItems.setOffset(0);
            // This field list decides what each returned model carries. getItemById asks for a
            // smaller set, without created_at, modified_at or created_by.
            boxFolderItems.setFields("name", "size", "id", "etag", "parent", "created_at", "modified_at", "created_by");
            for (BoxItem item : boxFolderItems.send()) {
                SLBaseFileModel listModel = new SLBaseFileModel(item);
                slBaseFileModelList.add(listModel);
                // create file structure for all child folders automatically
                if (item instanceof BoxFolder) {
                    // The local folder path is the item id's folder path plus the folder's name.
                    // forceMkdir keeps any existing directory and its contents.
                    FileUtils.forceMkdir(new File(BoxFileProxy.getFolderPathForId(item.getId()) + File.separator + item.getName()));
                }
            }
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while getting the children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            // A failed token refresh means the link can no longer be used. All Box state is wiped
            // and listeners are told before null is returned.
            onBoxUnlinkRequest(context);
            slBaseFileModelList = null;
        } catch (BoxException e) {
            Log.e(TAG, "Exception while getting the children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            slBaseFileModelList = null;
        } catch (IOException e) {
            Log.e(TAG, "Exception while getting the children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            slBaseFileModelList = null;
        }
        if (slBaseFileModelList != null) {
            updateCacheItems(folderId, slBaseFileModelList);
        }
        return slBaseFileModelList;
    }

    /**
     * finds and creates thumbnail of provided image file
     *
     * @param image File for which thumbnail to be created
     * @return thumbnail Response of image
     */
    public static Downloader.Response getImageFileThumbnail(SLFile image, Context context) {
        // Downloads the thumbnail into memory and wraps the bytes for Picasso. The size bounds
        // come from the preview dimension resources, truncated from float pixels to int. Any Box
        // error returns null; unlike most calls here, a refresh failure does not unlink Box.
        BoxApiFile boxApiFile = new BoxApiFile(getBoxSession(context));
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BoxRequestsFile.DownloadThumbnail downloader =
                boxApiFile.getDownloadThumbnailRequest(stream, image.getId());
            downloader.setMinHeight((int) context.getResources().getDimension(R.dimen.image_preview_height_min))
                .setMaxHeight((int) context.getResources().getDimension(R.dimen.image_preview_height_max))
                .setMinWidth((int) context.getResources().getDimension(R.dimen.image_preview_width_min))
                .setMaxWidth((int) context.getResources().getDimension(R.dimen.image_preview_width_max));
            BoxDownload downloaderData = downloader.send();
            byte[] out = stream.toByteArray();
            // false tells Picasso the image was not loaded from its cache. The reported length is
            // Box's content length, not the length of the byte array.
            return new Downloader.Response(new ByteArrayInputStream(out), false,
                downloaderData.getContentLength());
        } catch (BoxException e) {
            Log.e(TAG, "Exception while getting the thumbnail. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }


    /**
     * returns count info of children items and subfolders cached for a given folder
     *
     * @param folderId id of folder for which counts are required
     * @return DirectoryInfo object containing total cached child count and cached child folder count
     */
    public static DirectoryInfo getCachedItemsCount(String folderId) {
        // Counts cached items whose parent id equals folderId, and counts the non-file subset as
        // directories. Example: two files and one folder under it give numChildren 3 and
        // numChildDir 1. Only the cache is read, so children that were never fetched are not
        // counted.
        DirectoryInfo directoryInfo = new DirectoryInfo();
        for (SLBaseFileModel item : getAllCachedItems()) {
            if (item.getParentItemId() != null && item.getParentItemId().equals(folderId)) {
                directoryInfo.numChildren++;
                if (!item.isFile()) {
                    directoryInfo.numChildDir++;
                }
            }
        }
        return directoryInfo;
    }


    /**
     * returns parent id of provided id item
     *
     * @param id id for which parent id to be fetched
     * @return parent id if found, else the root item id
     */
    public static String getParentId(Context context, String id) {
        // Root id "0" returns "0" without searching. An id missing from the cache also yields "0",
        // while a cached item without a parent id yields null.
        String parentId = "0";
        if (!id.equals("0")) {
            List<SLBaseFileModel> allItems = getAllCachedItems();
            for (SLBaseFileModel obj : allItems) {
                if (obj.getItemId().equals(id)) {
                    parentId = obj.getParentItemId();
                    break;
                }
            }
        }
        return parentId;
    }


    /**
     * updates cache on login of box
     */
    public static void getFolderItemsAndCacheOnBoxConnect(Context context) {
        // Fills the cache two levels deep: the root's children, then the children of each
        // top-level folder, and no deeper. If the root fetch fails, nothing else is requested;
        // failures of individual subfolders are ignored.
        List<SLBaseFileModel> baseFileModels = getFolderBoxItems(context, "0");
        if (baseFileModels == null) {
            return;
        }
        for (SLBaseFileModel model : baseFileModels) {
            if (!model.isFile()) {
                getFolderBoxItems(context, model.getItemId());
            }
        }
    }

    /**
     * @param context
     * @return user's email id
     */
    public static String getLoginAddress(Context context) {
        // Returns the session user's login, or an empty string if the user is unknown or any
        // exception occurs, including one raised while creating the session.
        String address = "";
        try {
            BoxSession boxSession = getBoxSession(context);
            BoxUser loginUser = boxSession.getUser();
            /**
             * setting login address
             */
            if (loginUser != null) {
                address = loginUser.getLogin();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting loggedIn user. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return address;
    }

    /**
     * Deletes the item on Box first, then removes its cache entry, then removes the local copy. If
     * the remote call throws, the cache and disk are left untouched. Returns false on any caught
     * failure, and a refresh failure also unlinks Box.
     */
    public static boolean deleteItem(Context context, String id, boolean isFile, String name) {
        try {
            if (isFile) {
                new BoxApiFile(getBoxSession(context)).getDeleteRequest(id).send();
            } else {
                new BoxApiFolder(getBoxSession(context)).getDeleteRequest(id).send();
            }
            // A null model together with the id tells the cache to drop that entry.
            refreshCacheItemIndex(null, id);
            if (isFile) {
                //delete file from local storage
                File boxFile = new File(BoxFileProxy.getFolderPathForId(id), name);
                // The result of delete is not checked, so a missing local file still counts as
                // success.
                boxFile.delete();
            } else {
                // For a folder, the whole local directory for its id is removed.
                FileUtils.deleteDirectory(new File(BoxFileProxy.getFolderPathForId(id)));
            }
            return true;
        } catch (BoxException.RefreshFailure e) {
            Log.d(TAG, "Exception in deleting " + name + " . " + e.getLocalizedMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.d(TAG, "Exception in deleting " + name + " . " + e.getLocalizedMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d(TAG, "Exception in deleting " + name + " . " + e.getLocalizedMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Renames the item on Box, then moves the local file or directory inside the id's folder if it
     * exists, then updates the cache from the returned item. If the local move throws, false is
     * returned and the cache is not updated, although the Box rename request has already been
     * sent.
     */
    public static boolean renameItem(Context context, String id, String oldName, String newName, boolean isFile) {
        try {
            BoxItem result = null;
            File oldFile;
            String folderPath = BoxFileProxy.getFolderPathForId(id);
            if (isFile) {
                result = new BoxApiFile(getBoxSession(context)).getRenameRequest(id, newName).send();
                oldFile = new File(folderPath, oldName);
                //change file name in local storage
                if (oldFile.exists()) {
                    FileUtils.moveFile(oldFile, new File(folderPath, newName));
                }
            } else {
                result = new BoxApiFolder(getBoxSession(context)).getRenameRequest(id, newName).send();
                oldFile = new File(folderPath, oldName);
                //change file name in local storage
                if (oldFile.exists()) {
                    FileUtils.moveDirectory(oldFile, new File(folderPath, newName));
                }
            }
            if (result != null) {
                SLBaseFileModel fileModel = new SLBaseFileModel(result);
                refreshCacheItemIndex(fileModel, null);
                return true;
            }
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Exception while renaming an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return false;
    }

    /**
     * Maps a Box failure to the app's error codes: response 403 becomes ERR_QUOTA_EXCEEDED, and
     * any other status becomes ERR_GENERIC.
     */
    private static int getErrorCode(BoxException e) {
        if(e.getResponseCode() == ERR_BOX_QUOTA_EXCEEDED_CODE) {
            return SLCloudAPIResponse.ERR_QUOTA_EXCEEDED;
        }
        return SLCloudAPIResponse.ERR_GENERIC;
    }

    /**
     * Copies the item into parentId, renamed if newName is given, and adds the returned copy to
     * the cache; no local file is copied. A refresh failure unlinks Box and falls through to
     * ERR_GENERIC. Other Box errors return the mapped code.
     */
    public static SLCloudAPIResponse copyItem(Context context, String id, String parentId, boolean isFile, String newName) {
        try {
            BoxItem result = null;
            if (isFile) {
                BoxRequestsFile.CopyFile req = new BoxApiFile(getBoxSession(context)).getCopyRequest(id, parentId);
                // A null newName keeps the name the copy gets on Box.
                if (newName != null) {
                    req.setName(newName);
                }
                result = req.send();
            } else {
                BoxRequestsFolder.CopyFolder req = new BoxApiFolder(getBoxSession(context)).getCopyRequest(id, parentId);
                if (newName != null) {
                    req.setName(newName);
                }
                result = req.send();
            }
            if (result != null) {
                SLBaseFileModel fileModel = new SLBaseFileModel(result);
                refreshCacheItemIndex(fileModel, null);
                return new SLCloudAPIResponse(true, null);
            }
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while copying item to box. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            return new SLCloudAPIResponse(getErrorCode(e));
        }
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * Same flow as copyItem, using Box move requests. The item's cache entry is updated from the
     * returned item, and local files stay where they are.
     */
    public static SLCloudAPIResponse moveItem(Context context, String id, String parentId, boolean isFile, String newName) {
        try {
            BoxItem result = null;
            if (isFile) {
                BoxRequestsFile.UpdateFile req = new BoxApiFile(getBoxSession(context)).getMoveRequest(id, parentId);
                if (newName != null) {
                    req.setName(newName);
                }
                result = req.send();
            } else {
                BoxRequestsFolder.UpdateFolder req = new BoxApiFolder(getBoxSession(context)).getMoveRequest(id, parentId);
                if (newName != null) {
                    req.setName(newName);
                }
                result = req.send();
            }
            if (result != null) {
                SLBaseFileModel fileModel = new SLBaseFileModel(result);
                refreshCacheItemIndex(fileModel, null);
                return new SLCloudAPIResponse(true,  null);
            }
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while moving an item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception while moving an item. " + e.getMessage());
            return new SLCloudAPIResponse(getErrorCode(e));
        }
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * @param context
     * @param folderId
     * @param recursive
     * @return files of the folder that are not downloaded or whose download is outdated
     */
    public static List<SLBaseFileModel> getAllFilesFromFolder(Context context, String folderId, boolean recursive) {
        // Fetches folderId from Box again, which also refreshes its cached list, and returns the
        // files that are missing locally or whose etag differs from the one recorded at download.
        // Example: etag 5 with downloaded etag 4 is returned even if the file exists. With
        // recursive set, subfolders are walked the same way. A failed subfolder fetch is skipped,
        // but a failed top-level fetch returns null.
        List<SLBaseFileModel> list = getFolderBoxItems(context, folderId);
        List<SLBaseFileModel> result = new ArrayList<>();
        if (list == null) {
            return null;
        }
        for (SLBaseFileModel entry : list) {
            if (entry.isFile()) {
                File file = new File(BoxFileProxy.getPathFromBoxItem(entry));
                // equals is called on getEtag, so each file entry needs a non-null etag. A null
                // downloaded etag counts as outdated.
                if (!file.exists() || !entry.getEtag().equals(
                    entry.getDownloadedEtag())) {
                    result.add(entry);
                }
            } else {
              if(!recursive) continue;
                // The recursion refetches each subfolder from Box, so a deep tree means one
                // request per folder.
                List<SLBaseFileModel> recursiveList = getAllFilesFromFolder(context, entry.getItemId(), recursive);
                if(recursiveList != null) {
                  result.addAll(recursiveList);
                }
            }
        }
        return result;
    }

    /**
     * Runs downloadItem on the thread pool and reports on the UI thread: onFinished with no
     * arguments on success, onError with the download-failure string otherwise. The observer must
     * be non-null here. downloadItem gets null so that it does not report a second time.
     */
    public static void downloadFile(final Context context, final BoxFileProxy file, final SLOperationObserver operationObserver) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = downloadItem(context, file.getItem(), null);
                return status;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    operationObserver.onFinished();
                } else {
                    operationObserver.onError(context.getString(R.string.remote_download_failure));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads current info for one file or folder, with a reduced field list, and writes it into the
     * cache. Returns null on failure; a refresh failure unlinks Box first.
     */
    public static SLBaseFileModel getItemById(Context context, String fileId, boolean isFile) {
        SLBaseFileModel fileModel = null;
        try {
            BoxItem result = null;
            if(isFile) {
                BoxRequestsFile.GetFileInfo getFileInfo = new BoxApiFile(getBoxSession(context)).getInfoRequest(fileId);
                getFileInfo.setFields("name", "size", "id", "etag", "parent");
                result = getFileInfo.send();
            } else {
            BoxRequestsFolder.GetFolderInfo getFolderInfo = new BoxApiFolder(getBoxSession(context)).getInfoRequest(fileId);
            getFolderInfo.setFields("name", "size", "id", "etag", "parent");
            result = getFolderInfo.send();
            }
            if (result != null) {
                fileModel = new SLBaseFileModel(result);
                getCloudCache().updateCachedItemById(fileModel, null);
                return fileModel;
            }
        } catch (BoxException.RefreshFailure e) {
            onBoxUnlinkRequest(context);
            Log.e(TAG, "Exception while getting metadata. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (BoxException e) {
            Log.e(TAG, "Exception while getting metadata. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return fileModel;
    }

    /**
     * Streams the Box file through a DgFileOutputStream with a 64 KB buffer into
     * root/box/<fileId>/<name>. It then writes "1" to the folder's .hash file and records the etag
     * as downloaded. On any caught failure the partial file is deleted. The finally block closes
     * the stream, saves the file's hash and notifies the observer if one was given.
     */
    public static boolean downloadItem(Context context, SLBaseFileModel boxItem, SLOperationObserver operationObserver) {
        if (context == null || boxItem == null) {
            Log.e(BoxService.class.getSimpleName(), "Invalid arguments, context: " + context +
                ", boxItem: " + boxItem);
            return false;
        }
        String fileId = boxItem.getItemId();
        OutputStream stream = null;
        String fileName = boxItem.getName();
        // Example: id 123 and name a.txt give <root>/box/123/a.txt.
        String urlDirectory = "/box/" + fileId + "/";
        String filePath = SLFileMgr.getInstance().getRootPath()
            + urlDirectory + fileName;
        SLFile fileToSave = new SLFile(filePath);
        boolean success = false;
        try {
            FileUtils.forceMkdir(fileToSave.getParentFile());
            stream = new DgFileOutputStream(fileToSave.getActualFilePath());

            BufferedOutputStream outputStream = new BufferedOutputStream(stream, 1024 * 64);
            BoxApiFile boxApiFile = new BoxApiFile(getBoxSession(context));
            BoxRequestsFile.DownloadFile downloadController = boxApiFile.getDownloadRequest(outputStream, fileId);
            downloadController.send();
            // The buffer must be flushed before the marker and etag are written, so all downloaded
            // bytes reach the file before success is recorded.
            outputStream.flush();

            // onFileChanged treats this "1" marker as a fresh download and replaces it with a real
            // hash on the first edit.
            FileUtils.writeStringToFile(new File(BoxFileProxy.getFolderPathForId(fileId) + File.separator + ".hash"), "1", Charset.defaultCharset());
            getCloudCache().updateDownloadedEtag(fileId);
            success = true;
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception in downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            fileToSave.delete();
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception in downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            fileToSave.delete();
        } catch (IOException e) {
            Log.e(TAG, "Exception in downloading " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            fileToSave.delete();

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            ((BoxFileProxy) fileToSave.fileProxy).saveHash(((BoxFileProxy) fileToSave.fileProxy).getFileHash(fileToSave));
            if (operationObserver != null) {
                if (success) {
                    operationObserver.onFinished(fileToSave.getActualFilePath());
                } else {
                    operationObserver.onError(context.getString(R.string.remote_download_failure));
                }
            }
        }
        return success;
    }

    /**
     * Upload the file from source to the given box folder
     *
     * @param context
     * @param sourceFile
     * @param destinationParentId
     */
    public static void uploadFileToBox(final Context context, final SLFile sourceFile, final String destinationParentId, final boolean deleteSource, final SLOperationObserver addFileOperationObserver, final boolean firstCopy, final boolean offline) {
        // Saves the file to recovery, then uploads it on the thread pool. Offline, it returns
        // ERR_INTERNET_NOT_AVAILABLE without trying. Success or an HMAC failure marks the file
        // recovered and calls the observer with the upload's response data; other failures mark it
        // not recovered. The UI step then refreshes and shows a toast, or picks a message by error
        // code, unless offline is set.
        new AsyncTask<Void, Void, SLCloudAPIResponse>() {

            @Override
            protected SLCloudAPIResponse doInBackground(Void... params) {
                BoxFileProxy.saveToRecovery(context, sourceFile, null);
                if (!SLAppState.isOnline()) {
                    return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
                }
                SLCloudAPIResponse result = uploadItem(context, sourceFile, destinationParentId, deleteSource, null);
                // The HMAC failure passes the first condition, so it takes the else branch and
                // counts as recovered.
                if (result.isSuccess() == false && result.getErrorCode() != SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                    BoxFileProxy.updateFileRecoveredStatus(context, sourceFile, false);
                } else {
                    BoxFileProxy.updateFileRecoveredStatus(context, sourceFile, true);
                    if (addFileOperationObserver != null) {
                        // This observer call happens on the worker thread, not in onPostExecute,
                        // so the observer must not touch views directly.
                        addFileOperationObserver.onFinished(new SLCloudAPIResponse(true, result.getResponseData()));
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(SLCloudAPIResponse result) {
                // Offline-triggered uploads show nothing and do not refresh, even on success.
                if (offline) return;

                if (result.isSuccess()) {
                    BoxService.onRefresh();
                    Util.showToast(context.getString(R.string.remote_file_upload_complete), context);
                } else {
                    if (result.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                        // recovery success, no messaging required
                    } else if (result.getErrorCode() == SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE) {
                        Util.showToast(context.getString(R.string.unable_to_upload_no_network), context);
                    } else if (result.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                        // The quota message is shown only through a FileExploreMain context. With
                        // any other context, a quota failure shows nothing.
                        if (context instanceof FileExploreMain) {
                            ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure_quota), context.getString(R.string.file_manager_err_quota_exceeded), sourceFile.getName()));
                        }
                    } else {
                        // firstCopy is true when onFileChanged uploads again in the source-delete
                        // case. That sends the failure to a plain toast instead of the
                        // recovered-file message.
                        if (!firstCopy && context instanceof FileExploreMain) {
                            ((FileExploreMain) context).showRecoveredMessage(String.format(context.getString(R.string.new_file_upload_failure), sourceFile.getName()));
                        } else {
                            Util.showToast(context.getString(R.string.remote_file_upload_failure), context);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Upload item from source
     *
     * @param context
     * @param sourceFile
     * @param destinationId .
     * @return
     */
    public static SLCloudAPIResponse uploadItem(Context context, SLFile sourceFile, String destinationId, boolean deleteSource, String newFileName) {
        // Uploads the file under fileName (the source's name when newFileName is null) into
        // destinationId and adds the returned item to the cache. It then moves or copies the
        // source into the new item's local folder. Success carries the destination File as
        // response data. A Box error returns the mapped code; refresh and IO failures return
        // ERR_GENERIC.
        SLCloudAPIResponse cloudApiResponse = null;
        DgFileInputStream stream = null;
        try {
            stream = new DgFileInputStream(sourceFile.getAbsolutePath());
            BoxFile item = null;
            String fileName = newFileName;
            if (fileName == null) {
                fileName = sourceFile.getName();
            }
            BoxApiFile boxApiFile = new BoxApiFile(getBoxSession(context));
            BoxRequestsFile.UploadFile uploadSession = boxApiFile.getUploadRequest(stream, fileName,
                destinationId);
            item = uploadSession.send();
            SLBaseFileModel fileModel = new SLBaseFileModel(item);
            // Setting the downloaded etag to the new etag keeps getAllFilesFromFolder from listing
            // the file just uploaded as needing download.
            fileModel.setDownloadedEtag(fileModel.getEtag());
            refreshCacheItemIndex(fileModel, null);

            // The item id is known only after the upload, so the local folder is created
            // afterwards.
            String destFolderPath = BoxFileProxy.getFolderPathForId(item.getId());
            File folder = new File(destFolderPath);
            folder.mkdirs();

            File destinationFile = new File(BoxFileProxy.getPathFromBoxItem(fileModel));

            // If the move or copy throws here, the upload has already been sent, and the method
            // returns ERR_GENERIC.
            if (deleteSource) {
                FileUtils.moveFile(sourceFile, destinationFile);
            } else {
                FileUtils.copyFile(sourceFile, destinationFile);
            }
            return new SLCloudAPIResponse(true, destinationFile);
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while uploading item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception while uploading item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            cloudApiResponse = new SLCloudAPIResponse(getErrorCode(e));

        } catch (IOException e) {
            Log.e(TAG, "Exception while uploading item. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        if (cloudApiResponse == null) {
            cloudApiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
        return cloudApiResponse;
    }

    /**
     * Upload new version of the selected item from source
     *
     * @param context
     * @param sourceFile
     * @param destinationId .
     * @return
     */
    public static SLCloudAPIResponse uploadNewVersion(Context context, SLFile sourceFile, String destinationId, boolean clearHash) {
        // Uploads the file's content as a new version of the Box file whose id comes from
        // sourceFile, and updates the cache with the downloaded etag equal to the new etag. The
        // current content hash is saved only on success.
        SLCloudAPIResponse cloudApiResponse = null;
        DgFileInputStream stream = null;
        BoxFileProxy fileProxy = ((BoxFileProxy) sourceFile.fileProxy);
        // The old hash file is deleted before sending, so after a failed upload no stored hash
        // file remains.
        if (clearHash) {
            fileProxy.getHashFile().delete();
        }
        try {
            SLFile f = new SLFile(sourceFile.getAbsolutePath());
            stream = new DgFileInputStream(f);
            BoxApiFile boxApiFile = new BoxApiFile(getBoxSession(context));
            BoxRequestsFile.UploadNewVersion upload = boxApiFile.getUploadNewVersionRequest(stream, sourceFile.getId());
            BoxFile file = upload.send();
            SLBaseFileModel fm = new SLBaseFileModel(file);
            fm.setDownloadedEtag(fm.getEtag());
            refreshCacheItemIndex(fm, null);
            cloudApiResponse = new SLCloudAPIResponse(true, null);
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception while uploading new file version. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception while uploading new file version. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            cloudApiResponse = new SLCloudAPIResponse(getErrorCode(e));

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while uploading new file version. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        if (cloudApiResponse != null && cloudApiResponse.isSuccess()) {
            fileProxy.saveHash(fileProxy.getFileHash(sourceFile));
        }
        if (cloudApiResponse == null) {
            cloudApiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
        return cloudApiResponse;
    }

    /**
     * Creates the folder on Box and caches the returned model, which is also the response data on
     * success. No local directory is made here; getFolderBoxItems creates it the next time the
     * parent is listed.
     */
    public static SLCloudAPIResponse createFolder(Context context, String folderName, String parentId) {
        try {
            BoxApiFolder boxApiFolder = new BoxApiFolder(getBoxSession(context));
            BoxRequestsFolder.CreateFolder createFolder = boxApiFolder.getCreateRequest(
                parentId, folderName);
            BoxItem item = createFolder.send();
            if (item != null) {
                SLBaseFileModel model = new SLBaseFileModel(item);
                refreshCacheItemIndex(model, null);
                return new SLCloudAPIResponse(true, model);
            }
        } catch (BoxException.RefreshFailure e) {
            Log.e(TAG, "Exception in creating box folder " + folderName + " . " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            onBoxUnlinkRequest(context);
        } catch (BoxException e) {
            Log.e(TAG, "Exception in creating box folder " + folderName + " . " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            return new SLCloudAPIResponse(getErrorCode(e));
        }
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    /**
     * returns parent id of provided item
     *
     * @param id id of item for whom parent is required
     * @return parent id
     */
    public static String getParentId(String id) {
        // Same lookup as the Context overload: "0" for the root or an uncached id, otherwise the
        // cached parent id.
        String parentId = "0";
        if (!id.equals("0")) {
            List<SLBaseFileModel> allItems = getAllCachedItems();
            for (SLBaseFileModel obj : allItems) {
                if (obj.getItemId().equals(id)) {
                    parentId = obj.getParentItemId();
                    break;
                }
            }
        }
        return parentId;
    }

    /**
     * returns decorative path of the provide id item
     *
     * @param context
     * @param id
     * @return
     */
    public static String getDecorativePath(Context context, String id) {
        // Turns a cached item's id path into a readable path under the app root. The path is split
        // on "/" and each part is replaced by its cached name, with "0" shown as the Box label.
        // Example: "0/12/34" gives root/<Box label>/<name of 12>/<name of 34>. An uncached id
        // yields just the root path.
        String path = "";
        List<SLBaseFileModel> allItems = getAllCachedItems();
        for (SLBaseFileModel obj : allItems) {
            if (obj.getItemId().equals(id)) {
                path = obj.getAbsolutePathTillRoot();
                break;
            }
        }
        StringBuilder decorativePath = new StringBuilder(SLFileMgr.getInstance().getRootPath());
        if (path.length() > 0) {
            String[] listpath = path.split("/");
            for (int localcount = 0; localcount < listpath.length; localcount++) {
                decorativePath.append("/");
                decorativePath.append(getNameForId(context, listpath[localcount]));
            }
        }
        return decorativePath.toString();
    }

    /**
     * get item name
     *
     * @param context
     * @param id
     * @return
     */
    private static String getNameForId(Context context, String id) {
        // An unknown id falls back to the id itself, so the path still gets a segment.
        if (id.equals("0")) {
            return context.getString(R.string.box);
        }
        SLBaseFileModel fileObject = getCachedItemById(id);
        if (null != fileObject) {
            return fileObject.getName();
        } else {
            return id;
        }
    }

    /**
     * @param context
     * @param isFile
     * @param id
     * @return name of the item's creator
     */
    public static String getFileFolderInfo(Context context, boolean isFile, String id) {
        // Fetches full info for the item and returns its creator's name. Any Box error returns an
        // empty string; a refresh failure is only logged here and does not unlink Box.
        String author = "";
        try {
            BoxItem result = null;
            if (isFile) {
                BoxApiFile boxApiFile = new BoxApiFile(getBoxSession(context));
                BoxRequestsFile.GetFileInfo getFileDetails = boxApiFile.getInfoRequest(id);
                result = getFileDetails.send();
            } else {
                BoxApiFolder boxApiFolder = new BoxApiFolder(getBoxSession(context));
                BoxRequestsFolder.GetFolderInfo getFolderDetails = boxApiFolder.getInfoRequest(id);
                result = getFolderDetails.send();
            }
            if (result != null) {
                author = result.getCreatedBy().getName();
            }
        } catch (BoxException e) {
            Log.e(TAG, "Exception while getting box item info. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return author;
    }

    /**
     * returns list of all the cached items
     *
     * @return
     */
    public static List<SLBaseFileModel> getAllCachedItems() {
        // Reads only the cache; nothing is fetched from Box.
        return getCloudCache().getCachedItems();
    }

    /**
     * returns list of all cached children of provide parent id
     *
     * @param parentId parent id alone for whom list of children required
     * @return
     */
    public static List<SLBaseFileModel> getCachedChildren(Context context, String parentId) {
        // Reads only the cached children of parentId; nothing is fetched from Box.
        return getCloudCache().getCachedChildren(parentId);
    }

    /**
     * returns list of all cached children of provide parent id. also refreshes cache if required
     *
     * @param parentId     parent id alone for whom list of children required
     * @param refreshCache bool to decide whether cache refresh is required while fetching children
     *                     forceReload - force download and refresh cache for updated models, needed after preference clear and download folder change
     * @return
     */
    public static List<SLBaseFileModel> getCachedChildren(Context context, String parentId, boolean refreshCache, boolean forceReload) {
        // Runs the download cleanup check first. Box is then queried only when refreshCache is set
        // and either forceReload is set or the cache reports stale data for this parent; otherwise
        // the cached children are returned. A failed fetch returns null rather than falling back
        // to the cache.
        DownloadCleanupManager.checkAndStartClearCache();
        if (refreshCache && (forceReload || getCloudCache().isStaleData(context, parentId))) {
            return getFolderBoxItems(context, parentId);
        } else {
            return getCachedChildren(context, parentId);
        }
    }

    /**
     * returns cached item of a particular id
     *
     * @param id id for which cached item is required
     * @return
     */
    public static SLBaseFileModel getCachedItemById(String id) {
        return getCloudCache().getCachedItemById(id);
    }

    /**
     * updates cache of item with latest details
     *
     * @param boxModel     latest details to be updated
     * @param updateItemId id to be deleted
     */
    private static void refreshCacheItemIndex(SLBaseFileModel boxModel, String updateItemId) {
        // Either updates the entry for boxModel or removes updateItemId. Every caller passes
        // exactly one of the two as non-null.
        getCloudCache().updateCachedItemById(boxModel, updateItemId);
    }

    /**
     * updates box items information in local cache file
     *
     * @param parentId
     * @param toAdd
     */
    private static void updateCacheItems(String parentId, List<SLBaseFileModel> toAdd) {
        // Hands the freshly fetched children of parentId to the cache. It is called only after a
        // successful folder fetch.
        getCloudCache().updateCachedChildren(parentId, toAdd);
    }

    /**
     * Checks without locking and defers to the synchronized creator. The creator checks again, so
     * concurrent first calls build one session.
     */
    public static BoxSession getBoxSession(Context context) {
        if (sBoxSession == null) {
            checkAndCreateBoxSession(context);
        }
        return sBoxSession;
    }

    /**
     * Builds the session and attaches an SDK auth listener, so every created or refreshed token is
     * saved through saveToken, then calls authenticate. Auth failures and logouts reported by the
     * SDK are not acted on here.
     */
    private static synchronized BoxSession checkAndCreateBoxSession(final Context context) {
        if (sBoxSession == null) {
            sBoxSession = new BoxSession(context);
            sBoxSession.setSessionAuthListener(new BoxAuthentication.AuthListener() {
                @Override
                public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
                    saveToken(context, boxAuthenticationInfo);
                }

                @Override
                public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
                    saveToken(context, boxAuthenticationInfo);
                }

                @Override
                public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
                }

                @Override
                public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
                }
            });
            sBoxSession.authenticate();
        }
        return sBoxSession;
    }

    /**
     * Tells CloudCache where Box items live on disk and how to remove a downloaded copy.
     */
    public static class BoxCloudCacheServiceHelperImpl implements CloudCache.CloudCacheServiceHelper {

        @Override
        public String getAbsolutePath(SLBaseFileModel fileModel, String cacheDirPath, String parentId) {
            // With a model, the path comes from BoxFileProxy. With no model, only root id "0"
            // resolves: to the Box root path with its last character dropped. Any other parent id
            // yields null.
            String result = null;
            if (null == fileModel) {
                if (null != parentId && parentId.equals("0")) {
                    String rootPath = SLFileMgr.getInstance().getBoxRootAbsolutePath();
                    result = rootPath.substring(0, rootPath.length() - 1);
                }
            } else {
                result = BoxFileProxy.getPathFromBoxItem(fileModel);
            }
            return result;
        }

        @Override
        public boolean deleteDownloadedFile(SLBaseFileModel slBaseFileModel, String cacheDirPath) {
            // Deletes only the file at the item's path and returns File.delete's result, so a file
            // that is already missing gives false.
            if (null == slBaseFileModel) {
                return false;
            }
            String absolutePath = getAbsolutePath(slBaseFileModel, cacheDirPath, null);
            File file = new File(absolutePath);
            return file.delete();
        }
    }

    /**
     * Listeners are invoked on whichever thread raised the event. onBoxUnlink can arrive from a
     * worker thread when a request fails, while onCloudRefresh comes from onPostExecute on the UI
     * thread.
     */
    public interface BoxServiceCallback {
        void onBoxLoginRequest();

        void onBoxUnlink();

        void onCloudRefresh();
    }
}
