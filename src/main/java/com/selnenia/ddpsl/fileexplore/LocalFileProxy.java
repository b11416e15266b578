/*
 * Implements the file-proxy operations for items on the device's own storage, working directly on
 * java.io.File paths. Create, rename and delete act on the file system in place and then update
 * one process-wide CloudCache that records favorites by absolute path. Copy and move pass each
 * source file through SdkFileManager.writeFile, which yields a descriptor whose write path is then
 * moved into the local destination or uploaded to a cloud folder, recursing through subfolders.
 * Calls that only make sense for remote stores return fixed values such as null, false or a
 * generic failure.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.Context;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.cache.CloudCache;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.fileexplore.model.LastViewedInfo;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.utility.Utils;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Proxy for one local path: the constructor fixes mAbsolutePath and mFilename, and getFileType,
 * getFileSizeBytes and getId read these fields rather than the SLFile they are given, so a proxy
 * must be paired with the file it was built from.
 */
public class LocalFileProxy extends SLFileProxy {
    /**
     * Shared favorites cache for all local proxies, created lazily by getCloudCache; volatile so a
     * thread that skips the synchronized creator still sees a fully published instance.
     */
    private static volatile CloudCache sCloudCache = null;

    public LocalFileProxy(SLFile localFile) {
        setActualFilePath(localFile.getAbsolutePath());
        // mFilename is taken from mAbsolutePath with Utils.exactPostfix on "/" and handed to init;
        // getFileType later uses it to pick a type by name.
        mFilename = Utils.exactPostfix(mAbsolutePath, "/");
        init(mFilename);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public FileType getFileType(SLFile file) {
        // The type is decided once and cached in mType, so later calls return it whatever file is
        // passed. A path that is not a regular file, including one that does not exist, counts as
        // FOLDER because File.isFile is false for it.
        if (mType == null) {
            if (!file.isFile()) {
                mType = FileType.FOLDER;
            } else {
                mType = FileType.getFileTypeByName(mFilename);
            }
        }

        return mType;
    }

    @Override
    public String createFolder(Context context, SLFile parent, String name) {
        // Returns an empty string on success and a localized message otherwise, so callers test
        // for emptiness rather than a boolean.
        File newDir = new File(parent.getAbsolutePath(), name);
        if (newDir.exists()) {
            return context.getString(R.string.file_folder_duplicate, name);
        }

        // An exact-name clash was caught above; this loop also rejects a folder differing only in
        // case, for example "Docs" when "docs" exists, while a regular file with that name does
        // not block it.
        File[] children = parent.listFiles();
        if (children.length > 0) {
            for (File child : children) {
                if (!child.isFile() && child.getName().equalsIgnoreCase(name)) {
                    return context.getString(R.string.file_folder_duplicate_different_case);
                }
            }
        }

        newDir.mkdirs();
        return "";
    }

    @Override
    public SLCloudAPIResponse createAndGetSubDirectory(Context context, SLFile parent, String name) {

        // Same duplicate rules as createFolder, but every failure, including mkdirs returning
        // false, comes back as ERR_GENERIC, and success carries the new SLFile as the response
        // data.
        SLFile newDir = new SLFile(parent.getAbsolutePath(), name);
        if (newDir.exists()) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }

        File[] children = parent.listFiles();
        if (children.length > 0) {
            for (File child : children) {
                if (!child.isFile() && child.getName().equalsIgnoreCase(name)) {
                    return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
                }
            }
        }

        if (!newDir.mkdirs()) {
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
        return new SLCloudAPIResponse(true, newDir);
    }

    @Override
    public boolean deleteFiles(Context context, List<SLFile> files, boolean showMessage) {
        boolean result = true;
        // The loop keeps going after a failure, so every file is attempted and the result is false
        // if any single delete failed. Each file's own proxy is cast to LocalFileProxy, so the
        // list must hold only local files; on success the favorite flag is cleared and the
        // parent's child list is set to null.
        for (SLFile file : files) {
            if (!((LocalFileProxy) file.fileProxy).deleteFile(file)) {
                result = false;
            } else {
                if (file.isFavorite()) {
                    file.setFavorite(false);
                }
                file.getSLParent().setChildren(null);
            }
        }
        return result;
    }

    private boolean deleteFile(SLFile file) {

        boolean result = false;
        // Regular files use File.delete; folders go through FileUtils.deleteDirectory, which
        // removes the whole tree and signals failure with an IOException.
        if (file.isFileObject()) {
            result = file.delete();
        } else {
            try {
                FileUtils.deleteDirectory(file);
                result = true;
            } catch (IOException e) {
                return false;
            }
        }
        if (result) {
            // Passing the path as deletedItemId lets the favorites index drop the entry for the
            // removed item.
            refreshCacheItemIndex(null, file.getAbsolutePath(), file.isFileObject(), null);
        }

        return result;
    }

    @Override
    public String renameFile(Context context, SLFile file, String newName) {
        File newFile = new File(file.getParent(), newName);

        // Refuses to overwrite an existing entry; every outcome is reported as a localized message
        // string rather than a flag.
        if (newFile.exists()) {
            return context.getString(R.string.file_folder_duplicate, newName);
        }

        boolean ret = file.renameTo(newFile);

        if (ret) {
            // After a successful rename the favorites index is moved from the old path to the new
            // one so a favorite keeps its status.
            refreshCacheItemIndex(file.getAbsolutePath(), null, file.isFileObject(), newFile.getAbsolutePath());
        }

        return context.getString(ret ? R.string.rename_complete : R.string.rename_failure);
    }

    @Override
    public void copyFile(Context context, SLFile destFolder, SLFile self, String filename,
            SLOperationObserver listener) {
        copyMoveFiles(context, destFolder, self, false, filename, listener);

    }

    /**
     * Runs copyMoveItem on a new thread and returns at once with an ERR_GENERIC response that does
     * not reflect the outcome; the real result arrives only through listener.onFinished, and with
     * a null listener it is not reported anywhere.
     */
    public static SLCloudAPIResponse copyMoveFiles(final Context context, final SLFile destFolder, final SLFile self,
            final boolean deleteSelf,
            final String newFileName, final SLOperationObserver listener) {

        SLCloudAPIResponse result = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SLCloudAPIResponse finalResult = copyMoveItem(context, destFolder, self, deleteSelf, newFileName);
                if (listener != null) {
                    listener.onFinished(finalResult);
                }
            }
        }).start();
        return result;
    }

    @Override
    public void moveFile(Context context, SLFile destFolder, SLFile self, String filename,
            SLOperationObserver listener) {
        copyMoveFiles(context, destFolder, self, true, filename, listener);
    }

    public static SLCloudAPIResponse copyMoveItem(Context context, SLFile destFolder, SLFile self, boolean deleteSelf,
            String newFileName) {
        SLCloudAPIResponse slCloudAPIResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        try {
            // Files are first passed through SdkFileManager.writeFile with the root encryption
            // setting; the file it writes, not the source, is what ends up at the destination.
            if (self.isFileObject()) {
                Response response = SdkFileManager.writeFile(self.getAbsolutePath(), null, DDPManager.getInstance()
                        .getDgCipher(), DdgMobilePolicy.getRootEncryption());
                if (response.isSuccess()) {
                    SdkFileDescriptor sdkFileDescriptor = (SdkFileDescriptor) response.getResponseData();
                    File srcFile = new File(sdkFileDescriptor.getWriteFilePath());
                    // Without a new name the destination keeps the name of the file that writeFile
                    // produced.
                    String fileName = newFileName == null ? srcFile.getName() : newFileName;

                    File destFile = new File(destFolder.getAbsolutePath(), fileName);
                    try {
                        // The descriptor is closed even if the move throws; the IOException then
                        // reaches the outer catch, so the source is kept and a generic failure is
                        // returned.
                        FileUtils.moveFile(srcFile, destFile);
                    } finally {
                        sdkFileDescriptor.close();
                    }
                    // For a move the source is removed only after its copy was placed.
                    if (deleteSelf) {
                        self.delete();
                    }
                    slCloudAPIResponse = new SLCloudAPIResponse(true, null);
                } else {
                    slCloudAPIResponse = new SLCloudAPIResponse(response.getErrorCode());
                }
            } else {
                // Folders are created at the destination first, then filled by copySelfToLocal,
                // which walks the children recursively.
                String name = newFileName == null ? self.getFilename() : newFileName;
                File tempLocalFile = new File(destFolder.getAbsolutePath(), name);
                FileUtils.forceMkdir(tempLocalFile);
                self.copySelfToLocal(context, tempLocalFile, deleteSelf);
                slCloudAPIResponse = new SLCloudAPIResponse(true, null);
            }
        } catch (IOException e) {
            // the failure response is returned
        }
        return slCloudAPIResponse;
    }

    @Override
    public void copySelfToLocal(Context context, SLFile self, File destFile, boolean deleteSelf) throws IOException {
        copyLocalFolder(context, self, destFile, deleteSelf);
    }

    /**
     * Copies the contents of dirToCopy into destDir, which must already exist. Files go through
     * copyMoveItem one by one and its result is not checked; subfolders are created and filled
     * recursively. With deleteSrc, each subfolder and then dirToCopy are deleted only after their
     * contents were processed, because File.delete cannot remove a directory that still has
     * entries.
     */
    private void copyLocalFolder(Context context, File dirToCopy, File destDir, boolean deleteSrc) throws IOException {
        File[] children = dirToCopy.listFiles();
        SLFile dest = new SLFile(destDir.getAbsolutePath()); // dest
        for (File child : children) {
            if (child.isFile()) {
                copyMoveItem(context, dest, new SLFile(child.getAbsolutePath()), deleteSrc, null);
            } else {
                File subDir = new File(destDir.getAbsolutePath(), child.getName());
                FileUtils.forceMkdir(subDir);
                copyLocalFolder(context, child, subDir, deleteSrc);
                if (deleteSrc) {
                    child.delete();
                }
            }
        }
        if (deleteSrc) {
            dirToCopy.delete();
        }

    }

    @Override
    public SLCloudAPIResponse copySelfToCloud(final Context context, final SLFile self, final SLFile destFolder,
            final boolean deleteSelf, final String newFileName) throws IOException {

        SLCloudAPIResponse slCloudAPIResponse = null;
        // The encryption applied before upload follows the destination folder's setting, not the
        // root setting used for local copies.
        boolean useEncryption = destFolder.isCloudEncryptionON();
        if (self.isFileObject()) {
            Response response = null;
            response = SdkFileManager
                    .writeFile(self.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(), useEncryption);
            if (response.isSuccess()) {
                SdkFileDescriptor sdkFileDescriptor = (SdkFileDescriptor) response.getResponseData();
                SLFile tempLocalFile = new SLFile(sdkFileDescriptor.getWriteFilePath());
                // The file produced by writeFile is uploaded, under newFileName when one is given,
                // and the descriptor is closed afterwards.
                slCloudAPIResponse = destFolder.uploadFile(context, tempLocalFile, true, newFileName);
                sdkFileDescriptor.close();
            } else {
                slCloudAPIResponse = new SLCloudAPIResponse(response.getErrorCode());
            }
        } else {
            String name = newFileName == null ? self.getName() : newFileName;
            SLFile subDir = null;
            // A failure to create the remote folder is returned as is and no children are copied.
            SLCloudAPIResponse cloudAPIResponse = destFolder.createAndGetSubDirectory(context, name);
            if (cloudAPIResponse.isSuccess()) {
                subDir = (SLFile) cloudAPIResponse.getResponseData();
            }
            if (subDir == null) {
                slCloudAPIResponse = cloudAPIResponse;
            } else {
                File[] children = self.listFiles();
                // Starts as success and folds in each child's result through updateFailureCount;
                // the loop does not stop at a failed child, so the remaining children are still
                // copied.
                slCloudAPIResponse = new SLCloudAPIResponse(true, null);
                if (children != null) {
                    for (File child : children) {
                        SLCloudAPIResponse result = null;
                        SLFile childItem = new SLFile(child.getAbsolutePath());
                        if (child.isFile()) {
                            Response response = null;
                            response = SdkFileManager.writeFile(childItem.getAbsolutePath(), null, DDPManager
                                    .getInstance().getDgCipher(), useEncryption);
                            if (response.isSuccess()) {
                                SdkFileDescriptor sdkFileDescriptor = (SdkFileDescriptor) response.getResponseData();
                                SLFile tempLocalFile = new SLFile(sdkFileDescriptor.getWriteFilePath());
                                result = subDir.uploadFile(context, tempLocalFile, true, null);
                                sdkFileDescriptor.close();

                            } else {
                                result = new SLCloudAPIResponse(response.getErrorCode());
                            }
                        } else {
                            // Subfolders recurse with the same deleteSelf, so a moved subfolder
                            // deletes itself once its own copy succeeds.
                            result = copySelfToCloud(context, childItem, subDir, deleteSelf, null);
                        }
                        slCloudAPIResponse.updateFailureCount(result);
                    }
                }
            }
        }
        // The source is deleted only after its upload succeeded; a folder only when no child failed.
        if (slCloudAPIResponse.isSuccess() && deleteSelf) {
            List<SLFile> files = new ArrayList<SLFile>();
            files.add(self);
            deleteFiles(context, files);
        }
        return slCloudAPIResponse;
    }

    @Override
    public boolean isFileObject(SLFile file) {
        // Anything not typed FOLDER counts as a file object.
        return getFileType(file) != FileType.FOLDER;
    }

    @Override
    public String getSize(SLFile file) {

        // Files report a formatted length, or the fixed "0.0MB" when missing or unreadable;
        // folders report the formatted size of their item count.
        if (isFileObject(file)) {
            if (file.fileExists() && file.canRead()) {
                return Util.getFormattedSize(file.length(), true);

            } else {
                return "0.0MB";
            }
        } else {
            return getItemCount(file).getFormattedSize();
        }
    }

    @Override
    public long getFileSizeBytes(SLFile file) {
        File actualFile;

        // Uses the proxy's own mAbsolutePath, not the argument's path; folders and a null path
        // give 0.
        if (isFileObject(file) && mAbsolutePath != null) {
            actualFile = new File(mAbsolutePath);
            if (actualFile.exists() || actualFile.canRead()) {
                return actualFile.length();
            }
        }
        return 0;
    }

    @Override
    public SLCloudAPIResponse uploadFile(Context context, SLFile fileToUpload, SLFile refreshDir, boolean async,
            String newFileName) {
        // Local storage is never an upload target here, so this always returns a generic failure.
        return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
    }

    @Override
    public void updateChildren(Context context, SLFile self, boolean loadImages) {
        // A null listing leaves the existing children untouched; otherwise each listed entry
        // becomes a new SLFile and the list replaces all previous children.
        String[] children = Util.listFiles(getActualFilePath(self));
        if (children == null) {
            return;
        }
        List<SLFile> files = new ArrayList<SLFile>();
        for (String fileName : children) {
            files.add(new SLFile(fileName));
        }
        self.setChildren(files);
    }

    @Override
    public boolean isStaleData(Context context, SLFile self) {
        // Always true, so local folders are treated as needing a fresh listing every time.
        return true;
    }

    @Override
    public void updateChildrenOffline(Context context, SLFile self) {
        // Local listing needs no network, so the offline path runs the same listing.
        updateChildren(context, self, true);
    }

    @Override
    public SLFile searchInDirectory(Context context, SLFile searchInFolder, String name, boolean recursive) {
        // Only a direct child is checked. At the root, a default local folder is returned even
        // when it does not exist on disk; any other missing name gives null.
        SLFile file = new SLFile(searchInFolder.getAbsolutePath(), name);
        if (file.fileExists()) {
            return file;
        } else if (searchInFolder.getAbsolutePath().equals(SLFileMgr.getInstance().getRootPath())
                && SLFileMgr.isDefaultLocalFolder(file)) {
            return file;
        }
        return null;
    }

    @Override
    public SLBaseFileModel getBaseItemFromCache(SLFile file) {
        return null;
    }

    @Override
    public SLBaseFileModel getItemOnline(Context context, SLFile localFile) {
        return null;
    }

    @Override
    public boolean isCloudRoot(SLFile file) {
        return false;
    }

    @Override
    public void resetDirUpdateTimeStamp(SLFile file, boolean bOnline) {
    }

    @Override
    public long getInfoModifiedDate(SLFile file) {
        return file.lastModified();
    }

    @Override
    public long getInfoCreatedDate(SLFile file) {
        // java.io.File exposes no creation time, so the last-modified time is reported for both
        // dates.
        return file.lastModified();
    }

    @Override
    public long getInfoLastViewed(SLFile file) {
        return LastViewedInfo.getLong(file.getAbsolutePath());
    }

    @Override
    public String getInfoCreatedBy(Context context, SLFile file) {
        // The file is not consulted; the logged-in session user is reported for every local item.
        return SdkSession.getLoggedInUser();
    }

    @Override
    public void updateLastViewed(SLFile slFile) {
        LastViewedInfo.save(slFile.getAbsolutePath());
    }

    /**
     * Counts the current child list without touching the disk: every child adds to numChildren and
     * folders also to numChildDir, so three files and two folders give 5 and 2.
     */
    public DirectoryInfo getItemCount(SLFile self) {
        DirectoryInfo directoryInfo = new DirectoryInfo();
        List<SLFile> list = self.getChildren();
        for (int i = list.size() - 1; i >= 0; i--) {
            directoryInfo.numChildren++;
            if (!list.get(i).isFileObject()) {
                directoryInfo.numChildDir++;
            }
        }
        return directoryInfo;
    }

    @Override
    public Downloader.Response getImageFileThumbnail(SLFile file, Context context) {
        try {
            // The stream is opened through DgFileInputStream while the content length given to
            // Picasso is the file's length on disk. Any failure, including a missing file, yields
            // null.
            DgFileInputStream is = new DgFileInputStream(file.getAbsolutePath());
            long contentLength = file.length();
            return new Downloader.Response(is, false, contentLength);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isCloudEncryptionON(SLFile file) {
        // Reflects the app-wide local encryption setting; the file argument is not used.
        return DDPManager.getInstance().isLocalEncryptionON();
    }

    @Override
    public String getId(SLFile file) {
        // Local items are identified by this proxy's absolute path, which is the key used in the
        // favorites cache.
        return mAbsolutePath;
    }

    @Override
    public boolean isFavorite(SLFile file) {
        CloudCache cache = getCloudCache();
        return cache.isFavorite(getId(file));
    }

    @Override
    public void setFavorite(SLFile file, boolean flag) {
        CloudCache cache = getCloudCache();
        cache.updateFavoriteStatus(getId(file), flag);
    }

    /**
     * Double-checked lazy creation: the unsynchronized check avoids locking once the cache exists,
     * and createCloudCache rechecks under the class lock so two racing threads build only one
     * instance.
     */
    public static CloudCache getCloudCache() {
        if (sCloudCache == null) {
            sCloudCache = createCloudCache();
        }
        return sCloudCache;
    }

    synchronized private static CloudCache createCloudCache() {
        if (sCloudCache == null) {
            sCloudCache = new CloudCache("Local", SLFileMgr.getInstance().getLocalTopAbsolutePath());
        }
        return sCloudCache;
    }

    /**
     * Hands favorite bookkeeping to the cache: a delete passes only deletedItemId, a rename passes
     * the old and new ids.
     */
    private static void refreshCacheItemIndex(String oldItemId, String deletedItemId, boolean isFileType,
            String newItemId) {
        CloudCache cache = getCloudCache();
        cache.updateFavorites(oldItemId, deletedItemId, isFileType, newItemId);
    }

}
