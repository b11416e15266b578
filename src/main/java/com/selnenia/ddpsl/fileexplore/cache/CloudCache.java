/*
 * Keeps one cloud account's file and folder models in memory and in JSON index files (cached
 * items, offline ids, favorite ids) under an index directory, plus the root folder's refresh time
 * in shared preferences. Each getter loads its JSON file lazily when the in-memory copy is null or
 * empty and otherwise falls back to an empty collection; each setter replaces the in-memory copy
 * and rewrites the whole file. Items are linked by parent item id and, when path tracking is on,
 * by a slash-joined path that starts with the root id, so subtree work matches on a prefix ending
 * in "/". updateCachedChildren merges a fresh folder listing into the cache, isStaleData compares
 * stored refresh times with the configured interval, and the rename and delete paths keep the
 * favorite and offline id sets in step with the items. The optional service helper deletes
 * outdated downloads and resolves folder paths whose TextSizeLoader entries are then dropped.
 */
package com.selnenia.ddpsl.fileexplore.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fileexplore.RefreshFrequencyActivity;
import com.selnenia.ddpsl.fileexplore.adapter.TextSizeLoader;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CloudCache {

    /**
     * One preferences file serves every instance; the per-cloud key in mKeyRootUpdateTime keeps
     * their root timestamps apart.
     */
    private static final String SHARED_PREF_KEY = "cloudCachePref";
    private static final String TAG = "CloudCache";
    /**
     * The three index names are resolved inside the index directory, so two caches given the same
     * directory would share the same files.
     */
    private static final String CACHE_FILE_INDEX = "cache_index.json";
    private static final String OFFLINE_FILE_INDEX = "offline_index.json";
    private static final String FAV_FILE_INDEX = "fav_index.json";

    /**
     * A flat list of every known item across all folders, not a tree; it stays null until the
     * first getCachedItems call.
     */
    private List<SLBaseFileModel> mCachedItems;
    /**
     * Both sets hold item ids only, so any change to an item's id must also be applied here (see
     * idReplacer).
     */
    private Set<String> mOfflineItems, mFavoriteItems;

    /**
     * mRootId is "" when the first constructor gets null and stays null with the second
     * constructor; mKeyRootUpdateTime is the preferences key for the root refresh time.
     */
    private String mRootId, mKeyRootUpdateTime, mPathForIndexFiles, mPathForStorage;
    private String mCloudName;
    /**
     * Any of these can be null; every read and write checks for that first, and a null file keeps
     * that collection in memory only.
     */
    private File mCachedIndexFile, mOfflineIndexFile, mFavoriteIndexFile;
    /**
     * Each lock wraps only the field assignment inside its setter; the lazy loads in the getters
     * and the list edits done by callers run without them.
     */
    private final Object mSyncLock = new Object(), mOfflineLock = new Object(), mFavoriteLock = new Object();
    private boolean mMaintainPathTillRoot = true;
    /**
     * Null with the second constructor; every use checks for null before calling.
     */
    private CloudCacheServiceHelper mServiceHelper;

    /**
     * deleteDownloadedFile is called when a child's server etag no longer matches the etag it was
     * downloaded at; getAbsolutePath yields the key removed from TextSizeLoader, and its model
     * argument is null when the folder isn't cached.
     */
    public interface CloudCacheServiceHelper {
        boolean deleteDownloadedFile(SLBaseFileModel model, String storagePath);
        String getAbsolutePath(SLBaseFileModel selected, String path, String parentId);
    }

    /**
     * Creates the index directory, parent directories included, when it is missing and rethrows
     * the failure, so no instance exists without it; the index files are only File handles and
     * nothing is read until a getter runs.
     */
    public CloudCache(String cloudName, String pathForStorage, String pathTillIndexFiles, String rootId, CloudCacheServiceHelper serviceHelper) throws IOException {
        File mIndexDir = new File(pathTillIndexFiles);

        if (!mIndexDir.exists()) {
            try {
                FileUtils.forceMkdir(mIndexDir);
            } catch (IOException e) {
                Log.e(TAG, "Unable to create " + mIndexDir.getAbsolutePath() + " " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
                throw e;
            }
        }

        mCachedIndexFile = new File(mIndexDir, CACHE_FILE_INDEX);
        mOfflineIndexFile = new File(mIndexDir, OFFLINE_FILE_INDEX);
        mFavoriteIndexFile = new File(mIndexDir, FAV_FILE_INDEX);

        // Replacing null with "" lets later equals calls and path prefixes work; with an empty
        // root id, top-level paths start with "/".
        mRootId = rootId == null ? "" : rootId;
        mPathForIndexFiles = pathTillIndexFiles;
        mCloudName = cloudName;
        // For a cloud name "work" the key is "worklastUpdate".
        mKeyRootUpdateTime = mCloudName + "lastUpdate";
        mServiceHelper = serviceHelper;
        mPathForStorage = pathForStorage;
    }

    // Only the favorites index is persisted with this constructor; cached and offline items are not saved to disk.
    public CloudCache(String cloudName, String pathTillIndexFiles) {
        // Unlike the first constructor, a failure to create the directory is only logged:
        // mFavoriteIndexFile stays null, so favorites live in memory only, and mRootId and
        // mServiceHelper also stay null.
        boolean error = false;
        File mIndexDir = new File(pathTillIndexFiles);

        if (!mIndexDir.exists()) {
            try {
                FileUtils.forceMkdir(mIndexDir);
            } catch (IOException e) {
                Log.e(TAG, "Unable to create " + mIndexDir.getAbsolutePath() + " " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
                error = true;
            }
        }

        if (!error) {
            mFavoriteIndexFile = new File(mIndexDir, FAV_FILE_INDEX);
        }
        mPathForIndexFiles = pathTillIndexFiles;
        mCloudName = cloudName;
        mKeyRootUpdateTime = mCloudName + "lastUpdate";
    }

    // When false, items are matched by their parent item id instead of the absolute path till root.
    public void setMaintainPathTillRoot(boolean maintainPathTillRoot) {
        mMaintainPathTillRoot = maintainPathTillRoot;
    }

    /**
     * Drops all three in-memory collections and deletes their files, so the next getter returns an
     * empty collection; the root timestamp in preferences is left as it is.
     */
    public void clearCache() {
        mCachedItems = null;
        if (mCachedIndexFile != null) {
            mCachedIndexFile.delete();
        }
        mOfflineItems = null;
        if (mOfflineIndexFile != null) {
            mOfflineIndexFile.delete();
        }
        mFavoriteItems = null;
        if (mFavoriteIndexFile != null) {
            mFavoriteIndexFile.delete();
        }
    }

    /**
     * Uses the application context, so it works without a caller-supplied Context.
     */
    private static SharedPreferences getSharedPreferences() {
        return SecureLifecycleApp.getAppContext().getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Returns the live list, which callers edit and hand back to setCachedItems. Because an empty
     * list counts as not loaded, the index file is read again on each call while the cache is
     * empty. A missing file or a parse failure leaves an empty list.
     */
    public List<SLBaseFileModel> getCachedItems() {

        if (mCachedItems == null || mCachedItems.isEmpty()) {
            if (mCachedIndexFile != null && mCachedIndexFile.exists()) {

                try {
                    // This overload decodes with the platform default charset, which matches the
                    // charset setCachedItems writes with.
                    String data = FileUtils.readFileToString(mCachedIndexFile);
                    Gson gson = new Gson();
                    mCachedItems = gson.fromJson(data, new TypeToken<List<SLBaseFileModel>>() {}.getType());

                } catch (Exception e) {
                    Log.e(TAG, "Exception in reading cache file for " + mCloudName + " " + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
        }
        if (mCachedItems == null) {
            mCachedItems = new ArrayList<>();
        }
        return mCachedItems;
    }

    /**
     * Serializes first, then swaps the in-memory list and rewrites the whole file; if the write
     * fails the memory copy is already replaced, so memory and disk differ until the next
     * successful save.
     */
    private void setCachedItems(List<SLBaseFileModel> cachedItems) {

        Gson gson = new Gson();
        String CacheString = gson.toJson(cachedItems);

        try {
            synchronized (mSyncLock) {
                mCachedItems = cachedItems;
            }
            if (mCachedIndexFile != null) {
                FileUtils.writeStringToFile(mCachedIndexFile, CacheString, Charset.defaultCharset(), false);
            }

        } catch (IOException e) {
            Log.e(TAG, "Exception in writing to cache file for " + mCloudName + " " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }

    /**
     * Returns 0 when the root has never been refreshed or was reset, which isStaleData reads as
     * stale.
     */
    public long getDirUpdateTimeStampForRoot() {
        return getSharedPreferences().getLong(mKeyRootUpdateTime, 0);
    }

    private void setDirUpdateTimeStampForRoot(long timeStamp) {
        getSharedPreferences().edit().putLong(mKeyRootUpdateTime, timeStamp).apply();
    }

    /**
     * Zeroes folder refresh times so isStaleData reports them stale. A null Id means the root: its
     * preferences timestamp is reset and, with isAllChildrenFolders, every cached folder is too.
     * For another folder with isAllChildrenFolders, folders are matched by path prefix; otherwise
     * only the folder with that exact id is reset.
     */
    public void resetDirUpdateTimeStamp(String Id, boolean isAllChildrenFolders) {

        List<SLBaseFileModel> modelList = getCachedItems();
        boolean isRoot = false;
        if (Id == null) {
            isRoot = true;
        }

        if (isRoot) {
            setDirUpdateTimeStampForRoot(0);
        }

        if (isAllChildrenFolders) {

            if (isRoot) {
                for (SLBaseFileModel model : modelList) {
                    if (!model.isFile()) {
                        model.setDirUpdateTimeStamp(0);
                    }
                }
            } else {

                // Falls back to the bare id when path tracking is off or the folder isn't cached
                // or has no path.
                String idString = Id + "/";
                if (mMaintainPathTillRoot) {
                    SLBaseFileModel folder = getCachedItemById(Id);
                    if (folder != null && folder.getAbsolutePathTillRoot() != null) {
                        idString = folder.getAbsolutePathTillRoot() + "/";
                    }
                }

                for (SLBaseFileModel model : modelList) {

                    if (!model.isFile()) {

                        if (mMaintainPathTillRoot) {

                            // Example: folder path "r/a" gives prefix "r/a/"; "r/a/b/" matches,
                            // "r/ab/" doesn't, and the folder itself matches because "r/a/" starts
                            // with "r/a/".
                            if ((model.getAbsolutePathTillRoot() + "/").startsWith(idString)) {
                                model.setDirUpdateTimeStamp(0);
                            }

                        } else {

                            // Without paths, a folder matches when its parent id equals Id or
                            // begins with Id + "/".
                            if ((model.getParentItemId() + "/").startsWith(idString)) {
                                model.setDirUpdateTimeStamp(0);
                            }
                        }
                    }
                }
            }

        } else {
            if (Id != null) {

                for (SLBaseFileModel model : modelList) {

                    if (model.getItemId().equals(Id)) {

                        model.setDirUpdateTimeStamp(0);
                        break;
                    }
                }
            }
        }
        // Saved even when no model changed, so the whole index file is rewritten.
        setCachedItems(modelList);
    }

    /**
     * Example with a 60000 ms interval: a stamp of 100000 and a current time of 170000 give 70000
     * > 60000, so stale. With an interval of 0, data is stale only when the stamp is 0 or less,
     * meaning never refreshed or reset. A folder id missing from the cache keeps a stamp of 0.
     * currentDriveId must not be null.
     */
    public boolean isStaleData(Context context, String currentDriveId) {

        long refreshFrequency = RefreshFrequencyActivity.getRefreshTime(context);

        long presentTimeInMs = System.currentTimeMillis();
        long modifiedTimeInMs = 0;
        if (!currentDriveId.equals(mRootId)) {

            for (SLBaseFileModel model : getCachedItems()) {

                if (model.getItemId().equals(currentDriveId)) {

                    modifiedTimeInMs = model.getDirUpdateTimeStamp();
                    break;
                }
            }
        } else {
            modifiedTimeInMs = getDirUpdateTimeStampForRoot();
        }
        if (refreshFrequency == 0) {

            return modifiedTimeInMs <= 0;
        } else {

            return (presentTimeInMs - modifiedTimeInMs) > refreshFrequency;
        }
    }

    /**
     * Merges a fresh listing of one folder into the cache in a fixed order: find the parent's
     * path, map the listing by id, walk the cache once to refresh matched children in place and
     * remove children that vanished, then add whatever is left in the map as new items, and save
     * once at the end.
     */
    public void updateCachedChildren(String parentId, List<SLBaseFileModel> childItems) {

        //parentId cannot be null.
        //childItems can be null if user has no children.

        List<SLBaseFileModel> cachedChildren = getCachedItems();
        if (cachedChildren == null) {
            cachedChildren = new ArrayList<>();
        }

        // Refreshing the root folder also updates the root time stamp.
        if (parentId.equals(mRootId)) {
            setDirUpdateTimeStampForRoot(System.currentTimeMillis());
        }

        String parentPath = null;

        if (mMaintainPathTillRoot) {

            // Used when the parent isn't cached, for example root "r" gives "r/", so new children
            // get "r/<id>".
            parentPath = mRootId + "/";

            for (SLBaseFileModel model : cachedChildren) {

                if (model.getItemId().equals(parentId)) {

                    parentPath = model.getAbsolutePathTillRoot() + "/";
                    break;
                }
            }
        }

        // Keyed by item id; if the listing repeats an id, the last model wins.
        HashMap<String, SLBaseFileModel> updatedItemsMap = new HashMap<>();

        if (childItems != null) {
            for (SLBaseFileModel model : childItems) {

                if (model.getParentItemId() == null) {
                    model.setParentItemId(parentId);
                }

                updatedItemsMap.put(model.getItemId(), model);
            }
        }

        // A separate list takes additions and removals so the loop over cachedChildren is not
        // disturbed; matched models are edited in place and are shared by both lists.
        List<SLBaseFileModel> allItems = new ArrayList<>(cachedChildren);

        SLBaseFileModel parentModel = null;

        for (SLBaseFileModel model : cachedChildren) {

            if (model.getItemId().equals(parentId)) {

                parentModel = model;
                // Marks this folder as just refreshed; for the root, the preferences timestamp set
                // above is what isStaleData reads.
                parentModel.setDirUpdateTimeStamp(System.currentTimeMillis());
                continue;
            }

            // Taking each match out of the map leaves only ids that aren't cached yet once the
            // loop ends.
            SLBaseFileModel updatedModel = updatedItemsMap.remove(model.getItemId());

            if (updatedModel != null) {

                String downloadedEtag = model.getDownloadedEtag();

                // Outdated downloads are dropped unless the item is available offline.
                if (downloadedEtag != null && !downloadedEtag.equals(updatedModel.getEtag())
                        && !isAvailableOffline(model.getItemId())) {

                    if (mServiceHelper != null) {
                        mServiceHelper.deleteDownloadedFile(model, mPathForStorage);
                    }
                    model.setDownloadedEtag(null);
                }

                model.setEtag(updatedModel.getEtag());

                // Copies the local-only state onto the incoming model; the cached model is the one
                // that stays in the list.
                updatedModel.setDownloadedEtag(model.getDownloadedEtag());
                updatedModel.setDirUpdateTimeStamp(model.getDirUpdateTimeStamp());

                model.setParentItemId(parentId);
                model.setName(updatedModel.getName());
                model.setDisplayName(updatedModel.getDisplayName());
                model.setDateCreatedAt(updatedModel.getDateCreatedAt());
                model.setDateModifiedAt(updatedModel.getDateModifiedAt());
                model.setFileSizeInBytes(updatedModel.getFileSizeInBytes());
                model.setSelfOwned(updatedModel.isSelfOwned());
                model.setEditable(updatedModel.isEditable());
                model.setThumbnailUrl(updatedModel.getThumbnailUrl());

                if (mMaintainPathTillRoot && parentPath != null) {
                    model.setAbsolutePathTillRoot(parentPath + model.getItemId());
                }

            } else if (parentId.equals(model.getParentItemId())) {
                // Passing allItems makes that call edit this list without saving; it also removes
                // the item's descendants and its favorite and offline ids. The single save happens
                // at the end of this method.
                updateCachedItemById(null, model.getItemId(), allItems);
            }
        }

        for (Map.Entry<String, SLBaseFileModel> entry : updatedItemsMap.entrySet()) {

            //These items are new additions to the folder.

            SLBaseFileModel newModel = entry.getValue();
            newModel.setParentItemId(parentId);

            if (mMaintainPathTillRoot) {
                // parentPath was set above whenever path tracking is on, so it isn't null here.
                newModel.setAbsolutePathTillRoot(parentPath + newModel.getItemId());
            }

            allItems.add(newModel);
        }

        //Invalidate the parent folder's entry in the text size loader.

        if (mServiceHelper != null) {

            // parentModel is null when the parent isn't cached (the root usually isn't), so the
            // helper also gets parentId to work from.
            String absolutePathTillRoot = mServiceHelper.getAbsolutePath(parentModel, mPathForStorage, parentId);
            if (absolutePathTillRoot != null) {
                TextSizeLoader.deleteFileFromMap(absolutePathTillRoot);
            }
        }
        setCachedItems(allItems);
    }

    /**
     * Direct children only, matched on parent id; the returned list is new but holds the cached
     * model objects themselves.
     */
    public List<SLBaseFileModel> getCachedChildren(String parentId) {

        List<SLBaseFileModel> updateList = new ArrayList<>();

        if (parentId == null) {
            return updateList;
        }

        for (SLBaseFileModel SLBaseFileModel : getCachedItems()) {

            if (parentId.equals(SLBaseFileModel.getParentItemId())) {

                updateList.add(SLBaseFileModel);
            }
        }
        return updateList;
    }

    /**
     * Linear scan returning the first model with that id, or null for a null id or no match.
     */
    public SLBaseFileModel getCachedItemById(String itemId) {

        List<SLBaseFileModel> cachedChildren = getCachedItems();
        if (cachedChildren != null && itemId != null) {

            for (SLBaseFileModel child : cachedChildren) {
                if (child.getItemId().equals(itemId)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Passing null for allItems makes the three-argument method build its own list and save it.
     */
    public void updateCachedItemById(SLBaseFileModel model, String itemId) {
        updateCachedItemById(model, itemId, null);
    }

    /**
     * Two steps in one call. A non-null itemId removes that item from allItems and the favorite
     * and offline sets, together with its descendants when it is a folder; a non-null model then
     * updates the cached entry with the same id in place, or adds it as new. Matching runs over
     * cachedItems while removals hit allItems. When the caller supplies allItems, the caller
     * saves.
     */
    public void updateCachedItemById(SLBaseFileModel model, String itemId, List<SLBaseFileModel> allItems) {

        String toUpdate = null;
        String folderToUpdate = null;
        boolean isNeedToSetItems = false;
        List<SLBaseFileModel> cachedItems = getCachedItems();

        if (allItems == null) {
            isNeedToSetItems = true;
            allItems = new ArrayList<>(cachedItems);
        }

        if (itemId != null && cachedItems != null) {

            Set<String> favoriteItems = getFavoriteItems();

            for (SLBaseFileModel item : cachedItems) {

                if (item.getItemId().equals(itemId)) {

                    toUpdate = item.getParentItemId();
                    allItems.remove(item);
                    // The favorites set is edited in place and saved once after the subtree is
                    // handled.
                    favoriteItems.remove(itemId);

                    // To remove id (itemId) from mOfflineItems hash set
                    updateOfflineStatus(item, false);

                    if (!item.isFile()) {

                        // Example: folder path "r/a" gives "r/a/", which matches "r/a/x" and
                        // "r/a/x/y"; the folder itself was already removed above.
                        String idString = (mMaintainPathTillRoot ? item.getAbsolutePathTillRoot() : itemId) + "/";

                        for (SLBaseFileModel child : cachedItems) {

                            if (mMaintainPathTillRoot) {

                                if (child.getAbsolutePathTillRoot().startsWith(idString)) {

                                    allItems.remove(child);
                                    favoriteItems.remove(child.getItemId());
                                }
                            } else {
                                if (child.getItemId().startsWith(idString)) {

                                    allItems.remove(child);
                                    favoriteItems.remove(child.getItemId());
                                }
                            }
                        }
                    }

                    setFavoriteItems(favoriteItems);

                    break;
                }
            }

            // Drops the size entry of the folder that held the removed item.
            if (toUpdate != null && mServiceHelper != null) {
                String absolutePathTillRoot = mServiceHelper.getAbsolutePath(getCachedItemById(toUpdate), mPathForStorage, toUpdate);
                if (absolutePathTillRoot != null) {
                    TextSizeLoader.deleteFileFromMap(absolutePathTillRoot);
                }
            }
        }

        // model is null when an item is only being removed.
        if (model != null && cachedItems != null) {

            boolean isUpdated = false;
            for (SLBaseFileModel item : cachedItems) {

                if (item.getItemId().equals(model.getItemId())) {

                    item.setName(model.getName());
                    item.setDisplayName(model.getDisplayName());
                    item.setDateCreatedAt(model.getDateCreatedAt());
                    item.setDateModifiedAt(model.getDateModifiedAt());
                    item.setFileSizeInBytes(model.getFileSizeInBytes());
                    item.setEtag(model.getEtag());
                    item.setSelfOwned(model.isSelfOwned());
                    item.setEditable(model.isEditable());
                    item.setThumbnailUrl(model.getThumbnailUrl());

                    // The downloaded etag and parent id are overwritten only when the model
                    // carries them, so a partial model keeps the cached values.
                    if (model.getDownloadedEtag() != null) {
                        item.setDownloadedEtag(model.getDownloadedEtag());
                    }

                    if (model.getParentItemId() != null) {
                        item.setParentItemId(model.getParentItemId());
                    }

                    isUpdated = true;
                    break;
                }
            }
            if (!isUpdated) {

                // Gives a new item a path built from its cached ancestors before it is added.
                if (mMaintainPathTillRoot && model.getAbsolutePathTillRoot() == null) {
                    findAbsolutePathTillRoot(model);
                }

                allItems.add(model);          //model is a new item.
            }

            // A parent different from the one the removed item had means a move or a new item
            // (toUpdate is null), so that folder's size entry is dropped too.
            if (model.getParentItemId() != null && !model.getParentItemId().equals(toUpdate)) {
                folderToUpdate = model.getParentItemId();
            }

            if (folderToUpdate != null && mServiceHelper != null) {     //If item has a new parent which is previously cached.

                String absolutePathTillRoot = mServiceHelper.getAbsolutePath(getCachedItemById(folderToUpdate), mPathForStorage, folderToUpdate);
                if (absolutePathTillRoot != null) {
                    TextSizeLoader.deleteFileFromMap(absolutePathTillRoot);
                }
            }

        }

        // Saves only when this call built the list itself.
        if (isNeedToSetItems) {
            setCachedItems(allItems);
        }
    }

    public void updateCacheOnRenamingItemId(SLBaseFileModel model, String newId, String newName) {
        updateCacheOnRenamingItemId(model, null, newId, newName);
    }

    /**
     * Handles an item whose id changes with its name. For a file, only the exact id is rewritten
     * in the cache, favorites and offline. For a folder, every id and parent id under it is
     * rewritten by prefix. Each rewritten item gets the current time as its modified date.
     */
    public void updateCacheOnRenamingItemId(SLBaseFileModel model, String newParentId, String newId, String newName) {
        long presentTimStampInMs = System.currentTimeMillis();
        String oldItemId = model.getItemId();
        List<SLBaseFileModel> allItems = getCachedItems();

        if (model.isFile()) {

            if (isFavorite(oldItemId)) {

                updateFavoriteStatus(oldItemId, false);
                updateFavoriteStatus(newId, true);
            }

            if (isAvailableOffline(oldItemId)) {

                updateOfflineStatus(oldItemId, false);
                updateOfflineStatus(newId, true);
            }

            // With an empty cache nothing is saved, though favorites and offline status have
            // already moved above.
            if (!allItems.isEmpty()) {

                for (SLBaseFileModel item : allItems) {

                    if (item.getItemId().equals(oldItemId)) {

                        item.setItemId(newId);

                        if (newParentId != null) {
                            item.setParentItemId(newParentId);
                        }
                        item.setDateModifiedAt(presentTimStampInMs);
                        item.setName(newName);
                        item.setDisplayName(newName);
                        break;
                    }
                }
                setCachedItems(allItems);
            }
        } else {         //If folder

            Set<String> favoriteItems = getFavoriteItems();

            // idReplacer rewrites both sets in place and reports whether anything changed, so each
            // set is saved only when needed.
            if (idReplacer(favoriteItems, oldItemId, newId)) {

                setFavoriteItems(favoriteItems);
            }

            Set<String> offlineItems = getOfflineItems();
            if (idReplacer(offlineItems, oldItemId, newId)) {
                setOfflineItems(offlineItems);
            }

            if (!allItems.isEmpty()) {

                String oldIdString = oldItemId + "/";

                for (SLBaseFileModel model1 : allItems) {

                    // Example: old "a/b", new "a/c": "a/b" and "a/b/x" match, while "a/bc" doesn't
                    // because "a/bc/" doesn't start with "a/b/".
                    if ((model1.getItemId() + "/").startsWith(oldIdString)) {

                        // For "a/b/x" the suffix is "/x", giving "a/c/x"; the folder itself gets
                        // an empty suffix and becomes "a/c".
                        String suffixOne = model1.getItemId().length() > oldItemId.length() ? model1.getItemId().substring(oldItemId.length()) : "";
                        model1.setItemId(newId + suffixOne);
                        // Only the renamed folder itself takes the new name and the optional new
                        // parent.
                        if (suffixOne.isEmpty()) {

                            if (newParentId != null) {
                                model1.setParentItemId(newParentId);
                            }
                            model1.setName(newName);
                            model1.setDisplayName(newName);

                        } else {

                            // A descendant's parent id keeps whatever follows the old id: parent
                            // "a/b" becomes "a/c" and parent "a/b/x" becomes "a/c/x".
                            String suffixTwo = model1.getParentItemId().length() > oldItemId.length() ? model1.getParentItemId().substring(oldItemId.length()) : "";
                            suffixTwo = newId + suffixTwo;
                            model1.setParentItemId(suffixTwo);
                        }
                        model1.setDateModifiedAt(presentTimStampInMs);
                    }
                }
                setCachedItems(allItems);
            }
        }
    }

    /**
     * A non-null deletedId takes precedence: it removes that id, or for a folder every id under it
     * by prefix, and saves only if the size changed. Otherwise, when both oldId and newId are
     * given, the favorite is moved to the new id, by prefix for folders.
     */
    public void updateFavorites(String oldId, String deletedId, boolean isFile, String newId) {

        Set<String> favoriteItems = getFavoriteItems();
        if (deletedId != null) {
            int sizeBeforeDeletion = favoriteItems.size();
            if (isFile) {
                favoriteItems.remove(deletedId);
            } else {
                String itemIdToDelete = deletedId + "/";

                // Using 'iterator' because favoriteItems may have multiple items for deleting
                // and java does not allow to remove item from a collection while
                // iterating over it.
                Iterator<String> iterator = favoriteItems.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    if ((item + "/").startsWith(itemIdToDelete)) {
                        iterator.remove();
                    }
                }
            }
            if (sizeBeforeDeletion != favoriteItems.size()) {
                setFavoriteItems(favoriteItems);
            }
        } else if (oldId != null && newId != null) {
            if (isFile) {
                if (favoriteItems.contains(oldId)) {
                    updateFavoriteStatus(oldId, false);
                    updateFavoriteStatus(newId, true);
                }
            } else if (idReplacer(favoriteItems, oldId, newId)) {
                setFavoriteItems(favoriteItems);
            }
        }
    }

    /**
     * Loops over a copy so the real set can be changed during the loop. Example: old "a", new "z"
     * turns {"a", "a/x", "ab"} into {"z", "z/x", "ab"}. Returns whether anything changed; the
     * caller saves.
     */
    private boolean idReplacer(Set<String> itemsSet, String oldId, String newId) {

        boolean isDirty = false;
        if (itemsSet == null) {
            return isDirty;
        }

        Set<String> tempSet = new HashSet<>(itemsSet);
        String oldIdString = oldId + "/";

        for (String item : tempSet) {

            if ((item + "/").startsWith(oldIdString)) {

                itemsSet.remove(item);
                String suffix = item.length() > oldId.length() ? item.substring(oldId.length()) : "";
                suffix = newId + suffix;
                itemsSet.add(suffix);
                isDirty = true;
            }
        }

        return isDirty;
    }

    /**
     * Builds the model's path from its parent's cached path, first resolving the parent
     * recursively when that path is missing. A parent of null, the root or an uncached id yields
     * root + "/" + id, e.g. "r/m"; a parent with path "r/p" yields "r/p/m". Paths filled in on
     * cached parents are stored only when the cache is saved later.
     */
    private void findAbsolutePathTillRoot(SLBaseFileModel model) {

        String parentItemId = model.getParentItemId();
        String modelAbsolutePath = mRootId + "/";
        List<SLBaseFileModel> cachedItems;

        if (parentItemId != null && !parentItemId.equals(mRootId)) {

            cachedItems = getCachedItems();
            for (SLBaseFileModel model1 : cachedItems) {

                if (model1.getItemId().equals(parentItemId)) {

                    if (model1.getAbsolutePathTillRoot() == null) {
                        findAbsolutePathTillRoot(model1);
                    }
                    modelAbsolutePath = model1.getAbsolutePathTillRoot() + "/";
                    break;
                }
            }
            modelAbsolutePath += model.getItemId();
            model.setAbsolutePathTillRoot(modelAbsolutePath);

        } else {
            modelAbsolutePath += model.getItemId();
            model.setAbsolutePathTillRoot(modelAbsolutePath);
        }
    }

    /**
     * Records that the file's local copy matches its current etag, which is the value
     * updateCachedChildren compares; saves only if the id is found, and fileId must not be null.
     */
    public void updateDownloadedEtag(String fileId) {

        List<SLBaseFileModel> modelList = getCachedItems();
        for (SLBaseFileModel model : modelList) {

            if (fileId.equals(model.getItemId())) {

                model.setDownloadedEtag(model.getEtag());
                setCachedItems(modelList);
                break;
            }
        }
    }

    /**
     * Exact id lookup; a folder's descendants count only if they were added to the set themselves.
     */
    public boolean isAvailableOffline(String itemId) {
        return getOfflineItems().contains(itemId);
    }

    /**
     * Changes a single id and saves only when the set actually changed.
     */
    private boolean updateOfflineStatus(String itemId, boolean addToOffline) {

        if (itemId != null) {
            boolean isUpdated;
            Set<String> offlineItems = getOfflineItems();
            if (addToOffline) {
                isUpdated = offlineItems.add(itemId);
            } else {
                isUpdated = offlineItems.remove(itemId);
            }
            if (isUpdated) {
                setOfflineItems(offlineItems);
            }
        }
        return false;
    }

    /**
     * Sets or clears offline status for an item and, for a folder, for every cached item under it.
     * Descendants are matched by path prefix, or by parent id prefix without path tracking. If the
     * item's own id was already in the requested state, nothing else is touched. Returns whether
     * its own id changed.
     */
    public boolean updateOfflineStatus(SLBaseFileModel model, boolean isAddToOffline) {
        boolean isStatusUpdated = false;
        Set<String> offlineItems = getOfflineItems();
        if (model != null) {
            if (isAddToOffline) {
                isStatusUpdated = offlineItems.add(model.getItemId());
            } else {
                isStatusUpdated = offlineItems.remove(model.getItemId());
            }

            if (isStatusUpdated) {
                if (!model.isFile()) {
                    List<SLBaseFileModel> cachedItems = getCachedItems();
                    String idString = (mMaintainPathTillRoot ? model.getAbsolutePathTillRoot() : model.getItemId()) + "/";

                    for (SLBaseFileModel model1 : cachedItems) {

                        if (mMaintainPathTillRoot) {

                            if ((model1.getAbsolutePathTillRoot() + "/").startsWith(idString)) {

                                if (isAddToOffline) {
                                    offlineItems.add(model1.getItemId());
                                } else {
                                    offlineItems.remove(model1.getItemId());
                                }
                            }
                        } else {
                            if ((model1.getParentItemId() + "/").startsWith(idString)) {

                                if (isAddToOffline) {
                                    offlineItems.add(model1.getItemId());
                                } else {
                                    offlineItems.remove(model1.getItemId());
                                }
                            }
                        }
                    }
                }
                setOfflineItems(offlineItems);
            }
        }
        return isStatusUpdated;
    }

    /**
     * Same lazy load as getCachedItems: an empty set triggers a fresh read of the file, and the
     * live set is returned for callers to edit and pass to setOfflineItems.
     */
    private Set<String> getOfflineItems() {
        if (mOfflineItems == null || mOfflineItems.isEmpty()) {
            if (mOfflineIndexFile != null && mOfflineIndexFile.exists()) {
                try {
                    String data = FileUtils.readFileToString(mOfflineIndexFile);
                    Gson gson = new Gson();
                    mOfflineItems = gson.fromJson(data, new TypeToken<Set<String>>() {}.getType());
                } catch (Exception e) {
                    Log.e(TAG, "Exception in reading Offline items for " + mCloudName + " " + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
        }
        if (mOfflineItems == null) {
            mOfflineItems = new HashSet<>();
        }
        return mOfflineItems;
    }

    /**
     * Replaces the in-memory set before writing; returns false only when the file write fails.
     */
    private boolean setOfflineItems(Set<String> offlineItems) {

        Gson gson = new Gson();
        String jsonExplorerItem = gson.toJson(offlineItems);
        boolean success;
        try {
            synchronized (mOfflineLock) {
                mOfflineItems = offlineItems;
            }
            if (mOfflineIndexFile != null) {
                FileUtils.writeStringToFile(mOfflineIndexFile, jsonExplorerItem, Charset.defaultCharset(), false);
            }
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "Exception in saving offline items for " + mCloudName + " " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            success = false;
        }

        return success;
    }

    public boolean isFavorite(String itemId) {
        return getFavoriteItems().contains(itemId);
    }

    /**
     * Returns true only when the set really changed, which is also the only time the file is
     * written; a null id returns false.
     */
    public boolean updateFavoriteStatus(String itemId, boolean isAddFav) {
        if (itemId != null) {
            boolean status = false;
            Set<String> favoriteItems = getFavoriteItems();
            if (isAddFav) {
                if (favoriteItems.add(itemId)) {
                    status = true;
                }
            } else {
                if (favoriteItems.remove(itemId)) {
                    status = true;
                }
            }
            if (status) {
                setFavoriteItems(favoriteItems);
            }
            return status;
        }
        return false;
    }

    /**
     * Same lazy load as getOfflineItems; with no index file, favorites exist only in memory for
     * this instance.
     */
    private Set<String> getFavoriteItems() {
        if (mFavoriteItems == null || mFavoriteItems.isEmpty()) {
            if (mFavoriteIndexFile != null && mFavoriteIndexFile.exists()) {
                try {
                    String data = FileUtils.readFileToString(mFavoriteIndexFile);
                    Gson gson = new Gson();
                    mFavoriteItems = gson.fromJson(data, new TypeToken<Set<String>>() {}.getType());
                } catch (Exception e) {
                    Log.e(TAG, "Exception in reading Favourite file for " + mCloudName + " " + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
        }
        if (mFavoriteItems == null) {
            mFavoriteItems = new HashSet<>();
        }
        return mFavoriteItems;
    }

    /**
     * Replaces the in-memory set before writing; returns false only when the file write fails.
     */
    private boolean setFavoriteItems(Set<String> favSet) {

        Gson gson = new Gson();
        String content = gson.toJson(favSet);
        boolean success;
        try {
            synchronized (mFavoriteLock) {
                mFavoriteItems = favSet;
            }
            if (mFavoriteIndexFile != null) {
                FileUtils.writeStringToFile(mFavoriteIndexFile, content, Charset.defaultCharset(), false);
            }
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "Exception in saving favorites for " + mCloudName + " " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            success = false;
        }
        return success;
    }
}
