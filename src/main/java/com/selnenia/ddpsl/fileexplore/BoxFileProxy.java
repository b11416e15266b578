package com.selnenia.ddpsl.fileexplore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.LastViewedInfo;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Box file proxy derived from the abstract model to  implement various
 * file operations
 * 
 */
public class BoxFileProxy extends SLFileProxy {
    /**
     * Root item ID for box
     */
    public static final String BOX_ROOT_ID = "0";

    /**
     * Name of this class for logging
     */
    private static final String TAG = BoxFileProxy.class.getSimpleName();

    /**
     * Constructor for this proxy
     * 
     * @param file
     *            The sl file object
     */
    public BoxFileProxy(SLFile file) {
        // Initialize the base item
        getBaseItem(file);
        // getBaseItem above must run first: it fills mBaseItem from the cache, so getId and later
        // lookups use the item's ID instead of parsing the path.
        String filename = getFilename(file);
        init(filename);
    }

    /**
     * Constructor for the proxy when the base item is available
     * 
     * @param item
     *            The base item of the type <@SLBaseFileModel>
     */
    private BoxFileProxy(SLBaseFileModel item) {
        // A null item leaves the proxy without a name, because init is skipped.
        mBaseItem = item;
        if (mBaseItem != null) {
            init(item.getName());
        }
    }

    /**
     * Create the sl file object for maintaining the hierarchy
     * 
     * @param item
     *            The base item of the type <@SLBaseFileModel>
     * @return The SLFile object
     */
    public static SLFile createSLFileObject(SLBaseFileModel item) {
        return new SLFile(getPathFromBoxItem(item), new BoxFileProxy(item));
    }

    /**
     * Get the path from the base item this is the virtual path for maintaining the hierarchy
     * 
     * @param item
     *            The base item of the type <@SLBaseFileModel>
     * @return The absolute path as string
     */
    public static String getPathFromBoxItem(SLBaseFileModel item) {
        // The box root path ends with "/". ID "123" and name "a.txt" give "<box root>123/a.txt".
        StringBuilder absolutePath = new StringBuilder(SLFileMgr.getInstance().getBoxRootAbsolutePath());
        // Path format is
        // <box root>/<itemId>/<name>
        absolutePath.append(item.getItemId()).append("/").append(item.getName());

        return absolutePath.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SLCloudAPIResponse createAndGetSubDirectory(Context context, SLFile file,
            String directoryName) {
        SLCloudAPIResponse responseObject = BoxService.createFolder(context, directoryName,
                getId(file));
        // The response data is read only on success. A created folder is returned wrapped as an
        // SLFile. On failure, or success without data, the service response is returned unchanged.
        SLBaseFileModel subDirectory = responseObject.isSuccess() ? (SLBaseFileModel) responseObject
                .getResponseData() : null;
        if (subDirectory != null) {
            responseObject = new SLCloudAPIResponse(true, createSLFileObject(subDirectory));
        }
        return responseObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createFolder(Context context, SLFile file, String folderName) {
        SLCloudAPIResponse responseObject = BoxService.createFolder(context, folderName,
                getId(file));
        if (responseObject.isSuccess()) {
            return context.getString(R.string.remote_folder_create_complete);
        }
        // BoxService stores Box's 403 (quota) as 5001.
        else if (responseObject.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
            // Show quota exceeded error message
            return context.getString(R.string.file_manager_err_quota_exceeded);
        }
        else {
            return context.getString(R.string.remote_folder_create_failure, folderName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteFiles(Context context, List<SLFile> fileList, boolean showProgress) {
        // One failed delete sets the status to false but the loop continues. An exception ends the
        // loop and also sets the status to false.
        boolean status = true;
        try {
            for (SLFile selectedFile : fileList) {
                // Every file in the list is cast to BoxFileProxy. Any other proxy throws here, and
                // the catch below handles it.
                BoxFileProxy proxy = (BoxFileProxy) selectedFile.fileProxy;
                boolean isFile = proxy.isFileObject(selectedFile);

                if (!BoxService.deleteItem(context, proxy.getId(selectedFile), isFile,
                        proxy.getFilename(selectedFile))) {
                    // Maintain status of delete whether it succeeded or failed for a file
                    status = false;
                }
            }
        }
        catch (Exception e) {
            status = false;
            Log.e(TAG, "Unexpected Failure while deleting files " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String renameFile(Context context, SLFile file, String newFileName) {
        return context.getString(renameFileBool(context, file, newFileName) ? R.string.remote_rename_complete
                : R.string.remote_rename_failure);
    }

    /**
     * Rename file
     * 
     * @param context
     *            The application context
     * @param file
     *            The selected file
     * @param newFileName
     *            New name for file
     * @return Status of operation
     */
    private boolean renameFileBool(Context context, SLFile file, String newFileName) {
        // An item with no local copy at its actual path is also passed to the service as a file.
        boolean isFile = isFileObject(file) || !fileExists(file);
        return BoxService.renameItem(context, getId(file), getFilename(file), newFileName, isFile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFile(Context context, SLFile destDir, SLFile srcFile, String newFileName,
            SLOperationObserver operationObserver) {
        copyMoveFiles(context, destDir, srcFile, false, newFileName, operationObserver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveFile(Context context, SLFile destDir, SLFile srcFile, String newFileName,
            SLOperationObserver operationObserver) {
        copyMoveFiles(context, destDir, srcFile, true, newFileName, operationObserver);
    }

    /**
     * Copy or move files to box
     * 
     * @param context
     *            The application context
     * @param destDir
     *            The destination directory
     * @param srcFile
     *            The source file
     * @param doMove
     *            true if we want to move, false if we want to copy
     * @param newFileName
     *            New name of file for copy move
     * @param operationObserver
     *            Observer notified with the result
     */
    private void copyMoveFiles(final Context context, final SLFile destDir, final SLFile srcFile,
            final boolean doMove, final String newFileName, final SLOperationObserver operationObserver) {
        // Create a new thread to do copy move async
        new Thread(new Runnable() {
            // The observer is called on this worker thread, exactly once per copy or move.
            @Override
            public void run() {
                SLCloudAPIResponse response;

                // If source is also from box proxy
                if (srcFile.fileProxy instanceof BoxFileProxy) {
                    // dest folder ID
                    String destFolderId = getId(destDir);

                    // source folder Id
                    String srcItemId = srcFile.getId();
                    // As in rename, a source with no local copy is treated as a file.
                    boolean isFile = srcFile.isFileObject() || !srcFile.exists();
                    // Do server side move copy
                    response = doMove ? BoxService.moveItem(context, srcItemId, destFolderId,
                            isFile, newFileName) : BoxService.copyItem(context, srcItemId, destFolderId,
                                    isFile, newFileName);
                }
                else {
                    try {
                        // Box recovery is invoked from within copy self to cloud
                        response = srcFile.copySelfToCloud(context, destDir, doMove, newFileName);
                    }
                    catch (IOException ioException) {
                        // error writing temp file
                        response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
                    }
                }

                operationObserver.onFinished(response);
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SLCloudAPIResponse uploadFile(Context context, SLFile file, SLFile destDir,
            boolean overwrite, String newFileName) {
        // First do client side recovery in case some process kills the app
        // We will now check is that process actually succeeded and remove the file or keep it
        saveToRecovery(context, file,destDir);
        SLCloudAPIResponse responseObject;
        // Make http request and check the response
        if (!SLAppState.isOnline()) {
            // When offline, no request is made. Code 5003 is not a recovered result, so the file
            // is copied to the recovered location.
            responseObject = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
        }
        else {
            responseObject = BoxService.uploadItem(context, file, destDir.getId(), overwrite,
                    newFileName);
        }
        // Success or error code 5002 counts as recovered and clears the recovery entry. Any other
        // result keeps the entry and keeps a copy of the file.
        boolean recovered = responseObject.isSuccess()
                || responseObject.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED;
        updateFileRecoveredStatus(context, file, recovered);
        return responseObject;
    }

    public static void saveToRecovery(Context context, SLFile file, SLFile destDir)
    {
        // save information to provider table
        String destFilePath="";
        // dest_path stays empty for Box sources or when no destination is given.
        if (!file.isBoxFile() && destDir != null) {
            // Local file to cloud copy, remember the destination
            destFilePath = destDir.getAbsolutePath();
        }
        File sourceFile = file;
        ContentValues values = new ContentValues();
        values.put("path", sourceFile.getAbsolutePath());
        values.put("type", "box");
        values.put("dest_path", destFilePath);
        context.getContentResolver().insert(
                CloudFileProvider.CONTENT_URI, values);
    }

    /**
     * When recovered, the row keyed by the file's absolute path and the copy in the recovered root
     * are both deleted. Otherwise the file is copied there by name only, so a later file with the
     * same name replaces the earlier copy.
     */
    public static void updateFileRecoveredStatus(Context context, SLFile file, boolean recovered) {
        if (recovered) {
            // Remove the entry from the recovery table
            context.getContentResolver().delete(
                    CloudFileProvider.CONTENT_URI.buildUpon().appendPath(file.getAbsolutePath()).build(),
                            null, null);

            // Delete the source file saved in recovery after successful recovery
            new SLFile(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(), file.getName())
            .delete();
        }
        else
        {
            // save the file to the recovered location for client side recovery
            File recoveredFile = new File(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(),
                    file.getName());
            try {
                // A failed copy is ignored; the recovery row written earlier still remains.
                FileUtils.copyFile(file, recoveredFile, true);
            }
            catch (IOException ioException) {
                // No action required since we are already on error path
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copySelfToLocal(Context context, SLFile srcFile, File destDir, boolean doMove)
            throws IOException {
        // Since we are "this" the source we copy self (this box directory) to destDir(local)
        copyBoxFolder(context, getId(srcFile), destDir, doMove);
    }

    @Override
    public SLCloudAPIResponse copySelfToCloud(Context context, SLFile srcFile, SLFile destDir,
            boolean doMove, String newFileName) throws IOException {
        // Copy srcFile to destDir and then delete srcFile if doMove is true
        SLCloudAPIResponse responseObject;
        // Whether the temp copy is encrypted is decided by the destination, not the source.
        boolean cloudEncryption = destDir.isCloudEncryptionON();

        if (srcFile.isFileObject()) {

            Response response = SdkFileManager.writeFile(srcFile.getAbsolutePath(), null,
                    DDPManager.getInstance().getDgCipher(), cloudEncryption);

            if (response.isSuccess()) {
                // File written to temp
                SdkFileDescriptor fileDescriptor = (SdkFileDescriptor) response.getResponseData();
                responseObject = destDir.uploadFile(context,
                        new SLFile(fileDescriptor.getWriteFilePath()), true, newFileName);
                // release the encrypted file so that it can be deleted or used again
                fileDescriptor.close();
            }
            else {
                // Error in reading temp file
                responseObject = new SLCloudAPIResponse(response.getErrorCode());
            }
        }
        else {
            // A null newFileName keeps the source name. Children are always passed null, so they
            // keep theirs.
            String folderName = newFileName == null ? srcFile.getName() : newFileName;

            responseObject = destDir.createAndGetSubDirectory(context, folderName);
            SLFile dirObject = (SLFile) responseObject.getResponseData();
            if (dirObject == null) {
                // Web service call failed
                return responseObject;
            }

            // Children come from the local cache, so items not yet synced are not copied.
            List<SLFile> childList = convertToSLFile(BoxService.getCachedChildren(context,
                    srcFile.getId()));
            // Mark the status as true since all webservice calls might fail still our responseCode
            // will be success
            responseObject = new SLCloudAPIResponse(true, null);
            for (SLFile child : childList) {
                SLCloudAPIResponse response;
                if (child.isFileObject()) {

                    Response tempFileWriteResponse = SdkFileManager.writeFile(
                            child.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(),
                            cloudEncryption);

                    if (tempFileWriteResponse.isSuccess()) {

                        SdkFileDescriptor temp = (SdkFileDescriptor) tempFileWriteResponse.getResponseData();

                        // Upload file to cloud
                        response = dirObject.uploadFile(context, new SLFile(temp.getWriteFilePath()),
                                true, null);
                        // release the encrypted file so that it can be deleted or can be used
                        // again
                        temp.close();
                    }
                    else {
                        // Error in reading temp file
                        response = new  SLCloudAPIResponse(tempFileWriteResponse.getErrorCode());
                    }
                }
                else {
                    // Subfolders recurse with the same doMove, so each moved subfolder deletes
                    // itself once its own children succeed, before this folder is deleted below.
                    response = copySelfToCloud(context, child, dirObject, doMove, null);
                }
                // Update the number of failures for this set of files
                responseObject.updateFailureCount(response);
            }
        }
        // The source is deleted only after a move whose aggregate result is still success. A
        // failed copy leaves the source in place.
        if (responseObject.isSuccess() && doMove) {
            // If we did a move and all items are moved successfully we delete the source
            List<SLFile> fileList = new ArrayList<SLFile>();
            fileList.add(srcFile);
            deleteFiles(context, fileList);
        }

        return responseObject;
    }

    /**
     * Copy box folder to local
     * 
     * @param context
     *            The application context
     * @param boxFolderId
     *            Id of the folder in box
     * @param localFolder
     *            Absolute path of the local folder
     * @throws IOException
     *             When there are file read write errors
     */
    private void copyBoxFolder(Context context, String boxFolderId, File localFolder, boolean doMove)
            throws IOException {
        // Subfolders are copied depth first as they are found. Files are collected and copied
        // after all subfolders.
        List<SLBaseFileModel> children = BoxService.getCachedChildren(context, boxFolderId);

        List<String> filesIdList = new ArrayList<String>();

        // Iterate through all sub folders and call copy on sub folders
        for (SLBaseFileModel childItem : children) {
            String itemId = childItem.getItemId();
            if (childItem.isFile()) {
                filesIdList.add(itemId);
            }
            else {
                // Create the directory in local and then recurse as we found a directory
                File newFolder = new File(localFolder.getAbsolutePath() + "/" + childItem.getName());
                FileUtils.forceMkdir(newFolder);
                copyBoxFolder(context, itemId, newFolder, doMove);
            }
        }

        for (String id : filesIdList) {
            String srcPath = getFolderPathForId(id);
            SLFile srcFile = new SLFile(srcPath);
            // Files missing from the cache are skipped silently.
            SLBaseFileModel item = srcFile.fileProxy.getItem();
            if (item == null) {
                continue;
            }
            SLFile file = srcFile;
            // This builds the local mirror path "<box root><id>/<name>" for the copy.
            SLFile itemFile = new SLFile(file, file.getFilename());
            SLFile destFolder = new SLFile(localFolder.getAbsolutePath());
            LocalFileProxy.copyMoveItem(context, destFolder, itemFile, doMove, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void downloadFile(final Context context, final SLFile sourceFile,
            final boolean refresh, final SLOperationObserver operationObserver) {
        // Downloads the item held by this proxy; sourceFile and refresh are not used here.
        BoxService.downloadFile(context, this, operationObserver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void downloadFileBlocking(Context context, SLFile sourceFile,
            SLOperationObserver operationObserver) {
        BoxService.downloadItem(context, getItem(), operationObserver);
    }

    @Override
    public SLFile searchInDirectory(Context context, SLFile rootDirectory,
            String itemNameToFind, boolean lazySync) {
        // The cache is refreshed only when online and lazySync is set. The name match ignores
        // case, and the first match wins.
        List<SLBaseFileModel> allChildren = BoxService.getCachedChildren(context,
                rootDirectory.getId(), SLAppState.isOnline() && lazySync, false);

        if (allChildren == null) {
            return null;
        }

        for (SLBaseFileModel file : allChildren) {
            if (file.getName().equalsIgnoreCase(itemNameToFind)) {
                return createSLFileObject(file);
            }
        }
        return null;
    }

    @Override
    public boolean isAuthenticated(Context context, SLFile rootDirectory, boolean lazySync)
    {
        // Set for Checking Cache
        return BoxService.isAuthenticated(context, lazySync);
    }

    /**
     * The directory argument is not used; this always checks the cache only.
     */
    public static boolean isAuthenticated(Context context, String rootDirectory)
    {
        // Set for Checking Cache
        return BoxService.isAuthenticated(context, false);
    }

    /**
     * Start Box provisioning flow.
     * 
     * @param context
     *            Context object
     */
    public static void startBoxLoginFlow(Context context) {
        // When Box is disabled in settings, nothing is started.
        if (SLSettingsMgr.getInstance().getBoxConfig().isEnabled()) {
            Intent intent = new Intent(context, ProvisioningActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("PROV_METHOD", "BOX");
            intent.putExtra("key_cloud_storage_type", "/box/");
            context.startActivity(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fileExists(SLFile file) {
        // Existence refers to the local mirror at the actual path, not to the item on the server.
        String absFilePath = getActualFilePath(file);
        File actualFile = new File(absFilePath);
        return actualFile.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCloudRoot(SLFile file) {
        return getFileType(file) == FileType.BOXROOTFOLDER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileType getFileType(SLFile file) {
        // If we have the type set from available information and no further check is required
        if (mType != null) {
            return mType;
        }

        if (file.isBoxRoot()) {
            mType = FileType.BOXROOTFOLDER;
            return mType;
        }

        try {
            if (getItem() == null) {
                // If the base Item is not available we use name
                mType = FileType.getFileTypeByName(file.getAbsolutePath());
            }
            else if (!getItem().isFile()) {
                // Item is a folder
                mType = FileType.FOLDER;
            }
            else {
                mType = FileType.getFileTypeByName(getItem().getName());
            }
        }
        catch (Exception e) {
            return FileType.FOLDER;
        }

        return mType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSize(SLFile file) {
        // Files show their own size. Folders show a size totalled from cached item counts.
        if (mBaseItem != null && mBaseItem.isFile()) {
            // Return item size
            return Util.getFormattedSize(getFileSizeBytes(file), true);
        }
        else {
            // Calculate from children
            return BoxService.getCachedItemsCount(file.getId()).getFormattedSize();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActualFilePath(SLFile file) {
        // Without a base item the path of the file itself is used
        if (mAbsolutePath == null) {
            if (getItem() == null) {
                return file.getAbsolutePath();
            }

            StringBuilder path = new StringBuilder(SLFileMgr.getInstance()
                    .getBoxRootAbsolutePath());

            // Get the complete path of box items
            path.append(getItem().getItemId()).append("/").append(getItem().getName());
            mAbsolutePath = path.toString();
        }

        return mAbsolutePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCloudEncryptionON(SLFile file) {
        return DDPManager.getInstance().isBoxEncryptionON();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkingDirectory(SLFile folder) {
        // For "<box root>123/a.txt" this returns "<box root>123/".
        if (isParentInBoxDirectory(folder)) {
            // Parent is the root of all box items so return the folder
            // root as working directory
            return folder.getParent() + "/";
        }

        // Otherwise the folder is the actual working directory
        return folder.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetDirUpdateTimeStamp(SLFile folder, boolean resetAll) {
        // Check if this is root we have to call with null
        String path = getItem() != null ? getItem().getAbsolutePathTillRoot() : null;
        BoxService.getCloudCache().resetDirUpdateTimeStamp(path, resetAll);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStaleData(Context context, SLFile folder) {
        String boxFolderId = getId(folder);
        // A folder with no resolvable ID is treated as the Box root "0".
        if(boxFolderId==null)
        {
            boxFolderId = BOX_ROOT_ID;
        }
        return BoxService.getCloudCache().isStaleData(context, boxFolderId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateChildrenOffline(Context context, SLFile folder) {
        String boxFolderId = getId(folder);
        // Same root fallback as isStaleData.
        if(boxFolderId==null)
        {
            boxFolderId = BOX_ROOT_ID;
        }
        List<SLBaseFileModel> allChildren = BoxService.getCachedChildren(context, boxFolderId);
        folder.setChildren(convertToSLFile(allChildren));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateChildren(Context context, SLFile folder, boolean refresh) {
        String boxFolderId = getId(folder);
        // Same root fallback; the server is asked only when online.
        if(boxFolderId==null)
        {
            boxFolderId = BOX_ROOT_ID;
        }
        List<SLBaseFileModel> allChildren = BoxService.getCachedChildren(context, boxFolderId,
                SLAppState.isOnline(), refresh);
        folder.setChildren(convertToSLFile(allChildren));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SLFile> getChildrenToDownload(Context context, SLFile folder) {
        return convertToSLFile(BoxService.getAllFilesFromFolder(context, folder.getId(), true));
    }

    /**
     * Convert list of returned base file model to sl file model
     * 
     * @param list
     *            The base file model list
     * @return returned SLFile model list
     */
    private List<SLFile> convertToSLFile(List<SLBaseFileModel> list) {
        List<SLFile> convertedList = new ArrayList<SLFile>();
        if (list != null) {
            for (SLBaseFileModel item : list) {
                convertedList.add(createSLFileObject(item));
            }
        }
        return convertedList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLastViewed(SLFile sourceBundle) {
        // Update if the last viewed time for this file
        LastViewedInfo.save("box" + "-" + getId(sourceBundle));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getInfoLastViewed(SLFile sourceBundle) {
        if (sourceBundle.isBoxRoot()) {

            // For the root, the last login time stands in for the last viewed time.
            CloudConnectionState state = CloudConnectionState.getInstance(null);
            CloudConnectionState.CloudUIItem uiItem = state.new CloudUIItem(sourceBundle.getFirstDirUnderRoot(),
                    CloudConnectionState.CloudItem.BOX, null);
            return uiItem.getLastLoggedInTimeInMilliseconds();
        }
        // The key "box-<id>" must match the one written by updateLastViewed.
        return LastViewedInfo.getLong("box" + "-" + getId(sourceBundle));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfoCreatedBy(Context context, SLFile sourceBundle) {
        // The root "0" and offline state skip the network call. An empty answer falls back to the
        // logged-in user. A non-empty answer is stored on the item, so later calls skip the
        // network.
        String itemId = BOX_ROOT_ID;

        if (mBaseItem != null) {
            // Check if created by is set already
            if (mBaseItem.getCreatedBy() != null) {
                return mBaseItem.getCreatedBy();
            }
            itemId = mBaseItem.getItemId();
        }

        // If we are online then try to get the information from web service
        if (SLAppState.isOnline() && !BOX_ROOT_ID.equals(itemId)) {
            boolean isFile = sourceBundle.isFileObject();
            String parent = BoxService.getFileFolderInfo(context, isFile, itemId);
            if (parent != null && !parent.isEmpty()) {
                if (mBaseItem != null) {
                    mBaseItem.setCreatedBy(parent);
                }
                return parent;
            }
        }

        // Otherwise use the default login info
        return SdkSession.getLoggedInUser();
    }

    @Override
    public String getDecorativePath(SLFile sourceBundle) {
        return BoxService.getDecorativePath(SLAppState.getContext(), sourceBundle.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Downloader.Response getImageFileThumbnail(SLFile file, Context context) {
        return BoxService.getImageFileThumbnail(file, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId(SLFile file) {
        // The ID comes from the base item if present, else from the path. For "<box
        // root>123/a.txt" the parent directory name "123" is used. For "<box root>123" the name
        // itself is used. Any other path yields null.
        if (mBaseItem != null) {
            return mBaseItem.getItemId();
        }

        if (file.isBoxRoot()) {
            return BOX_ROOT_ID;
        }

        if (isParentInBoxDirectory(file)) {
            // Items are stored as <itemId>/<name>, so the parent directory name is the ID
            return file.getParentFile().getName();
        }
        else if (isInBoxDirectory(file)) {
            return file.getName();
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SLBaseFileModel getBaseItem(SLFile file) {
        // A null lookup is not cached, so the next call retries it.
        if (mBaseItem == null) {
            mBaseItem = getBaseItemFromCache(file);
        }

        return mBaseItem;
    }

    @Override
    public SLBaseFileModel getItemOnline(Context context, SLFile file) {
        return BoxService.getItemById(context, getId(file), isFileObject(file));
    }

    @Override
    public SLBaseFileModel getBaseItemFromCache(SLFile file) {
        return BoxService.getCachedItemById(getId(file));
    }

    /**
     * No separator is added because the box root path already ends with "/".
     */
    public static String getFolderPathForId(String itemId) {
        return SLFileMgr.getInstance().getBoxRootAbsolutePath() + itemId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getParent(SLFile file) {
        // The Box root's parent is the app root. A parent ID of "0" maps to the box root path
        // itself.
        if (file.isBoxRoot()) {
            file.setSLParent(new SLFile(SLFileMgr.getInstance().getRootPath()));
            return;
        }

        String parentId = BoxService.getParentId(file.getId());
        if (BOX_ROOT_ID.equals(parentId)) {
            file.setSLParent(new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath()));
            return;
        }

        file.setSLParent(new SLFile(getFolderPathForId(parentId)));
        return;
    }

    /**
     * Update the offline data status in database for an item
     * 
     * @param isChecked
     *            true if we want this item to be available offline
     * @return true if db update was success
     */
    private boolean makeRemoveOffline(boolean isChecked) {
        // Without a base item, no database update is made and false is returned.
        if (mBaseItem != null) {
            return BoxService.getCloudCache().updateOfflineStatus(mBaseItem, isChecked);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveForOffline(Context context, SLFile file) {
        return makeRemoveOffline(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeFromOffline(Context context, SLFile file) {
        return makeRemoveOffline(false);
    }

    @Override
    public boolean isAvailableOffline(SLFile file) {
        // Folders never report as available offline.
        return isFileObject(file) && BoxService.getCloudCache().isAvailableOffline(getId(file));
    }

    @Override
    public boolean isFavorite(SLFile file) {
        return BoxService.getCloudCache().isFavorite(getId(file));
    }

    @Override
    public void setFavorite(SLFile file, boolean isFavorite) {
        // Without a base item, the favorite flag is not changed.
        if (mBaseItem != null) {
            BoxService.getCloudCache().updateFavoriteStatus(mBaseItem.getItemId(), isFavorite);
        }
    }

    /**
     * Check if the hierarchy of the directory is list of box directory
     * 
     * @return true if directory is a sub directory within list of box directories.
     */
    public boolean isInBoxDirectory(SLFile file) {
        String parentPath = file.getParent();
        if (parentPath == null) {
            return false;
        }
        // The slash is appended because the stored box root path ends with "/".
        return (parentPath + "/").equals(SLFileMgr.getInstance().getBoxRootAbsolutePath());
    }

    /**
     * Check if the directory is list of box directory
     * 
     * @return true if parent directory is list of box directories.
     */
    public boolean isParentInBoxDirectory(SLFile file) {
        if (file.getParentFile() == null) {
            return false;
        }

        String parentOfParent = file.getParentFile().getParent();
        if (parentOfParent == null) {
            return false;
        }
        return (parentOfParent + "/").equals(SLFileMgr.getInstance().getBoxRootAbsolutePath());
    }

    /**
     * "1" is returned when there is no base item or the read fails. getFileHash also returns "1"
     * for a missing file, so those two cases compare equal.
     */
    public String getPreviousFileHash()
    {
        File hashFile = getHashFile();
        if (hashFile != null)
        {
            try {
                return FileUtils.readFileToString(hashFile);
            }
            catch (IOException fileException) {
                Log.e(TAG, "Exception while retrieving stored file hash. " + fileException.getMessage());
                Log.d(TAG, "Exception caught : ", fileException);
            }
        }
        return "1";
    }

    public File getHashFile()
    {
        if (mBaseItem == null)
        {
            return null;
        }
        // The hash is kept as ".hash" inside "<box root><id>/", beside the item's local copy.
        return new File(getFolderPathForId(mBaseItem.getItemId()) + "/.hash");
    }

    public void saveHash(String checkSum)
    {
        try {
            // Saving is best effort: a null hash file or a write error is swallowed.
            FileUtils.writeStringToFile(getHashFile(),checkSum, Charset.defaultCharset());
        } catch (Exception e) {
        }
    }

    public String getFileHash(SLFile file) {
        if (fileExists(file)) {
            return checkSum(file.getAbsolutePath());
        }
        return "1";
    }

    /**
     * Get the MD5 hash of the file at given location
     *
     * @param location
     *            Local absolute path of file
     * @return Hex string of the hash, or "1" on failure
     */
    private static String checkSum(String location) {
        FileInputStream stream = null;
        BufferedInputStream in = null;
        String blockToHash = "1";

        try {
            stream = new FileInputStream(location);
            in = new BufferedInputStream(stream, 8 * 1024);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8 * 1024];
            int length;

            // The file is read in 8 KiB blocks until end of stream.
            while ((length = in.read(buffer, 0, buffer.length)) > 0) {
                digest.update(buffer, 0, length);
            }
            byte[] reportHash = digest.digest();
            // BigInteger drops leading zero digits, so the hex string can be shorter than 32
            // characters. A digest starting with bytes 00 1f gives a string starting "1f" that is
            // 30 characters long. Values from this method still compare equal to each other, but
            // not to a zero-padded MD5 string.
            blockToHash = new BigInteger(1, reportHash).toString(16);
        }
        catch (IOException fileException) {
            Log.e(TAG, "Exception while evaluating file hash. " + fileException.getMessage());
            Log.d(TAG, "Exception caught : ", fileException);
        }
        catch (NoSuchAlgorithmException digestException) {
            Log.e(TAG, "Exception while evaluating file hash. " + digestException.getMessage());
            Log.d(TAG, "Exception caught : ", digestException);
        }
        finally {
            // closeQuietly accepts null, so a failed open still reaches the return of "1".
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(in);
        }
        return blockToHash;
    }
    @Override
    public boolean isRemote()
    {
        return true;
    }
}
