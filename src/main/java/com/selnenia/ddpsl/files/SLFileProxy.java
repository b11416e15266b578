package com.selnenia.ddpsl.files;

import android.app.Activity;
import android.content.Context;

import com.selnenia.ddgmobilesdk.OpenFileCallback;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.utility.Utils;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Per-file state and operations for one storage backend. Cloud operations are abstract. The
 * defaults here act as a remote, editable, self-owned file that is never offline and has no
 * children.
 */
public abstract class SLFileProxy {

    protected String mFilename = null;
    protected String mFileExt = null;
    protected String mAbsolutePath = null;

    protected FileType mType = null;
    protected SLBaseFileModel mBaseItem;
    protected boolean isXen = false;

    /**
     * Performs necessary initialization
     *
     * @param absolutePath complete path of the file
     */
    public void init(String absolutePath) {
        // A null or empty path leaves every field unset, so getExtension then returns null.
        if (absolutePath == null || absolutePath.length() == 0) {
            return;
        }
        // Holds the full path until getFilename replaces it with the bare name.
        mFilename = absolutePath;
        isXen = SdkUtils.isXenFile(mFilename);
        // For Xen files the extension comes from SdkUtils rather than from the last dot of the
        // path.
        if (isXen) {
            mFileExt = SdkUtils.getActualExtensionOfXenFile(absolutePath);
        } else {
            mFileExt = Utils.exactPostfix(absolutePath, ".");
        }
        //Files and their extensions are case agnostic
        if (mFileExt != null) {
            mFileExt = mFileExt.toUpperCase();
        }
    }

    /**
     * @return a value that can be used to uniquely identify the file
     */
    public abstract String getId(SLFile file);

    /**
     * @return the filename
     */
    public String getFilename(SLFile file) {
        if (mBaseItem != null) {
            mFilename = mBaseItem.getName();
        } else {
            mFilename = file.getName();
        }

        return (mFilename != null) ? mFilename : "";
    }

    /**
     * Sets the filename
     */
    public void setFilename(String fileName) {
        // Ignored until init or getFilename has set a non-empty name, so an early call has no
        // effect.
        if (mFilename == null || mFilename.isEmpty()) {
            return;
        }
        mFilename = fileName;
    }

    /**
     * @return the file extension as begins after the last occurrence of '.'
     */
    public String getExtension() {
        return mFileExt;
    }

    /**
     * Set actual file path in storage.
     * Used for temp application-specific view files.
     *
     * @param path File path in storage.
     */
    public void setActualFilePath(String path) {
        mAbsolutePath = path;
    }

    /**
     * @return the absolute path to the file
     * for Temp view files returns path to actual file in  application-specific storage.
     */
    public String getActualFilePath(SLFile file) {
        return mAbsolutePath;
    }

    /**
     * @return the file type (FileTypeImage, FileTypeText, FileTypePdf, FileTypeMsWord,
     * FileTypeExcel, Unsupported perhaps should be in files.java
     */
    public FileType getFileType(SLFile file) {
        return mType;
    }

    /**
     * @return the working directory of this file
     */
    public String getWorkingDirectory(SLFile file) {
        return file.getAbsolutePath();
    }

    /**
     * @return the size of a file
     */
    public abstract String getSize(SLFile file);

    /**
     * @return the exact size of a file in bytes
     */
    public long getFileSizeBytes(SLFile file) {
        // Returns 0 when no model is loaded, which looks the same as an empty file.
        long fileSize = 0;
        if (mBaseItem != null) {
            fileSize = mBaseItem.getFileSizeInBytes();
        }
        return fileSize;
    }

    /**
     * @return Date the file was last modified on the cloud
     */
    public long getInfoModifiedDate(SLFile file) {
        // Returns 0 when no model is loaded.
        long modifiedDateInMillis = 0;
        if (mBaseItem != null) {
            modifiedDateInMillis = mBaseItem.getDateModifiedAt();
        }
        return modifiedDateInMillis;
    }

    /**
     * @return Date the file was created on the cloud
     */
    public long getInfoCreatedDate(SLFile file) {
        // Returns 0 when no model is loaded.
        long createdDateInMillis = 0;
        if (mBaseItem != null) {
            createdDateInMillis = mBaseItem.getDateCreatedAt();
        }
        return createdDateInMillis;
    }

    /**
     * @return Date the file was last viewed on the cloud
     */
    public abstract long getInfoLastViewed(SLFile file);

    /**
     * @return Email of the user who created the file
     */
    public abstract String getInfoCreatedBy(Context context, SLFile file);

    /**
     * Sets the parent of the given file
     */
    public void getParent(SLFile file) {
        file.setSLParent(new SLFile(file.getParent()));
    }

    /**
     * @return true if file is encrypted
     */
    public boolean isXen() {
        return isXen;
    }

    /**
     * @return a decorative path manifesting the hierarchy of the cloud storage
     */
    public String getDecorativePath(SLFile file) {
        return "";
    }

    /* CLOUD RELATED OPERATIONS */

    /**
     * @return whether file is favorite
     */
    public abstract boolean isFavorite(SLFile file);

    /**
     * Set file favorite state
     *
     * @param favorite true for favorite
     */
    public abstract void setFavorite(SLFile file, boolean favorite);

    /**
     * @return whether or not the file is available offline
     */
    public boolean isAvailableOffline(SLFile file) {
        return false;
    }

    /**
     * @return whether the underlying item is a file, falling back to the local file
     */
    public boolean isFileObject(SLFile file) {
        // The catch also covers a null mBaseItem, which then falls back to the local file.
        try {
            return mBaseItem.isFile();
        } catch (Exception e) {
            return file.isFile();
        }
    }

    public boolean fileExists(SLFile file) {
        return file.exists();
    }

    /**
     * @return true if the cached item is missing or its downloaded etag differs from the online one
     */
    public boolean isUpdateAvailable(Context context, SLFile file) {
        // Any missing data counts as an update. Returning false needs both items, an online etag,
        // and a match with the cached downloaded etag. This makes a getItemOnline call every time.
        SLBaseFileModel onlineItem = getItemOnline(context, file);
        SLBaseFileModel cachedItem = getBaseItemFromCache(file);
        return cachedItem == null || onlineItem == null || onlineItem.getEtag() == null
                || !onlineItem.getEtag().equals(cachedItem.getDownloadedEtag());
    }

    /**
     * downloads the file and stores in local app-private storage
     */
    public void downloadFile(Context context, SLFile file, boolean encrypt,
                             SLOperationObserver observer) {
        // The default only reports completion with a single null result, so callers waiting on the
        // observer still proceed.
        if (observer != null) {
            observer.onFinished(new Object[]{null});
        }
    }

    /**
     * downloads the file and stores in local app-private storage
     */
    public void downloadFileBlocking(Context context, SLFile file,
                                     SLOperationObserver observer) {
        if (observer != null) {
            observer.onFinished(new Object[]{null});
        }
    }

    /**
     * downloads the file base FileModel representation
     */
    public abstract SLBaseFileModel getItemOnline(Context context, SLFile file);

    /**
     * @return the file base FileModel
     */
    public final SLBaseFileModel getItem() {
        return mBaseItem;
    }

    /**
     * gets the file base FileModel from cache
     */
    public abstract SLBaseFileModel getBaseItemFromCache(SLFile file);

    /**
     * @return the file base FileModel
     */
    public SLBaseFileModel getBaseItem(SLFile file) {
        return mBaseItem;
    }

    /**
     * create a copy for this file in the specified folder
     */
    public abstract void copyFile(Context context, SLFile file, SLFile targetParent,
                                  String newName, SLOperationObserver observer);

    /**
     * moves the file
     */
    public abstract void moveFile(Context context, SLFile file, SLFile targetParent,
                                  String newName, SLOperationObserver observer);

    /**
     * deletes the file from storage
     */
    public final boolean deleteFiles(Context context, List<SLFile> fileslist) {
        // Passes false for removeLastDirNameCache. The three-argument default returns false, so
        // subclasses must override that form.
        return deleteFiles(context, fileslist, false);
    }

    public boolean deleteFiles(Context context, List<SLFile> fileslist, boolean removeLastDirNameCache) {
        return false;
    }

    /**
     * renames the file
     */
    public abstract String renameFile(Context context, SLFile file, String newName);

    public List<SLFile> getChildrenToDownload(Context context, SLFile file) {
        return null;
    }

    /**
     * Copies this file to a local target path
     *
     * @param targetPath Include file name with extension
     * @throws IOException
     */
    public abstract void copySelfToLocal(Context context, SLFile file,
                                         File targetPath, boolean needCheckBeforeDownloading) throws IOException;

    /**
     * Move local source file to cloud storage of this file system updating the implementation
     * and persisted data structures regarding the content
     * @param source the source file
     * @return the response of the operation
     */
    public abstract SLCloudAPIResponse copySelfToCloud(Context context, SLFile file,
                                                       SLFile source,
                                                       boolean decryptOnUpload,
                                                       String action)
            throws IOException;

    /**
     * @param context       the context used to log in
     * @param file          the target folder to create the new folder in
     * @param fileName      the new folder's name
     */
    public abstract SLCloudAPIResponse createAndGetSubDirectory(Context context, SLFile file,
                                                                String fileName);

    /**
     * @param context context used to log in
     * @param file    the target parent to create the new folder in
     * @param path    where to create new folder
     *                returns  the name of the folder created
     */
    public abstract String createFolder(Context context, SLFile file, String path);

    /**
     * Synchronous implementation to load a thumbnail for the underlying document from
     * cloud/network into a temp file, this call will be made before an image is being decrypted for
     * viewing
     */

    public Downloader.Response getImageFileThumbnail(SLFile file, Context ctx) {
        return null;
    }

    public abstract boolean isCloudRoot(SLFile file);

    public abstract boolean isCloudEncryptionON(SLFile file);

    public List<SLFile> getChildren() {
        return null;
    }

    public abstract void updateChildren(Context context, SLFile file, boolean procStaleData);

    public abstract void updateChildrenOffline(Context context, SLFile file);

    public abstract boolean isStaleData(Context context, SLFile file);

    /**
     * Open a file.
     * @param file     - File to be opened.
     * @param activity - Context to be used to open the file.
     */
    public void openFileToEdit(Activity activity, SLFile file, OpenFileCallback callback) {
        // Non-editable types fall back to view mode. Both modes record the last view first and
        // pass the path relative to the root, which is null for a path not longer than the root.
        if (!isEditable()) {
            openFileToView(activity, file, callback);
        } else {
            updateLastViewed(file);
            SLAppLauncher.openFileToEdit(activity,
                    SLFileMgr.getInstance().getRelativePath(file.getActualFilePath()), callback);
        }
    }

    public void openFileToView(Activity activity, SLFile file, OpenFileCallback callback) {
        updateLastViewed(file);
        SLAppLauncher.openFileToView(activity,
                SLFileMgr.getInstance().getRelativePath(file.getActualFilePath()), callback);
    }

    /**
     * checks to see if the file can be opened in the given application
     */
    public boolean canOpenInApplication(Activity activity, SLFile file, boolean isView) {
        return true;
    }

    public abstract void updateLastViewed(SLFile file);

    public boolean isSelfOwned() {
        return true;
    }

    public boolean isSharedFolder() {
        return false;
    }

    /**
     * @return if the file type allows for edit approach
     * */
    public boolean isEditable() {
        return true;
    }

    /**
     * @return if the file is stored remotely
     */
    public boolean isRemote() {
        return true;
    }

    public boolean isAuthenticated(Context context, SLFile file, boolean noUI) {
        return true;
    }

    public abstract void resetDirUpdateTimeStamp(SLFile file, boolean noUI);

    public abstract SLCloudAPIResponse uploadFile(Context context, SLFile file,
                                                  SLFile destinationFolder,
                                                  boolean encrypt,
                                                  String action);

    public abstract SLFile searchInDirectory(Context context, SLFile file, String query,
                                             boolean recursive);

    public boolean saveForOffline(Context context, SLFile file) {
        return false;
    }

    public boolean removeFromOffline(Context context, SLFile file) {
        return false;
    }
}
