/*
 * Wraps the OneDrive SDK for the file explorer and keeps one client, one CloudCache, one root item
 * id and one SharedPreferences token file for each root directory name, such as "onedrive" or
 * "onedrive business". Sign-in runs through createOneDriveClient, which stores the client with
 * setClientStatus; authenticationSuccessful then persists the logged-in flag and access token, and
 * isAuthenticated reads both back. Listings come from getFolderOneDriveItems, which fetches from
 * the service and replaces the cached children, while the getCached* methods answer from
 * CloudCache alone. Copy, move, rename, create, delete and upload call the service, refresh the
 * cache entry and mirror the local copy, and most of them give up with null, false or ERR_GENERIC
 * when no client exists for the root. Registered OneDriveServiceCallback listeners receive login,
 * unlink and refresh events.
 */
package com.selnenia.ddpsl.fileexplore.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.DefaultCallback;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.OnedriveFileProxy;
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
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.utility.Utils;
import com.google.gson.JsonObject;
import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.options.QueryOption;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

/**
 * This class will contain the interaction with OneDrive SDK.
 * Any upload/download/any action on OneDrive is done through this class.
 */
public class OneDriveService {

    private static final String TAG = "OneDriveService";

    /**
     * Prefixed to the root directory name to form the name handed to each CloudCache, e.g.
     * "onedrive" gives "OD-onedrive".
     */
    public static final String CLOUD_NAME = "OD-";

    /**
     * Keys of the Bundle that uploadFileToOneDrive fills and showResponse reads back to choose the
     * message shown after an upload.
     */
    private static final String BUNDLE_OFFLINE_FLAG = "offlineFlag";
    private static final String BUNDLE_OVERWRITE = "overwrite";
    private static final String BUNDLE_COMPLETED = "completed";
    private static final String BUNDLE_ERROR_CODE = "errorCode";
    private static final String BUNDLE_FILENAME = "filename";

    public static final int ERR_OD_QUOTA_EXCEEDED_CODE = 507;

    /**
     * Expand value used for personal accounts: children come back with their thumbnails already
     * expanded, in the same request as the item.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
    /**
     * Expand value used for every other account type: children and the item's thumbnails, but no
     * thumbnails nested inside children.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";

    /**
     * Captured once when the class is initialised and used by onOneDriveUnlinkRequest, which
     * receives no context of its own.
     */
    public static Context sContext = SecureLifecycleApp.getContext();
    private static final String SHARED_PREF_KEY = "oneDriveOauth";
    /**
     * These keys live in a SharedPreferences file named after the root directory, so each account
     * keeps its own token and flag.
     */
    public static final String PREF_KEY_ONEDRIVE_ACCESS_TOKEN = "od-accessToken";
    public static final String PREF_KEY_ONEDRIVE_LOGGED_IN = "od-loggedIn";
    public static final String PREF_KEY_ONEDRIVE_REFRESH_TOKEN = "od-refreshToken";

    /**
     * Listeners notified of login requests, unlinks and refreshes; the list is plain and static,
     * so listeners stay registered until removeCallback is called.
     */
    private static List<OneDriveServiceCallback> sCallbacks = new ArrayList<OneDriveServiceCallback>();
    /**
     * Clients keyed by root directory name; an absent key means the account has no client, which
     * the operations below check before calling the service.
     */
    private static final Map<String, AtomicReference<IOneDriveClient>> mOneDriveClientMap = new HashMap<>();
    /**
     * Root item ids keyed by root directory name, filled on first lookup by setRootId and never
     * removed in this code.
     */
    private static final Map<String, String> mOdRootMap = new HashMap<>();
    /**
     * One CloudCache per root directory name, created lazily by getCloudCache or eagerly by
     * initializeOneDrive.
     */
    private static Map<String, CloudCache> sCloudCache = new HashMap<>();

    public static void addCallback(OneDriveServiceCallback callback){
        sCallbacks.add(callback);
    }

    public static void removeCallback(OneDriveServiceCallback callback){
        sCallbacks.remove(callback);
    }

    /**
     * Tells every registered listener that the given root needs a sign-in; called only from
     * isAuthenticated when no usable token is stored.
     */
    private static void onLoginRequest(String rootDir) {
        for(OneDriveServiceCallback callback : sCallbacks) {
            callback.onOneDriveLoginRequest(rootDir);
        }
    }

    /**
     * Called on the UI thread by showResponse after a successful upload so listeners can reload
     * their listings.
     */
    private static void onRefresh() {
        for(OneDriveServiceCallback callback : sCallbacks) {
            callback.onRefresh();
        }
    }

    /**
     * Drops the session first, then informs listeners; when nobody is registered, the static flag
     * on FileExploreMain is set instead so the unlink is not lost.
     */
    public static void onOneDriveUnlinkRequest(String oneDriveRootDir) {
        clearOneDriveSession(sContext, oneDriveRootDir);
        if (sCallbacks.isEmpty()) {
            FileExploreMain.sNavigateToRoot = true;
        }
        for(OneDriveServiceCallback callback : sCallbacks) {
            callback.onOneDriveUnlink();
        }
    }

    /**
     * The lookup and the creation run under the class lock. If creation throws, this returns
     * null.
     */
    public static synchronized CloudCache getCloudCache(String rootDir) {
        if(!sCloudCache.containsKey(rootDir)) {
            try {
                return createCloudCache(rootDir);
             } catch (IOException e) {
                Log.e(TAG, "Cache creation folder " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return sCloudCache.get(rootDir);
    }

    /**
     * Also synchronized, so a check-then-put from initializeOneDrive cannot race with
     * getCloudCache; the CloudCache is built over the root's top absolute path with "root" as its
     * root id and the helper below for local paths.
     */
    private static synchronized CloudCache createCloudCache(String rootDir) throws IOException {
        if(!sCloudCache.containsKey(rootDir)) {
            CloudCache cache = new CloudCache(CLOUD_NAME + rootDir,
                    rootDir, SLFileMgr.getInstance().getOnedriveTopAbsolutePath(rootDir),
                    "root", new ODCloudCacheServiceHelperImpl());
            sCloudCache.put(rootDir, cache);
            return cache;
        }
        return sCloudCache.get(rootDir);
    }

    /**
     * The preference file name is the root directory name, giving each account a private
     * MODE_PRIVATE file.
     */
    public static SharedPreferences getOneDriveSharedPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Removes all traces of a signed-in account: the client entry, stored token and flag, cached
     * metadata, the text-size map entry, the local download directory, the content-provider rows
     * and finally the SDK session. Nothing at all is cleared when no client exists for the root,
     * because the method returns at the first check.
     */
    public static synchronized void clearOneDriveSession(Context context, final String oneDriveRootDir) {
        final IOneDriveClient oneDriveClient = getOneDriveClient(oneDriveRootDir);
        if (oneDriveClient == null) {
            return;
        }
        // The client reference was read above, so it can still be used for the logout at the end
        // even after its map entry is gone.
        mOneDriveClientMap.remove(oneDriveRootDir);
        SharedPreferences oauthSettings = getOneDriveSharedPreferences(context, oneDriveRootDir);
        oauthSettings.edit().remove(PREF_KEY_ONEDRIVE_ACCESS_TOKEN).remove(PREF_KEY_ONEDRIVE_REFRESH_TOKEN)
                .remove(PREF_KEY_ONEDRIVE_LOGGED_IN).apply();
        if(sCloudCache.containsKey(oneDriveRootDir)) {
            sCloudCache.get(oneDriveRootDir).clearCache();
        }
        TextSizeLoader.deleteFileFromMap(SLFileMgr.getInstance().getOneDriveRootAbsolutePath(oneDriveRootDir));
        try {
            File oneDriveRootDirFile = new File(SLFileMgr.getInstance()
                    .getOneDriveRootAbsolutePath(oneDriveRootDir));
            // The directory may never have been created if saveToken failed, so it is deleted only
            // when present.
            if (oneDriveRootDirFile.exists()){
                FileUtils.deleteDirectory(oneDriveRootDirFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while clearing " + oneDriveRootDir + " session " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }catch (Exception e) {
            Log.e(TAG, "Exception while clearing " + oneDriveRootDir + " session " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        //Files having onedrive/business prefix will be deleted
        String selection = "type = '" + oneDriveRootDir + "'";
        context.getContentResolver().delete(CloudFileProvider.CONTENT_URI, selection, null);

        // Logout is asynchronous; success needs no action because local state is already cleared,
        // and a failure is only logged.
        oneDriveClient.getAuthenticator().logout(new ICallback<Void>() {
            @Override
            public void success(Void aVoid) {
            }

            @Override
            public void failure(ClientException e) {
                Log.e(TAG, "Failure on logout while clearing " + oneDriveRootDir + " session " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        });
    }

    /**
     * A root counts as authenticated only when getToken finds both the logged-in flag and an
     * access token. Otherwise the flag is forced to false, and listeners are asked to sign in only
     * when needLoginRequest is true, so isClientReInitRequired can probe silently.
     */
    public static boolean isAuthenticated(Context context, String oneDriveRootDir, boolean needLoginRequest) {

        if (null == getToken(context, oneDriveRootDir)) {
            getOneDriveSharedPreferences(context, oneDriveRootDir).edit()
                    .putBoolean(PREF_KEY_ONEDRIVE_LOGGED_IN, false).apply();
            if(needLoginRequest) {
                onLoginRequest(oneDriveRootDir);
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns null when either piece is missing, e.g. a token left behind with loggedIn false is
     * ignored.
     */
    private static String getToken(Context context, String oneDriveRootDir) {

        SharedPreferences oauthSettings = getOneDriveSharedPreferences(context, oneDriveRootDir);

        String accessToken = oauthSettings.getString(PREF_KEY_ONEDRIVE_ACCESS_TOKEN, null);
        boolean loggedIn = oauthSettings.getBoolean(PREF_KEY_ONEDRIVE_LOGGED_IN, false);

        if (loggedIn && null != accessToken) {
            return accessToken;
        }else {
            return null;
        }
    }

    /**
     * Reads the current access token from the client's authenticator, so a client must already be
     * stored by setClientStatus; with no client nothing is saved and the logged-in flag set by the
     * caller stays alone. It also makes the local root directory that downloads are written under.
     */
    public static void saveToken(Context context, String oneDriveRootDir) {

        SharedPreferences oauthSettings = getOneDriveSharedPreferences(context, oneDriveRootDir);
        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);

        if(client != null) {

            String accessToken = client.getAuthenticator().getAccountInfo().getAccessToken();
            oauthSettings.edit()
                    .putString(PREF_KEY_ONEDRIVE_ACCESS_TOKEN, accessToken).apply();

            try {
                FileUtils.forceMkdir(new File(SLFileMgr.getInstance()
                        .getOneDriveRootAbsolutePath(oneDriveRootDir)));
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating " + oneDriveRootDir + " directory on auth success. " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
    }

    /**
     * Looks up the drive root item once per root directory and remembers its id; returns null when
     * the id is already known, when no client exists, or when the request throws, so the return
     * value only reports a fresh lookup.
     */
    public static String setRootId(String oneDriveRootDir) {
        if (!mOdRootMap.containsKey(oneDriveRootDir) & (getOneDriveClient(oneDriveRootDir)!=null)) {
            try {
                Item item = getOneDriveClient(oneDriveRootDir).getDrive().getRoot().buildRequest().get();
                mOdRootMap.put(oneDriveRootDir, item.id);
                return item.id;
            }catch (Exception e){
                Log.e(TAG, "Unable to get the root id " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Callers use this rather than setRootId; the result is null when the lookup failed, because
     * nothing is then stored in the map.
     */
    public static String getRootId(String oneDriveRootDir) {
        if (!mOdRootMap.containsKey(oneDriveRootDir)) {
            setRootId(oneDriveRootDir);
        }
        return mOdRootMap.get(oneDriveRootDir);
    }

    /**
     * The flag must be written before saveToken runs, since getToken requires both the flag and
     * the token to treat the account as signed in.
     */
    public static void authenticationSuccessful(Context context, String oneDriveRootDir) {
        getOneDriveSharedPreferences(context, oneDriveRootDir).edit()
                .putBoolean(PREF_KEY_ONEDRIVE_LOGGED_IN, true).apply();
        saveToken(context, oneDriveRootDir);
    }

     /**
      * Creates the cache for the root and starts the background fetch for OneDrive items. If the
      * cache cannot be created, the whole session is cleared and false is returned so the caller
      * can treat the account as not linked.
      */
     public static boolean initializeOneDrive(Context context, String oneDriveRootDir) {
         try {
             createCloudCache(oneDriveRootDir);
         } catch (IOException e) {
             Log.e(TAG, "Failed to initialize " + oneDriveRootDir + "  " + e.getMessage());
             Log.d(TAG, "Exception caught : ", e);
             clearOneDriveSession(context, oneDriveRootDir);
             return false;
         }

         FetchCloudItemsService.startService(context, FetchCloudItemsService.CloudServiceItem.OneDrive);
         return true;
    }

    /**
     * Starts from the drive's "root" alias rather than the stored root id.
     */
    public static void getFolderItemsAndCacheOnConnect(Context context, String oneDriveRootDir){
        getFolderItemsAndCacheOnConnectRecursively(context,oneDriveRootDir,"root");
    }

    /**
     * Lists the folder (which refreshes its cached children), then lists each direct subfolder
     * once so their children are cached too; folders below that level are not visited here. A
     * failed listing of the starting folder stops the walk.
     */
    private static void getFolderItemsAndCacheOnConnectRecursively(Context context, String oneDriveRootDir, String id) {
        List<SLBaseFileModel> items = getFolderOneDriveItems(context, oneDriveRootDir, id);
        if (items == null) {
            return;
        }
        for (SLBaseFileModel item : items) {
            if (!item.isFile()) {
                getFolderOneDriveItems(context, oneDriveRootDir, item.getItemId());
            }
        }
    }

    /**
     * Fetches one item's metadata with the account's expand options, converts it with
     * OnedriveFileProxy and writes it into the cache. With storeDownloadEtag true the downloaded
     * etag is set to the current etag, marking the local copy as in sync; uploadItem relies on
     * this right after a file has been sent. Any failure returns null.
     */
    public static SLBaseFileModel getItemById(String oneDriveRootDir, String id, boolean storeDownloadEtag) {
        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);
        if (client == null) {
            return null;
        }
        SLBaseFileModel slBaseFileModel;
        Item metaDataItem;
        try {
            metaDataItem = client.getDrive().getItems(id).buildRequest().
                    expand(getExpansionOptions(client)).get();
            if (metaDataItem == null) {
                return null;
            }
            slBaseFileModel = OnedriveFileProxy.createSLBaseFileModel(metaDataItem,oneDriveRootDir);
            if (storeDownloadEtag) {
            	slBaseFileModel.setDownloadedEtag(slBaseFileModel.getEtag());
            }
            getCloudCache(oneDriveRootDir).updateCachedItemById(slBaseFileModel, null);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get metadata " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            return null;
        }
        return slBaseFileModel;
    }

    /**
     * Returns every child of the folder as models and replaces the folder's cached children. The
     * result is null when there is no client or the request throws, and an empty list when the
     * service returns no item; a null or "root" id also makes sure the root id has been looked up.
     */
    private static List<SLBaseFileModel> getFolderOneDriveItems(Context context,
                                                                String oneDriveRootDir, String oneDriveTargetFolderId) {

        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);
        List<SLBaseFileModel> oneDriveFiles = new ArrayList<>();
        Item metaDataItem;
        if (client == null) {
            return null;
        }
        if (oneDriveTargetFolderId==null || "root".equals(oneDriveTargetFolderId)){
            setRootId(oneDriveRootDir);
        }

        try {
            metaDataItem = client.getDrive().getItems(oneDriveTargetFolderId).buildRequest().
                    expand(getExpansionOptions(client)).get();
            if (metaDataItem != null) {
                // Every page of children is read, following the next page until none is left.
                IItemCollectionPage page = metaDataItem.children;
                while (page != null) {
                    for (Item item : page.getCurrentPage()) {
                        oneDriveFiles.add(OnedriveFileProxy.createSLBaseFileModel(item, oneDriveRootDir));
                    }
                    page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
                }
                // When children were returned, the cached children of this folder are replaced,
                // even by an empty result.
                if (metaDataItem.children != null) {
                    updateCacheItems(oneDriveTargetFolderId, oneDriveFiles, oneDriveRootDir);
                }
            }
            return oneDriveFiles;
        } catch (Exception e) {
            Log.e(TAG, "unable to get children " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            return null;
        }
    }

    /**
     * Builds a display path for an item from its cached ancestry, replacing ids with names. For a
     * model whose getAbsolutePathTillRoot returns "root/A1/B2", removing "root" gives "/A1/B2",
     * splitting gives ["", "A1", "B2"], the first slot becomes "root", and the result is the root
     * path plus "/" + account label + "/" + name of A1 + "/" + name of B2. An id not in the cache
     * yields just the root path.
     */
    public static String getDecorativePath(Context context, String oneDriveRootDir, String id) {
        String relativePath = "";
        for(SLBaseFileModel model : getAllCachedItems(oneDriveRootDir)){
            if(model.getItemId().equals(id)){
                relativePath = model.getAbsolutePathTillRoot();
                break;
            }
        }
        StringBuilder decorativePath = new StringBuilder(SLFileMgr.getInstance().getRootPath());
        if (relativePath.length() > 0) {
            relativePath = relativePath.replace("root","");
            String[] paths = relativePath.split("/");
            paths[0] = "root";
            for (int i = 0; i < paths.length; i++) {
                decorativePath.append("/");
                decorativePath.append(getNameForId(context, oneDriveRootDir, paths[i]));
            }
        }
        return decorativePath.toString();
    }

    /**
     * Resolves one path segment: "root" maps to the account label, chosen by comparing the
     * lower-cased root directory with "onedrive"; any other id uses its cached name and falls back
     * to the id itself when it is not cached.
     */
    private static String getNameForId(Context context, String oneDriveRootDir, String id) {
        int idRes;
        // Case of root.
        if (id.equals("root")) {
            if("onedrive".equals(oneDriveRootDir.toLowerCase())) {
                idRes = R.string.one_drive;
            } else {
                idRes = R.string.one_drive_business;
            }
            return context.getString(idRes);
        } else {
            SLBaseFileModel file = getCachedItemById(id, oneDriveRootDir);
            if (file != null) {
                return file.getName();
            } else {
                return id;
            }
        }
    }

    /**
     * Answers from the cache only; both "root" and any id not found in the cache give "root".
     */
    public static String getParentId(String oneDriveRootDir, String id) {
        if (!id.equals("root")) {
            for(SLBaseFileModel model : getAllCachedItems(oneDriveRootDir)){
                if(model.getItemId().equals(id)){
                    return model.getParentItemId();
                }
            }
        }
        return "root";
    }

    /**
     * Counts the cached direct children of a folder and how many of them are folders; a null id
     * gives a DirectoryInfo with its initial counts. No request is made, so counts reflect the
     * last listing.
     */
    public static DirectoryInfo getCachedItemsCount(String oneDriveRootDir, String id) {
        DirectoryInfo dirInfo = new DirectoryInfo();
        if(null == id){
            return dirInfo;
        }

        for(SLBaseFileModel model : getAllCachedItems(oneDriveRootDir)){
            if(id.equals(model.getParentItemId())){
                dirInfo.numChildren++;
                if(!model.isFile()){
                    dirInfo.numChildDir++;
                }
            }
        }
        return dirInfo;
    }

    /**
     * Collects the files in a folder that still need downloading, descending into subfolders only
     * when recursive is true. A file is skipped when it exists locally and its etag equals the
     * downloaded etag; a subfolder whose listing fails adds nothing, while a failed listing of the
     * top folder makes the whole result null.
     */
    public static List<SLBaseFileModel> getAllFilesFromFolder(Context context, String oneDriveRootDir,
                                                              String oneDriveTargetFolderId, boolean recursive){

        List<SLBaseFileModel> filesList = getFolderOneDriveItems(context, oneDriveRootDir,
                oneDriveTargetFolderId);
        if (filesList == null) {
            return null;
        } else {
            List<SLBaseFileModel> result = new ArrayList<>();
            for(SLBaseFileModel file : filesList){
                if(file.isFile()){
                    File targetFile = new File(OnedriveFileProxy.getPathFromOneDriveItem(file, oneDriveRootDir));
                    // Found file already exists and already in sync with the cloud file.
                    if(targetFile.exists() &&
                            file.getEtag().equals(file.getDownloadedEtag())){
                        continue;
                    }

                    result.add(file);
                }else if(recursive){
                    List<SLBaseFileModel> children = getAllFilesFromFolder(context, oneDriveRootDir,
                            file.getItemId(), recursive);
                    if(null != children){
                        result.addAll(children);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Starts a server-side copy into targetFolderId under targetFolderName. The returned response
     * is always the initial ERR_GENERIC one, even when the copy later succeeds; the real outcome
     * arrives through operationObserver from the progress callback. With delete true the source is
     * removed after a successful copy, which turns the copy into a move.
     */
    public static SLCloudAPIResponse copyItem(Context context,
                                              final String oneDriveRootDir,
                                              final String sourceItemId,
                                              String targetFolderName,
                                              String targetFolderId,
                                              final SLOperationObserver operationObserver,
                                              final boolean delete) {

        // 5000: unknown error
        SLCloudAPIResponse apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        if (getOneDriveClient(oneDriveRootDir) == null) {
            if(operationObserver != null) {
                operationObserver.onFinished(apiResponse);
            }
            return apiResponse;
        }

        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);

        final Context contextFinal = context;
        ItemReference targetParent = new ItemReference();
        targetParent.id = targetFolderId;
        final AtomicBoolean isCopied = new AtomicBoolean(false);
        // Success and failure here run when the SDK's copy monitor completes, not before copyItem
        // returns.
        IProgressCallback<Item> callback = new IProgressCallback<Item>() {
            @Override
            public void success(final Item item) {
                // delete operation also support folder or file to get delete from source
                if (delete) {
                    // Deletion runs on the AsyncTask executor; item.file is non-null only for
                    // files, which picks between deleting a local file and a local directory.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            deleteItem(contextFinal, oneDriveRootDir, sourceItemId, item.file != null, item.name);
                        }
                    });
                }

                isCopied.set(true);
                // Inserts the new copy into the cache so it appears in listings without a fresh
                // fetch.
                refreshCacheItemIndex(OnedriveFileProxy.createSLBaseFileModel(item, oneDriveRootDir),
                        null, oneDriveRootDir);
                if(operationObserver != null) {
                    operationObserver.onFinished(new SLCloudAPIResponse(true,null));
                }
            }

            @Override
            public void failure(ClientException ex) {
                isCopied.set(false);
                Log.e(TAG, "Failure on API progress on " + oneDriveRootDir + " session " + ex.getMessage());
                Log.d(TAG, "Exception caught : ", ex);

                if(operationObserver != null) {
                    // 5001: quota exceeded
                    operationObserver.onFinished(new SLCloudAPIResponse(false,
                            (ex.isError(OneDriveErrorCodes.QuotaLimitReached) ? Integer.valueOf(SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) : ex.getMessage())));
                }
            }

            @Override
            public void progress(long current, long max) {
            }
        };

        // Creating the copy request returns a monitor that is polled every 1000 ms until the copy
        // finishes or fails, reporting through the callback above.
        client.getDrive().getItems(sourceItemId)
                .getCopy(targetFolderName, targetParent)
                .buildRequest()
                .create()
                .pollForResult(1000, callback);
        return apiResponse;
    }

    /**
     * Moves an item by patching only its parent reference to targetFolderId. The observer hears
     * about success or an exception; when the service returns no item the response stays
     * ERR_GENERIC and the observer is not called.
     */
    public static SLCloudAPIResponse moveItem(Context context,
                                              String oneDriveRootDir,
                                              String sourceItemId,
                                              String targetFolderName,
                                              String targetFolderId,
                                              SLOperationObserver operationObserver) {
        SLCloudAPIResponse apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        if (getOneDriveClient(oneDriveRootDir) == null) {
            if(operationObserver != null) {
                operationObserver.onFinished(apiResponse);
            }
            return apiResponse;
        }

        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);

        AtomicBoolean isMoved = new AtomicBoolean(false);
        try {
            Item updateItem = new Item();
            updateItem.parentReference = new ItemReference();
            updateItem.parentReference.id = targetFolderId;

            // Only parentReference is set on the patch body, so the name and other fields are left
            // as they are.
            Item item = client.getDrive().getItems(sourceItemId).buildRequest().update(updateItem);

            if (item != null) {
                refreshCacheItemIndex(OnedriveFileProxy.createSLBaseFileModel(item, oneDriveRootDir), null, oneDriveRootDir);
                isMoved.set(true);
                apiResponse = new SLCloudAPIResponse(true, null);
                if(operationObserver != null) {
                    operationObserver.onFinished(apiResponse);
                }
            }
        } catch (Exception e) {
            isMoved.set(false);
            apiResponse = new SLCloudAPIResponse(false, e.getMessage());
            if (operationObserver != null) {
                operationObserver.onFinished(apiResponse);
            }
            Log.e(TAG, "Failed to move item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return apiResponse;
    }

    /**
     * Renames the item on the service and then renames the local copy beside it, if one exists.
     * Returns true only when the service returned the updated item and the local move did not
     * throw; the cache entry for the id is refreshed whenever the request itself did not throw.
     */
    public static boolean renameItem(Context context, String oneDriveRootDir, String itemId, String oldName, String newName, boolean isFile) {

        if (getOneDriveClient(oneDriveRootDir) == null) {
            return false;
        }

        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);

        AtomicBoolean isRenamed = new AtomicBoolean(false);

        Item updateItem = new Item();
        updateItem.id = itemId;
        updateItem.name = newName;

        try {

            Item item = client.getDrive().getItems(updateItem.id).buildRequest().update(updateItem);

            if (item != null) {
                // The local parent path is taken from the cache for this id, before the cache is
                // refreshed below.
                String parentFolderPath = OnedriveFileProxy.getFolderPathForId(itemId, oneDriveRootDir);

                if ( isFile )
                {
                    File file = new File(parentFolderPath, oldName);
                    if ( file.exists() )
                        FileUtils.moveFile(file, new File(parentFolderPath, newName));
                }
                else
                {
                    File folder = new File(parentFolderPath,oldName);
                    if ( folder.exists() )
                        FileUtils.moveDirectory(folder, new File(parentFolderPath, newName));
                }
                isRenamed.set(true);
            }
            refreshCacheItemIndex(null, itemId, oneDriveRootDir);
        } catch (IOException e) {
            isRenamed.set(false);
            Log.e(TAG, "Failed to rename item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            isRenamed.set(false);
            Log.e(TAG, "Failed to rename item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return isRenamed.get();
    }

    /**
     * Creates a child folder named name under targetFolderId. Success carries the new model as
     * response data; a quota failure from the service becomes ERR_QUOTA_EXCEEDED through
     * getErrorCode, and other failures keep ERR_GENERIC.
     */
    public static SLCloudAPIResponse createFolder(Context context, String oneDriveRootDir, String name, String targetFolderId){
        SLCloudAPIResponse apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        if(getOneDriveClient(oneDriveRootDir) == null){
            return apiResponse;
        }
        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);
        Item folder = new Item();
        folder.name = name;
        folder.folder = new Folder();
        try{
            // Setting the folder facet on the item body makes the service create a folder rather
            // than an empty file.
            Item item = client.getDrive().getItems(targetFolderId).getChildren().buildRequest().create(folder);
            if(item != null){
                SLBaseFileModel result = OnedriveFileProxy.createSLBaseFileModel(item, oneDriveRootDir);
                refreshCacheItemIndex(OnedriveFileProxy.createSLBaseFileModel(item, oneDriveRootDir), null, oneDriveRootDir);
                return new SLCloudAPIResponse(true, result);
            }
        }catch (OneDriveServiceException e) {
            Log.e(TAG, "Exceptin while creating folder on " + oneDriveRootDir + "  " + e.getMessage());
            return new SLCloudAPIResponse(getErrorCode(e));
        } catch (Exception ex) {
            Log.e(TAG, "Exceptin while creating folder on " + oneDriveRootDir + "  " + ex.getMessage());
            Log.d(TAG, "Exception caught : ", ex);
        }
        return apiResponse;
    }

    /**
     * Deletes on the service first, then drops the cache entry, then removes the local copy named
     * name under the item's folder path. Returns false on an SDK or local IO failure; with no
     * client it returns false without trying.
     */
    public static boolean deleteItem(Context context, String oneDriveRootDir, String id, boolean isFile, String name) {

        if (getOneDriveClient(oneDriveRootDir) == null) {
            return false;
        }

        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);

        AtomicBoolean isDeleted = new AtomicBoolean(false);

        try {

            client.getDrive().getItems(id).buildRequest().delete();

            refreshCacheItemIndex(null, id, oneDriveRootDir);

            if (isFile) {
                // Can do this only if it is a file
                File localFile = new File(OnedriveFileProxy.getFolderPathForId(id, oneDriveRootDir),name);
                localFile.delete();
            } else{
                File localFile = new File(OnedriveFileProxy.getFolderPathForId(id, oneDriveRootDir), name);
                FileUtils.deleteDirectory(localFile);
            }

            isDeleted.set(true);
        } catch (ClientException ex) {
            Log.e(TAG, "Failed to delete item " + ex.getMessage());
            Log.d(TAG, "Exception caught : ", ex);
            isDeleted.set(false);
        } catch (IOException ex) {
            Log.e(TAG, "Failed to delete item " + ex.getMessage());
            Log.d(TAG, "Exception caught : ", ex);
            isDeleted.set(false);
        }
        return isDeleted.get();
    }

    //This method will be called when an existing file is modified/edited.
    public static void onFileChanged(Context context, String filePath, final boolean offline,
                                     SLOperationObserver operationObserver) {
        // The root directory is the first path element under the app root, e.g. "onedrive" or
        // "onedrive business", and selects the client and cache.
        SLFile slFile = new SLFile(filePath);
        String rootDir = slFile.getFirstDirUnderRoot();

        if (!slFile.isOnedriveFile()) {
            return;
        }

        OnedriveFileProxy fileProxy = (OnedriveFileProxy)slFile.fileProxy;

        // A file sitting directly in the account's top directory goes to the drive "root"; deeper
        // files go to the id of their parent folder, and nothing is uploaded when that id is
        // empty.
        if(fileProxy.isInOneDriveDirectory(slFile)){
            uploadFileToOneDrive(context, rootDir, filePath, slFile, "root", true,
                    offline, operationObserver);
        }else if(slFile.isOnedriveFile()) {
            String parentId = fileProxy.getId(new SLFile(slFile.getParent()));

            if(!parentId.isEmpty()){
                uploadFileToOneDrive(context, rootDir, filePath, slFile, parentId, true, offline, operationObserver);
            }
        }
    }

    /**
     * Decides whether the upload replaces an existing remote file, then uploads on a new thread
     * and reports on the UI thread through showResponse. Overwrite is true only when the cache
     * holds an item with the file's id and the same name; a renamed or new file is uploaded with
     * overwrite false. The context must be an Activity because showResponse posts through
     * runOnUiThread.
     */
    public static void uploadFileToOneDrive(Context context, final String oneDriveRootDir, String filePath, final SLFile file, final String targetFolderId, final boolean delete, final boolean offline,
                                            final SLOperationObserver operationObserver) {
        SLBaseFileModel itemInDB = getCachedItemById(file.getId(),oneDriveRootDir);
        final boolean overwrite;
        if (null != itemInDB) {
            if ( file.getName().equals(itemInDB.getName()) ) {
                overwrite = true;
            }
            else
            {
                overwrite = false;
            }
        }
        else
        {
            overwrite = false;
        }

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                SLCloudAPIResponse apiResponse = null;
                // The file is saved for recovery before any network work, so an upload that fails
                // or is cut short can still be recovered later.
                OnedriveFileProxy.saveToRecovery(context,file,null);

                // When offline, no request is made and the response carries the no-network code
                // that showResponse turns into its own message.
                if (!SLAppState.isOnline()) {
                    // 5003: no network access
                    apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
                } else {
                    apiResponse = uploadItem(context, oneDriveRootDir, file, targetFolderId, delete, overwrite, null);
                    // 5002: remote file already exists
                    boolean success = (apiResponse.isSuccess() ||
                            apiResponse.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED);
                    if (success) {
                        OnedriveFileProxy.updateFileRecoveredStatus(context,file,true);
                        if (operationObserver != null)
                        {
                            operationObserver.onFinished(new SLCloudAPIResponse(true, apiResponse.getResponseData()));
                        }
                    }
                    else if (!overwrite)
                    {
                        OnedriveFileProxy.updateFileRecoveredStatus(context,file,false);
                    }
                }

                // Send message to main thread to display notification message to user.
                Bundle data = new Bundle();
                // The Bundle carries the raw response values, so the completed flag follows
                // isSuccess() of the upload response itself.
                data.putInt(BUNDLE_ERROR_CODE, apiResponse.getErrorCode());
                data.putBoolean(BUNDLE_OFFLINE_FLAG, offline);
                data.putBoolean(BUNDLE_OVERWRITE, overwrite);
                data.putBoolean(BUNDLE_COMPLETED, apiResponse.isSuccess());
                data.putString(BUNDLE_FILENAME, file.getName());
                showResponse(context, data);
            }
        });

        uploadThread.start();
    }

    /**
     * Uploads a local file and places the local copy where the uploaded item belongs. Returns
     * ERR_GENERIC with no client or file and ERR_INVALID_FILENAME when the name contains ":";
     * otherwise a failed upload returns the upload's response. After a successful upload,
     * overwrite leaves the local file in place, deleteLocal moves it and otherwise it is copied;
     * the response data is then the local File.
     */
    public static SLCloudAPIResponse uploadItem(Context context,
                                                String oneDriveRootDir,
                                                SLFile localFileToUpload,
                                                String targetFolderId,
                                                boolean deleteLocal,
                                                boolean overwrite,
                                                String newName) {

        SLCloudAPIResponse apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        if (getOneDriveClient(oneDriveRootDir) == null || localFileToUpload == null) {
            return apiResponse;
        }

        // The name check runs before any bytes are read, so such files are refused without a
        // request.
        if (localFileToUpload.getName().contains(":")) {
            // 5004: file name not allowed remotely
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INVALID_FILENAME);
        }

        apiResponse = upload(context, oneDriveRootDir, targetFolderId, localFileToUpload, overwrite, newName);
        Item uploadedItem = null;
        if (apiResponse.isSuccess()) {
            uploadedItem = (Item) apiResponse.getResponseData();
        }

        if (uploadedItem == null) {
            return apiResponse;
        }

        File newFile = null;
        try {

            // Fetching the item again stores its metadata in the cache with the downloaded etag
            // set, so the new local file counts as in sync for getAllFilesFromFolder.
            SLBaseFileModel slBaseFileModel = getItemById(oneDriveRootDir, uploadedItem.id, true);
            String newFilePath = OnedriveFileProxy.getPathFromOneDriveItem(
                    slBaseFileModel, oneDriveRootDir);
            newFile = new File(newFilePath);

            if (overwrite)
            {
                //nothing
			}
            else if (deleteLocal) {
                FileUtils.moveFile(localFileToUpload, newFile);
            } else {
                FileUtils.copyFile(localFileToUpload, newFile);
            }
            return new SLCloudAPIResponse(true, newFile);

        } catch (Exception e) {
            Log.e(TAG, "Unable to upload item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        // Reached only when something after the upload threw; the remote upload already succeeded,
        // so the response is still a success, with newFile null if the failure came before the
        // path was built.
        return new SLCloudAPIResponse(true, newFile);
    }

    /**
     * Runs downloadItem on the thread pool and reports through operationObserver on the main
     * thread, so the observer must not be null. A failure is reported with the generic
     * download-failure text rather than the underlying error.
     */
    public static void downloadFile(final Context context, final SLFile slFile,
                                    final SLOperationObserver operationObserver){
        new AsyncTask<Void,Void,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                return downloadItem(context, slFile, null);
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                if(downloaded){
                    operationObserver.onFinished(new SLCloudAPIResponse(true, null));
                }else{
                    operationObserver.onFinished(new SLCloudAPIResponse(false,
                            context.getString(R.string.remote_download_failure)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Streams an item's content into the file's actual path through DgFileOutputStream and then
     * marks the cached downloaded etag, so later sync checks see the file as current. Returns true
     * only when content was received and fully written. The observer, when given, is told the
     * outcome from the finally block: the actual path on success, onError otherwise.
     */
    public static boolean downloadItem(Context context, SLFile slFile, SLOperationObserver operationObserver) {

        String rootDir = slFile.getFirstDirUnderRoot();
        if (getOneDriveClient(rootDir) == null) {
            if (operationObserver != null) {
                operationObserver.onFinished(new SLCloudAPIResponse(false, context.getString(R.string.client_not_available)));
            }
            return false;
        }

        if (context == null || slFile == null ) {
            return false;
        }

        IOneDriveClient client = getOneDriveClient(rootDir);

        AtomicBoolean isDownloaded = new AtomicBoolean(false);
        String id  = slFile.getId();
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            // Parent folders are created first so the output stream can open the file on a fresh
            // account.
            FileUtils.forceMkdir(slFile.getParentFile());
            DgFileOutputStream dgfos = new DgFileOutputStream(slFile.getActualFilePath());
            // Both streams use 64 KiB buffers and the copy loop reads in 64 KiB chunks, so large
            // files are never held in memory at once.
            out = new BufferedOutputStream (dgfos, 65536);

            InputStream content = client.getDrive().getItems(id).
                    getContent().buildRequest().get();
            if (content != null) {
                in  = new BufferedInputStream(content, 65536);
                byte data[] = new byte[65536];
                int n;
                // read returns -1 at the end of the stream; the loop also stops on a zero-length
                // read.
                while ((n = in.read(data)) > 0) {
                    out.write(data, 0, n);
                }
                out.flush();
                isDownloaded.set(true);
                // The etag is updated only after flush, so a write that throws leaves the item
                // marked as not downloaded.
                CloudCache cache = getCloudCache(rootDir);
                cache.updateDownloadedEtag(id);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to download item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to download item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }  catch (Exception e) {
            Log.e(TAG, "Failed to download item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            // Streams are closed whatever happened; a close failure is reported to the observer as
            // well.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                if (operationObserver != null) {
                    operationObserver.onFinished(new SLCloudAPIResponse(false, e.getMessage()));
                }
            }
            if (operationObserver != null) {
            	if (isDownloaded.get()) {
            		operationObserver.onFinished(new SLCloudAPIResponse(true, slFile.getActualFilePath()));
            	} else {
            		operationObserver.onError(context.getString(R.string.remote_download_failure));
            	}
            }
        }
        return isDownloaded.get();
    }

    /**
     * Opens a plain URL connection for a thumbnail and wraps its stream for Picasso, marked as not
     * coming from a cache, with the connection's content length (-1 when the server sends none).
     * Any failure yields null; the caller owns and must close the returned stream.
     */
    public static Downloader.Response getImageFileThumbnail(String url){

         try {
             URL downloadedUrl = new URL(url);
             URLConnection connection = downloadedUrl.openConnection();
             return new Downloader.Response(connection.getInputStream(),
                     false, connection.getContentLength());

        } catch (MalformedURLException e) {
            Log.e(TAG, "Unable to get thumbnail " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Unable to get thumbnail " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get thumbnail " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return null;
    }

    /**
     * Makes a blocking drive request and reads owner.user.displayName from the raw JSON; null when
     * no client exists for the root.
     */
    public static String getLoginAddress(String oneDriveRootDir) {
        String loginAddress = null;
        if (getOneDriveClient(oneDriveRootDir) != null) {
            Drive drive =
                    getOneDriveClient(oneDriveRootDir).getDrive().buildRequest().get();
            JsonObject raw = drive.getRawObject();
            // getAsString returns the plain display name, without the JSON quote marks.
            loginAddress = raw.get("owner").getAsJsonObject().get("user").getAsJsonObject().get("displayName").getAsString();
        }
        return loginAddress;
    }

    //Get Downloaded file from the given directory absolute path.
    public static List<File> getDownloadedFiles(String rootPath) {
        List<File> files = new ArrayList<>();
        File rootFolder = new File(rootPath);
        if (!rootFolder.exists()) {
            return files;
        }
        for (File subFolder : rootFolder.listFiles()) {
            if (subFolder.isDirectory()) {
                for (File slFile : subFolder.listFiles()) {
                    if (slFile.isFile() &&
                            !((OnedriveFileProxy)new SLFile(slFile.getAbsolutePath()).fileProxy).isAvailableOffline(new SLFile(slFile.getAbsolutePath()))) {
                        files.add(slFile);
                    }
                }
            }
        }

        return files;
    }

    //Get Total downloaded file size in MB.
    public static int getDownloadedFileSize() {


        List<File> files = new ArrayList<>();
        if (SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled()) {
            files.addAll(getDownloadedFiles(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive")));
        }
        if (SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled()) {
            files.addAll(getDownloadedFiles(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive business")));
        }

        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        //Covert to KB then MB from Bytes.
        return (int) (size / 1000) / 1000;
    }

    /**
     * True when a sign-in is persisted but no client is held in memory, as after a process
     * restart, since the client map is static and starts empty. The check never prompts for login.
     */
    public static boolean isClientReInitRequired(Context context, String oneDriveRootDir) {

        if (isAuthenticated(context, oneDriveRootDir, false) && getOneDriveClient(oneDriveRootDir) == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The context must be an Activity because the SDK login needs one; the callback ignores
     * success and does nothing when a client already exists.
     */
    public static void initializeClient(Context context, final String oneDriveRootDir) {

        DefaultCallback<Void> callback = new DefaultCallback<Void>(context) {
            @Override
            public void success(Void result) {
            }
        };

        if(getOneDriveClient(oneDriveRootDir) == null) {
            createOneDriveClient((Activity) context, callback, oneDriveRootDir);
        }
    }

    /**
     * Reads only the cache; a null cache from getCloudCache would make this throw.
     */
    public static List<SLBaseFileModel> getAllCachedItems(String oneDriveRootDir){
        return getCloudCache(oneDriveRootDir).getCachedItems();
    }

    public static List<SLBaseFileModel> getCachedChildren(Context context, String oneDriveRootDir, String parentId) {
        return getCloudCache(oneDriveRootDir).getCachedChildren(parentId);
    }

    /**
     * Decides between cache and service: refreshCache false always uses the cache; refreshCache
     * true with forceRefresh false uses the cache unless it reports the folder as stale; otherwise
     * the folder is fetched remotely, which also replaces its cached children and may return null.
     * The download cleanup check runs first in every case.
     */
    public static List<SLBaseFileModel> getCachedChildren(Context context,
                                                          String oneDriveRootDir,
                                                          String parentId,
                                                          boolean refreshCache,
                                                          boolean forceRefresh) {
        DownloadCleanupManager.checkAndStartClearCache();
        if (!refreshCache || (!forceRefresh && !getCloudCache(oneDriveRootDir).isStaleData(context,parentId))) {
            return getCachedChildren(context, oneDriveRootDir, parentId);
        }
        return getFolderOneDriveItems(context, oneDriveRootDir, parentId);
    }

    public static SLBaseFileModel getCachedItemById(String id, String oneDriveRootDir){
        return getCloudCache(oneDriveRootDir).getCachedItemById(id);
    }

    /**
     * Passing a model updates or inserts that entry; passing only an id is used after deletes and
     * renames to refresh the entry for that id.
     */
    private static void refreshCacheItemIndex(SLBaseFileModel slBaseFileModel, String id, String oneDriveRootDir) {
        getCloudCache(oneDriveRootDir).updateCachedItemById(slBaseFileModel, id);
    }

    private static void updateCacheItems( String id, List<SLBaseFileModel> listSLBaseFileModel,
                                         String oneDriveRootDir) {
        getCloudCache(oneDriveRootDir).updateCachedChildren(id, listSLBaseFileModel);
    }

    /**
     * Builds the SDK configuration: "onedrive business", compared case-insensitively, uses an ADAL
     * authenticator with the business client id and redirect URL from resources; any other root
     * uses an MSA authenticator with the personal client id and three scopes from resources. SDK
     * logging is set to Debug either way.
     */
    public static IClientConfig createConfig(Context context, String oneDriveRootDir) {
        IClientConfig config ;
        final Context contextFinal = context;
        if(oneDriveRootDir.equalsIgnoreCase("onedrive business")) {
            // The security provider registered under "SC" is removed before the business
            // authenticator is created.
            Security.removeProvider("SC");
            config = DefaultClientConfig.createWithAuthenticator(new ADALAuthenticator() {

                @Override
                public String getClientId() {

                    return contextFinal.getString(R.string.od_business_clientId);
                }

                @Override
                protected String getRedirectUrl() {

                    return contextFinal.getString(R.string.od_business_url);

                }

            });

        } else {
            config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
                @Override
                public String getClientId() {
                    return contextFinal.getString(R.string.od_clientId);
                }

                @Override
                public String[] getScopes() {
                    return new String[]{contextFinal.getString(R.string.od_read_write),
                            contextFinal.getString(R.string.od_app_folder),
                            contextFinal.getString(R.string.od_offline_access)};
                }
            });
        }

        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Starts the SDK's interactive login on the activity and builds a client. On success the
     * client is stored for the root before serviceCreated is told, so getOneDriveClient already
     * returns it inside that callback; on failure serviceCreated is told and a login-failed toast
     * is shown. serviceCreated must not be null.
     */
    public static synchronized void createOneDriveClient(final Activity activity,
                                            final ICallback<Void> serviceCreated,
                                            final String oneDriveRootDir) {

        ICallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity) {
            @Override
            public void success(IOneDriveClient iOneDriveClient) {
                setClientStatus(iOneDriveClient, oneDriveRootDir);
                serviceCreated.success(null);
            }

            @Override
            public void failure(ClientException error) {
                serviceCreated.failure(error);
                Util.showToast(activity.getString(R.string.login_failed), activity);
            }
        };


        // The configuration is built from the application context, so resource lookups in the
        // authenticators do not hold on to the activity.
        IClientConfig clientConfig = createConfig(SecureLifecycleApp.getAppContext(), oneDriveRootDir);
        final OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(clientConfig).loginAndBuildClient(activity, callback);

    }

    /**
     * Null both for a root that never signed in and for one cleared by clearOneDriveSession.
     */
    public static synchronized IOneDriveClient getOneDriveClient(String oneDriveRootDir) {
        AtomicReference<IOneDriveClient> iOneDriveClientARef = mOneDriveClientMap.get(oneDriveRootDir);
        if (iOneDriveClientARef == null) {
            return null;
        }
        return iOneDriveClientARef.get();
    }

    /**
     * Replaces any earlier client for the root with a fresh reference rather than updating the old
     * one.
     */
    public static void setClientStatus(IOneDriveClient iOneDriveClient, String oneDriveRootDir) {
        AtomicReference<IOneDriveClient> iOneDriveClientARef = new AtomicReference<>();
        iOneDriveClientARef.set(iOneDriveClient);
        mOneDriveClientMap.put(oneDriveRootDir, iOneDriveClientARef);
    }

    /**
     * Only the MicrosoftAccount type gets nested thumbnail expansion; any other account type, and
     * any type added later, falls back to the limited option.
     */
    private static String getExpansionOptions(IOneDriveClient client) {
        String expansionOptions  = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED;
        switch (client.getAuthenticator().getAccountInfo().getAccountType()) {
            case MicrosoftAccount:
                //Expand options are different for personal and business service
                expansionOptions  = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS;
                break;
        }
        return expansionOptions;
    }

    /**
     * Sends the whole file in one PUT to the named child of the target folder. "replace"
     * overwrites an existing file of that name, while "rename" lets the service pick a new name on
     * a clash. Returns null with no client, ERR_GENERIC when the bytes cannot be read or the
     * request fails, the quota code when the service reports the quota is reached, and a success
     * response carrying the created Item otherwise.
     */
    private static SLCloudAPIResponse upload(
            Context context,
            String oneDriveRootDir,
            String folderId,
            SLFile localFileToUpload,
            boolean overwrite,
            String newName) {

        SLCloudAPIResponse apiResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        IOneDriveClient client = getOneDriveClient(oneDriveRootDir);
        if (client == null) {
            return null;
        }
        String behavior = "rename";
        if(overwrite) {
            behavior = "replace";
        }
        QueryOption option = new QueryOption("@name.conflictBehavior", behavior);

        try {
            // fileName should be added to request, since it can have wrong characters some of
            // them should be requoted, e.g. "+" should be replaced with "%20"
            String fileName = newName == null ? localFileToUpload.getName() : newName;
            // For "my file+1.txt", URLEncoder gives "my+file%2B1.txt" and the replace gives
            // "my%20file%2B1.txt", so spaces are sent as %20 while a literal plus stays encoded.
            fileName = URLEncoder
                    .encode(fileName,"UTF-8")
                    .replaceAll("\\+","%20");
            // The entire file is read into memory before the request.
            byte[] bytes = Utils.getBytesFromSlFile(localFileToUpload.getAbsolutePath());
            if(bytes == null) {
                return apiResponse;
            }
            // When overwriting, the parent folder of the original file is used
            String folderIdTarget  = (overwrite
                    && localFileToUpload.fileProxy instanceof OnedriveFileProxy?
                    localFileToUpload.fileProxy.getItem().getParentItemId() :
                    folderId);
            // Addressing the child by name under the folder lets the same call create a new file
            // or replace an existing one, depending on the conflict option.
            Item childItem = client.getDrive()
                    .getItems(folderIdTarget).getChildren().
                            byId(fileName).getContent().buildRequest(Collections.singletonList(option)).
                            put(bytes);
            if (childItem != null) {
                apiResponse = new SLCloudAPIResponse(true, childItem);
            }
        } catch (OneDriveServiceException ex) {
            Log.e(TAG, "Unable to upload item " + ex.getMessage());
            apiResponse = new SLCloudAPIResponse(getErrorCode(ex));
        } catch (Exception e) {
            Log.e(TAG, "Unable to upload item " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return apiResponse;
    }

    /**
     * Turns an upload result into a toast or a recovery message on the UI thread; context must be
     * an Activity. Offline uploads show nothing. Failures of a new file (overwrite false) are
     * shown through FileExploreMain.showRecoveredMessage, and only when context is that activity,
     * while failures of an overwrite use a toast.
     */
    private static void showResponse(final Context context, Bundle data) {
        boolean offlineFlag = data.getBoolean(BUNDLE_OFFLINE_FLAG);
        final boolean overwrite = data.getBoolean(BUNDLE_OVERWRITE);
        final boolean completed = data.getBoolean(BUNDLE_COMPLETED);
        final int errorCode = data.getInt(BUNDLE_ERROR_CODE);
        final String filename = data.getString(BUNDLE_FILENAME);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted Runnable, so the post still happens but displays
                // nothing.
                if(offlineFlag) {
                    return;
                }

                // Error codes: 5003 no network, 5004 invalid file name, 5001 quota exceeded
                if (completed) {
                    //Refresh only for success case.
                    onRefresh();
                    Util.showToast(context.getString(R.string.remote_file_upload_complete), context);
                } else if (errorCode == SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE) {
                    Util.showToast(context.getString(R.string.unable_to_upload_no_network), context);
                } else if (errorCode == SLCloudAPIResponse.ERR_INVALID_FILENAME) {
                    Util.showToast(context.getString(R.string.invalid_filename,filename), context);
                } else if ( errorCode == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                    if (!overwrite) {
                        if(context instanceof FileExploreMain) {
                            String quotaExceeded = context.getString(R.string.file_manager_err_quota_exceeded);
                            String failedMessage = context.getString(R.string.new_file_upload_failure_quota);
                            ((FileExploreMain)context)
                                    .showRecoveredMessage(String.format(failedMessage,quotaExceeded,filename));
                        }
                    } else {
                        Util.showToast(context.getString(R.string.file_manager_err_quota_exceeded), context);
                    }
                } else if (!completed) {
                    if (!overwrite) {
                        if(context instanceof FileExploreMain) {
                            String failedMessage = context.getString(R.string.new_file_upload_failure);
                            ((FileExploreMain)context)
                                    .showRecoveredMessage(String.format(failedMessage,filename));
                        }
                    } else {
                        Util.showToast(context.getString(R.string.remote_file_upload_failure), context);
                    }
                }
            }
        });
    }

    // Return error code for OneDrive exception
    private static int getErrorCode (OneDriveServiceException ex) {
        int errorCode = SLCloudAPIResponse.ERR_GENERIC;
        if (ex.isError(OneDriveErrorCodes.QuotaLimitReached))
        {
            errorCode = SLCloudAPIResponse.ERR_QUOTA_EXCEEDED;
        }
        return errorCode;
    }

    /**
     * Supplies CloudCache with the local paths of OneDrive items so it can remove downloaded
     * copies.
     */
    public static class ODCloudCacheServiceHelperImpl implements CloudCache.CloudCacheServiceHelper{

        @Override
        public boolean deleteDownloadedFile(SLBaseFileModel model, String rootPath) {
            if(model == null ){
                return false;
            }
            File file = new File(getAbsolutePath(model, rootPath, null));
            return file.delete();
        }

        @Override
        public String getAbsolutePath(SLBaseFileModel model, String rootPath, String id) {
            if(model == null){
                if(id != null && id.equals("root")){
                    String absoluteRootPath =
                            SLFileMgr.getInstance().getOneDriveRootAbsolutePath(rootPath);
                    return absoluteRootPath.substring(0,absoluteRootPath.length()-1);
                }
                return null;
            }
            return OnedriveFileProxy.getPathFromOneDriveItem(model, rootPath);

        }
    }

    /**
     * Implemented by screens that must react to account state: a required sign-in for a root, an
     * unlink, and a refresh after a successful upload.
     */
    public interface OneDriveServiceCallback {

        void onOneDriveLoginRequest(String oneDriveRootDir);

        void onOneDriveUnlink();

        void onRefresh();
    }
}
