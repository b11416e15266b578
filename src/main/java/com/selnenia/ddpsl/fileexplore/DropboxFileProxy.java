/*
 * Adapts the generic file proxy interface to Dropbox storage by turning each operation on an
 * SLFile into calls on DropboxService and its per-account cache. Each instance holds at most one
 * cloud item model, and lazily caches its type, path and model. When no model was supplied, the
 * model is looked up by item id or by the path relative to the Dropbox root. The cloud type is
 * always the first directory under the root of a file's path, which selects the personal or
 * business account and cache. Copies within one account are done by the server, while copies to
 * another location download through the SDK stream and upload again.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnenia.ddgmobilesdk.CipherClass;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.fileexplore.model.LastViewedInfo;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLCloudConfig;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DropboxFileProxy extends SLFileProxy {
    private static final String TAG = DropboxFileProxy.class.getSimpleName();
    private static final String DROPBOX_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

    /**
     * Writes a recovery entry before any network attempt. When offline, no request is made and the
     * result carries the no-internet error. Afterwards the recovery state is cleared on success
     * and also on an HMAC validation failure. Any other outcome keeps the record and copies the
     * file into the recovered root.
     */
    @Override
    public SLCloudAPIResponse uploadFile(Context context, SLFile dstDir, SLFile file, boolean ignoreError, String newName) {

        saveToRecovery(context, dstDir, file);

        SLCloudAPIResponse result;
        if (!SLAppState.isOnline()) {
            result = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
        } else {
            result = DropboxService.uploadItem(context, dstDir, file.getAbsolutePath(), ignoreError, false, newName);
        }
        updateFileRecoveredStatus(context, dstDir, result.isSuccess() || result.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED);

        return result;
    }

    /**
     * Inserts one row into the cloud file provider, keyed by the file's absolute path. The
     * destination path is stored only when the file is not already a Dropbox file and a
     * destination is given; otherwise it is an empty string. The cloud type is likewise empty when
     * no destination is given.
     */
    public static void saveToRecovery(Context context, SLFile file, SLFile dstDir) {
        String destPath = !file.isDropboxFile() && dstDir != null ? dstDir.getAbsolutePath() : "";
        String cloudType = dstDir != null ? dstDir.getFirstDirUnderRoot() : "";

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", cloudType);
        values.put("dest_path", destPath);
        context.getContentResolver().insert(CloudFileProvider.CONTENT_URI, values);
    }

    /**
     * On completion, the provider row is deleted by appending the file's absolute path to the
     * content URI, and any same-named copy in the recovered root is removed. Otherwise the file is
     * copied into the recovered root under its own name, keeping its modification date. A failed
     * copy is ignored.
     */
    public static void updateFileRecoveredStatus(Context context, SLFile file, boolean isUploadComplete) {
        if (isUploadComplete) {
            context.getContentResolver()
                    .delete(CloudFileProvider.CONTENT_URI.buildUpon().appendPath(file.getAbsolutePath()).build(), null, null);
            new SLFile(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(), file.getName()).delete();
        } else {
            File toRecoveredDirectory = new File(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(), file.getName());
            try {
                FileUtils.copyFile(file, toRecoveredDirectory, true);
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns at once; the copy runs on a background thread and its result reaches the observer.
     */
    @Override
    public void copyFile(Context context, SLFile toDir, SLFile slFile, String newName, SLOperationObserver
            fileOperationMonitor) {
        copyMoveFiles(context, toDir, slFile, false, newName, fileOperationMonitor);
    }

    @Override
    public void moveFile(Context context, SLFile toDir, SLFile slFile, String newName, SLOperationObserver
            fileOperationMonitor) {
        copyMoveFiles(context, toDir, slFile, true, newName, fileOperationMonitor);
    }

    /**
     * Returns a user-facing message rather than a status. A quota failure gets its own text, and
     * every other failure gets the generic text naming the folder.
     */
    @Override
    public String createFolder(Context context, SLFile currentDir, String folderName) {
        SLCloudAPIResponse response = DropboxService.createFolder(context, currentDir, folderName);
        return response.isSuccess() ? context.getString(R.string.remote_folder_create_complete) :
                (response.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) ?
                        context.getString(R.string.file_manager_err_quota_exceeded) :
                        context.getString(R.string.remote_folder_create_failure, folderName);
    }

    /**
     * On success the response data is the new folder's model, which is wrapped as an SLFile under
     * the current directory's cloud type. If creation failed or gave no model, the original
     * response is returned unchanged.
     */
    @Override
    public SLCloudAPIResponse createAndGetSubDirectory(Context context, SLFile currentDir, String subDirName) {
        SLCloudAPIResponse response = DropboxService.createFolder(context, currentDir, subDirName);
        SLBaseFileModel newFolder = response.isSuccess() ? (SLBaseFileModel) response.getResponseData() : null;

        return newFolder != null ? new SLCloudAPIResponse(true, createSLFileObject(currentDir.getFirstDirUnderRoot(), newFolder)) : response;
    }

    /**
     * Tries every file even after one fails, so the result is true only when all deletes succeed.
     * A file whose proxy is not a Dropbox proxy counts as a failure and is not deleted. An
     * exception abandons the remaining files and returns false. The showUI flag is not read.
     */
    @Override
    public boolean deleteFiles(Context context, List<SLFile> files, boolean showUI) {
        boolean isSuccess = true;
        try {
            for (SLFile file : files) {
                if (!(file.fileProxy instanceof DropboxFileProxy)) {
                    isSuccess = false;
                    continue;
                }
                if (!DropboxService.deleteItem(context, ((DropboxFileProxy)file.fileProxy).isFileObject(file), file.getActualFilePath())) {
                    isSuccess = false;
                }
            }
        } catch (Exception e) {
            isSuccess = false;
            Log.e(TAG, "Unexpected Failure while deleting files " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return isSuccess;
    }

    @Override
    public String renameFile(Context context, SLFile currentFile, String newFileName) {
        return context.getString(renameFileBool(context, currentFile, newFileName) ?
                R.string.remote_rename_complete :
                R.string.remote_rename_failure);
    }

    private boolean renameFileBool(Context context, SLFile currentFile, String newFileName) {
        return DropboxService.renameItem(context, currentFile, newFileName);
    }

    /**
     * Runs on a new thread, so onFinished is called from that thread, not the caller's.
     */
    private void copyMoveFiles(final Context context, final SLFile destDir, final SLFile srcFile, final boolean isMove, final String
            destFilename, final SLOperationObserver operationObserver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isInternalCopyMove;
                String toCloudType = destDir.getFirstDirUnderRoot();

                // Within the same Dropbox account the copy/move is done on the server side
                if (srcFile.fileProxy instanceof DropboxFileProxy && srcFile.getFirstDirUnderRoot().equals(toCloudType)) {
                    isInternalCopyMove = true;
                } else {
                    isInternalCopyMove = false;
                }

                SLCloudAPIResponse response;
                // Server-side handling needs the source to have a Dropbox proxy and the same first
                // directory under the root as the destination. When no new name is given, the
                // source name is kept under the destination directory.
                if (isInternalCopyMove) {
                    response = isMove ? DropboxService.moveItem(context, srcFile.fileProxy.getItem(), new File(destDir, destFilename ==
                            null ? srcFile.getFilename() : destFilename).getAbsolutePath()) :
                            DropboxService.copyItem(context, srcFile.getAbsolutePath(), new File(destDir, destFilename == null ? srcFile
                                    .getFilename() : destFilename).getAbsolutePath());
                } else {
                    try {
                        // Every other case goes through the source's own copySelfToCloud. An
                        // IOException there becomes a generic error response.
                        response = srcFile.copySelfToCloud(context, destDir, isMove, destFilename);
                    } catch (IOException e) {
                        response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
                    }
                }

                operationObserver.onFinished(response);
            }
        }).start();
    }

    /**
     * Appends the item id straight onto the account's root path, adding no separator here. A null
     * item yields the root path itself.
     */
    public static String getFullPathForDropboxEntry(String cloudType, SLBaseFileModel boxItem) {
        String rootPath = SLFileMgr.getInstance().getDropboxRootAbsolutePath(cloudType);
        return rootPath + (boxItem != null ? boxItem.getItemId() : "");
    }

    /**
     * Passes the model into the new proxy, so the SLFile reuses it instead of looking it up in the
     * cache.
     */
    public static SLFile createSLFileObject(String cloudType, SLBaseFileModel folder) {
        return new SLFile(getFullPathForDropboxEntry(cloudType, folder), new DropboxFileProxy(folder));
    }

    public static SLFile createSLFileObject(SLBaseFileModel folder, String fullPath) {
        return new SLFile(fullPath, new DropboxFileProxy(folder));
    }

    /**
     * With a null item, no name is set here; getBaseItem can still load the model from the cache
     * later.
     */
    private DropboxFileProxy(SLBaseFileModel item) {
        mBaseItem = item;
        if (mBaseItem != null) {
            init(mBaseItem.getName());
        }
    }

    /**
     * Loads the model from the cache first, falling back to the relative path as the id when no
     * model is known, and then initialises with the file name.
     */
    public DropboxFileProxy(SLFile dropboxFile) {
        getBaseItem(dropboxFile);
        init(getFilename(dropboxFile));
    }

    /**
     * Walks the cached tree, not a live server listing, depth-first. Each subfolder is created on
     * disk and filled before any file at this level is copied. Files are then copied one at a time
     * through the local proxy into the target directory. A file whose model is not in the cache is
     * skipped silently. If forceMkdir cannot create a folder, it throws and the rest of the copy
     * stops.
     */
    private void copyDropboxFolder(Context context, String cloudType, String folderId, File targetDir, boolean show_ui) throws IOException {
        List<SLBaseFileModel> children = DropboxService.getCachedChildren(folderId, cloudType);

        List<SLBaseFileModel> files = new ArrayList<>();
        for (SLBaseFileModel child : children) {
            if (child.isFile()) {
                files.add(child);
            } else {
                File newFolder = new File(targetDir.getAbsolutePath(), child.getName());
                FileUtils.forceMkdir(newFolder);

                copyDropboxFolder(context, cloudType, child.getItemId(), newFolder, show_ui);
            }
        }

        for (SLBaseFileModel file : files) {
            SLFile sourceFile = createSLFileObject(cloudType, file);
            if (sourceFile.fileProxy.getBaseItem(sourceFile) == null) {
                continue;
            }

            LocalFileProxy.copyMoveItem(context, new SLFile(targetDir.getAbsolutePath()), sourceFile, show_ui, null);
        }
    }

    @Override
    public void copySelfToLocal(Context context, SLFile srcDropboxFile, File targetDir, boolean show_ui) throws IOException {
        String dropboxPath = srcDropboxFile.getAbsolutePath();
        final String cloudType = SLFile.getFirstDirUnderRoot(dropboxPath);
        // The starting folder is identified by the proxy's item id, or by the relative path when
        // no model is held.
        copyDropboxFolder(context, cloudType, getId(srcDropboxFile), targetDir, show_ui);
    }

    @Override
    public SLCloudAPIResponse copySelfToCloud(Context context, SLFile srcDir, SLFile destDir, boolean isMove, String destFilename) throws
            IOException {
        // For a single file, the SDK writes a local copy whose encryption follows the
        // destination's cloud encryption flag. That copy is uploaded and then its descriptor is
        // closed.
        boolean cloudEncryptionOn = destDir.isCloudEncryptionON();
        SLCloudAPIResponse response;
        if (srcDir.isFileObject()) {
            Response downloadResponse = SdkFileManager.writeFile(srcDir.getAbsolutePath(), null, new CipherClass(DgFileInputStream.class,
                    DgFileOutputStream.class), cloudEncryptionOn);
            if (downloadResponse.isSuccess()) {
                SdkFileDescriptor sdkFileDescriptor = (SdkFileDescriptor) downloadResponse.getResponseData();
                response = destDir.uploadFile(context, new SLFile(sdkFileDescriptor.getWriteFilePath()), true, destFilename);
                sdkFileDescriptor.close();
            } else {
                response = new SLCloudAPIResponse(downloadResponse.getErrorCode());
            }
        } else {
            // For a folder, a matching sub-directory is created at the destination. Each cached
            // child is then uploaded, or recursed into, under its own name.
            SLCloudAPIResponse folderCreationResponse = destDir.createAndGetSubDirectory(context, destFilename == null ? srcDir.getName() :
                    destFilename);
            SLFile targetFolder = (SLFile) folderCreationResponse.getResponseData();
            // Returning here skips both the children and the move's delete, so the source stays in
            // place.
            if (targetFolder == null) {
                return folderCreationResponse;
            }
            String cloudType = srcDir.getFirstDirUnderRoot();
            List<SLFile> childrenToDownload = convertToSLFile(cloudType, DropboxService.getCachedChildren(DropboxService
                    .getRelativePathForDropbox(srcDir.getAbsolutePath()), cloudType));
            response = new SLCloudAPIResponse(true, null);

            for (SLFile childlocalFile : childrenToDownload) {
                SLCloudAPIResponse aResponse;
                if (childlocalFile.isFileObject()) {
                    Response downloadResponse = SdkFileManager.writeFile(childlocalFile.getAbsolutePath(), null, new
                            CipherClass(DgFileInputStream.class, DgFileOutputStream.class), cloudEncryptionOn);
                    if (downloadResponse.isSuccess()) {
                        SdkFileDescriptor sdkFileDescriptor = (SdkFileDescriptor) downloadResponse.getResponseData();
                        aResponse = targetFolder.uploadFile(context, new SLFile(sdkFileDescriptor.getWriteFilePath()), true, null);
                        sdkFileDescriptor.close();
                    } else {
                        aResponse = new SLCloudAPIResponse(downloadResponse.getErrorCode());
                    }
                } else {
                    aResponse = copySelfToCloud(context, childlocalFile, targetFolder, isMove, null);
                }
                // Failures are counted into one combined response instead of stopping the loop.
                response.updateFailureCount(aResponse);
            }
        }

        // A move deletes the source only when the combined response is still a success, so one
        // failed child keeps the whole source.
        if (response.isSuccess() && isMove) {
            List<SLFile> fileToDelete = new ArrayList<>();
            fileToDelete.add(srcDir);
            deleteFiles(context, fileToDelete);
        }

        return response;
    }

    @Override
    public void downloadFile(Context context, SLFile dropboxFile, boolean show_ui, final SLOperationObserver fileOperationObserver) {
        DropboxService.downloadFile(context, dropboxFile, fileOperationObserver);
    }

    @Override
    public void downloadFileBlocking(final Context context, SLFile dropboxFile, final SLOperationObserver observer) {
        DropboxService.downloadItem(context, dropboxFile, observer);
    }

    /**
     * Forces a server refresh only when strict search is asked for and the device is online;
     * otherwise cached data may be used. Returns the first child whose name equals the query
     * ignoring case, for example "report.pdf" matches "Report.PDF". Returns null when nothing
     * matches or the listing is unavailable.
     */
    @Override
    public SLFile searchInDirectory(Context context, SLFile currentDir, String query, boolean strictSearch) {
        final String filePath = currentDir.getAbsolutePath();

        List<SLBaseFileModel> allChildren = DropboxService.getCachedChildren(context, currentDir.getFirstDirUnderRoot(), filePath, SLAppState
                .isOnline() && strictSearch, false);
        if (allChildren == null) {
            return null;
        }

        for (SLBaseFileModel child : allChildren) {
            if (child.getName().equalsIgnoreCase(query)) {
                return createSLFileObject(currentDir.getFirstDirUnderRoot(), child);
            }
        }
        return null;
    }

    @Override
    public boolean isAuthenticated(Context context, SLFile file, boolean forceLogin) {
        String cloudType = file.getFirstDirUnderRoot();
        return DropboxService.isAuthenticated(context, cloudType, forceLogin);
    }

    public static boolean isAuthenticated(Context context, String cloudType) {
        return DropboxService.isAuthenticated(context, cloudType, false);
    }

    public static boolean isPersonalAuthenticated() {
        return DropboxService.isAuthenticated(SecureLifecycleApp.getAppContext(), "dropbox personal", false);
    }

    public static boolean isBusinessAuthenticated() {
        return DropboxService.isAuthenticated(SecureLifecycleApp.getAppContext(), "dropbox business", false);
    }

    /**
     * Any type other than "dropbox business", compared ignoring case, uses the personal
     * configuration. Nothing starts when that configuration is missing or disabled. Otherwise the
     * provisioning screen opens with the storage type passed as both its root and its cloud type.
     */
    public static void startDropboxLoginFlow(Context context, String cloudStorageType) {
        SLCloudConfig cloudConfig;
        if (cloudStorageType.equalsIgnoreCase("dropbox business")) {
            cloudConfig = SLSettingsMgr.getInstance().getDropboxBusinessConfig();
        } else {
            cloudConfig = SLSettingsMgr.getInstance().getDropboxPersonalConfig();
        }

        if (cloudConfig != null && cloudConfig.isEnabled()) {
            Intent startProvOOBActivity = new Intent(context, ProvisioningActivity.class);
            startProvOOBActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startProvOOBActivity.putExtra("PROV_METHOD", "DROPBOX");
            startProvOOBActivity.putExtra("PROV_ROOT", cloudStorageType);
            startProvOOBActivity.putExtra("key_cloud_storage_type", cloudStorageType);
            context.startActivity(startProvOOBActivity);
        }
    }

    @Override
    public boolean isCloudRoot(SLFile file) {
        return getFileType(file) == FileType.DROPBOXROOTFOLDER;
    }

    /**
     * After the first successful computation the type is cached in mType, so later calls ignore
     * the argument. Root folders are checked before the item. Without a model, the type is guessed
     * from the path, and a folder model always gives FOLDER. An exception returns FOLDER without
     * caching it.
     */
    @Override
    public FileType getFileType(SLFile dropboxFile) {
        if (mType != null) {
            return mType;
        }

        if (dropboxFile.isDropboxRoot()) {
            mType = FileType.DROPBOXROOTFOLDER;
            return mType;
        }
        try {
            if (getItem() == null) {
                mType = FileType.getFileTypeByName(dropboxFile.getAbsolutePath());
            } else {
                mType = getItem().isFile() ? FileType.getFileTypeByName(getItem().getName()) : FileType.FOLDER;
            }
        } catch (Exception e) {
            return FileType.FOLDER;
        }

        return mType;
    }

    /**
     * Folders, and items with no model, report the cached summary of their contents, keyed by item
     * id or by the relative path. Only file models report their own byte size, formatted.
     */
    @Override
    public String getSize(SLFile dropboxFile) {
        if (getItem() == null || !getItem().isFile()) {
            String id = getItem() == null ? DropboxService.getRelativePathForDropbox(dropboxFile.getAbsolutePath()) : getItem().getItemId();
            DirectoryInfo itemsCount = DropboxService.getCachedItemsCount(dropboxFile.getFirstDirUnderRoot(), id);
            return itemsCount.getFormattedSize();
        }

        return Util.getFormattedSize(getFileSizeBytes(dropboxFile), true);
    }

    /**
     * Keeps the first path seen, so later calls return it even for a different SLFile.
     */
    @Override
    public String getActualFilePath(SLFile dropboxFile) {
        if (mAbsolutePath == null) {
            mAbsolutePath = dropboxFile.getAbsolutePath();
        }

        return mAbsolutePath;
    }

    @Override
    public boolean isCloudEncryptionON(SLFile dropboxFile) {
        return DDPManager.getInstance().isDropboxEncryptionON(dropboxFile.getFirstDirUnderRoot());
    }

    @Override
    public List<SLFile> getChildrenToDownload(Context context, SLFile dir) {
        String cloudType = dir.getFirstDirUnderRoot();
        return convertToSLFile(cloudType, DropboxService.getAllFilesFromFolder(context, cloudType, dir.getActualFilePath(), true));
    }

    /**
     * Passes a null id when the proxy holds no model.
     */
    @Override
    public void resetDirUpdateTimeStamp(SLFile root, boolean updateDescendants) {
        String id = getItem() != null ? getItem().getItemId() : null;
        DropboxService.getCloudCache(root.getFirstDirUnderRoot()).resetDirUpdateTimeStamp(id, updateDescendants);
    }

    @Override
    public boolean isStaleData(Context context, SLFile dir) {
        String id = getId(dir);
        return DropboxService.getCloudCache(dir.getFirstDirUnderRoot()).isStaleData(context, id);
    }

    /**
     * Uses only cached children and makes no server call. The id falls back to the relative path
     * when no model is held.
     */
    @Override
    public void updateChildrenOffline(Context context, SLFile dropboxFile) {
        String id = getItem() == null ? DropboxService.getRelativePathForDropbox(dropboxFile.getAbsolutePath()) : getId(dropboxFile);
        String cloudType = dropboxFile.getFirstDirUnderRoot();

        List<SLBaseFileModel> children = DropboxService.getCachedChildren(id, cloudType);
        dropboxFile.setChildren(convertToSLFile(cloudType, children));
    }

    /**
     * Refreshes from the server only when online; offline, the cache supplies the children.
     */
    @Override
    public void updateChildren(Context context, SLFile file, boolean isVoiceSearch) {
        String id = getItem() == null ? DropboxService.getRelativePathForDropbox(file.getAbsolutePath()) : getItem().getItemId();
        String cloudType = file.getFirstDirUnderRoot();

        List<SLBaseFileModel> children = DropboxService.getCachedChildren(context, cloudType, id, SLAppState.isOnline(), isVoiceSearch);
        file.setChildren(convertToSLFile(cloudType, children));
    }

    @Override
    public void updateLastViewed(SLFile file) {
        LastViewedInfo.save(file.getAbsolutePath());
    }

    /**
     * A null list yields an empty list, never null.
     */
    private List<SLFile> convertToSLFile(String cloudType, List<SLBaseFileModel> children) {
        List<SLFile> slFiles = new ArrayList<>();
        if (children != null) {
            for (SLBaseFileModel child : children) {
                slFiles.add(createSLFileObject(cloudType, child));
            }
        }

        return slFiles;
    }

    /**
     * Root folders report the account's last login time, and any root not under "dropbox business"
     * is treated as personal. Other items report their stored last-viewed time, keyed by absolute
     * path.
     */
    @Override
    public long getInfoLastViewed(SLFile file) {
        if (file.isDropboxRoot()) {
            CloudConnectionState.CloudItem cloudItem = (file.getFirstDirUnderRoot().equals("dropbox business") ? CloudConnectionState.CloudItem
                    .DROPBOX_BUSINESS : CloudConnectionState.CloudItem.DROPBOX_PERSONAL);
            return CloudConnectionState.getInstance(null).new CloudUIItem(file.getFirstDirUnderRoot(), cloudItem, null)
                    .getLastLoggedInTimeInMilliseconds();
        }
        return LastViewedInfo.getLong(file.getAbsolutePath());
    }

    @Override
    public String getInfoCreatedBy(Context context, SLFile file) {
        return DropboxService.getUserName(context, file.getFirstDirUnderRoot());
    }

    @Override
    public Downloader.Response getImageFileThumbnail(SLFile file, Context context) {
        return DropboxService.getImageFileThumbnail(file, context);
    }

    /**
     * Prefers the model's item id. Without a model, the path relative to the Dropbox root serves
     * as the id, which is how cache lookups work before a model is loaded.
     */
    @Override
    public String getId(SLFile file) {
        if (mBaseItem != null) {
            return mBaseItem.getItemId();
        }
        return DropboxService.getRelativePathForDropbox(file.getAbsolutePath());
    }

    /**
     * Keeps the model once it is found; a null result is looked up again on the next call.
     */
    @Override
    public SLBaseFileModel getBaseItem(SLFile file) {
        if (mBaseItem == null) {
            mBaseItem = getBaseItemFromCache(file);
        }
        return mBaseItem;
    }

    /**
     * Asks the server, not the cache, using the same id rules as getId.
     */
    @Override
    public SLBaseFileModel getItemOnline(Context context, SLFile file) {
        return DropboxService.getItemById(context, file.getFirstDirUnderRoot(), getId(file));
    }

    @Override
    public SLBaseFileModel getBaseItemFromCache(SLFile file) {
        return DropboxService.getCachedItemById(getId(file), file.getFirstDirUnderRoot());
    }

    @Override
    public boolean isFavorite(SLFile file) {
        return DropboxService.getCloudCache(file.getFirstDirUnderRoot()).isFavorite(getId(file));
    }

    /**
     * Does nothing when no model is held.
     */
    @Override
    public void setFavorite(SLFile file, boolean enableFav) {
        if (mBaseItem != null) {
            DropboxService.getCloudCache(file.getFirstDirUnderRoot()).updateFavoriteStatus(mBaseItem.getItemId(), enableFav);
        }
    }

    /**
     * Folders always report false.
     */
    @Override
    public boolean isAvailableOffline(SLFile file) {
        return isFileObject(file) && DropboxService.getCloudCache(file.getFirstDirUnderRoot()).isAvailableOffline(getId(file));
    }

    /**
     * Returns false without touching the cache when no model is held.
     */
    private boolean makeRemoveOffline(SLFile file, boolean makeAvailableOffline) {
        if (mBaseItem != null) {
            return DropboxService.getCloudCache(file.getFirstDirUnderRoot()).updateOfflineStatus(mBaseItem, makeAvailableOffline);
        }
        return false;
    }

    @Override
    public boolean saveForOffline(Context context, SLFile file) {
        return makeRemoveOffline(file, true);
    }

    @Override
    public boolean removeFromOffline(Context context, SLFile file) {
        return makeRemoveOffline(file, false);
    }
}
