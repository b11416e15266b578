/*
 * Keeps the app's private file tree in one shared instance, rooted at the context's files
 * directory plus "/root" and at its cache directory. The constructor creates the downloads,
 * documents, photos and browser temp folders. The other methods build absolute paths for the local
 * and cloud-account roots, test where a path belongs, create files and temp files, and tell
 * registered observers about finished writes. The context, the instance, the default-name set and
 * the observer list are static, so every caller shares them. An external "ddg/share" folder
 * receives copies made by getShareFile, and deleteExternalExpiredFiles purges the ones older than
 * four hours.
 */
package com.selnenia.ddpsl.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SLFileMgr {

    private static String TAG = "SLFileMgr";
    public static final String SLFILEMGR_TMP_FOLDER_FILE_MANAGER = "/tmp/fm/";
    public static final String SLFILEMGR_TMP_FOLDER_BROWSER = "/tmp/browser/";
    public static final String SLFILEMGR_BOX = "/box/";
    public static final String SLFILEMGR_PHOTOS = "/photos/";
    public static final String SLFILEMGR_DOCUMENTS = "/documents/";
    public static final String SLFILEMGR_RECOVERED = "/recovered/";
    public static final String SLFILEMGR_DROPBOX_PERSONAL = "dropbox personal";
    public static final String SLFILEMGR_DROPBOX_BUSINESS = "dropbox business";
    public static final String SLFILEMGR_ONEDRIVE = "onedrive";
    public static final String SLFILEMGR_ONEDRIVE_BUSINESS = "onedrive business";
    public static final String SLFILEMGR_GOOGLE_DRIVE = "/google drive/";
    public static final String SLFILEMGR_LOCAL = "/local/";
    public static final String SLFILEMGR_DOWNLOADS = "/downloads/";
    public static final String SLFILEMGR_DROPBOX_PREFIX = "/";
    public static final String SLFILEMGR_ONE_DRIVE_PREFIX = "/";

    /**
     * Replaced in the constructor by filesDir + "/root", which has no trailing slash, so every
     * path constant appended to it must begin with "/".
     */
    private String SLFILEMGR_ROOT = "/root/";
    /**
     * Replaced in the constructor by the cache directory's absolute path, which also has no
     * trailing slash.
     */
    private String SLFILEMGR_CACHE_DIR = "/cache/";
    private static SLFileMgr SLFileMgr_instance = null;
    /**
     * Filled once from the string array resource with lowercased entries, then reused for every
     * later lookup.
     */
    private static Set<String> sAllLocalDefaultNames = null;


    public static final String KEY_FILTER_IMAGE_OR_VIDEO = "image_or_video";
    public static final String KEY_FILTER_IMAGE_ONLY = "imageOnly";

    /**
     * Static and shared by all callers; getInstance(Context) overwrites it even when the instance
     * already exists.
     */
    static Context mContext = null;
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours and fits in int arithmetic before
     * widening to long.
     */
    private static final long EXTERNAL_FILE_EXPIRY_INTERVAL = 4 * 60 * 60 * 1000;
    /**
     * Evaluated once when the class loads.
     */
    private static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private static final String EXTERNAL_DDG_DIR = EXTERNAL_DIR + "/ddg";
    private static final String EXTERNAL_SHARE_DIR = EXTERNAL_DDG_DIR + "/share";

    private SLFileMgr(Context ctx) {
        // Holds the application context rather than the caller's context, so an Activity passed in
        // is not kept by the static field.
        mContext = ctx.getApplicationContext();
        SLFILEMGR_ROOT = mContext.getFilesDir().getAbsolutePath() + "/root";
        SLFILEMGR_CACHE_DIR = mContext.getCacheDir().getAbsolutePath();

        // For example, a files dir of "/data/x/files" gives "/data/x/files/root/downloads/".
        initFolders(SLFILEMGR_ROOT + SLFILEMGR_DOWNLOADS);
        initFolders(SLFILEMGR_ROOT + SLFILEMGR_DOCUMENTS);
        initFolders(SLFILEMGR_ROOT + SLFILEMGR_PHOTOS);

        // init tmp folder
        initCacheFolders();
    }

    private SLFileMgr() {
    }

    private void initCacheFolders() {
        initFolders(getTempFolderPath() + SLFILEMGR_TMP_FOLDER_BROWSER);
    }

    /**
     * Does nothing on null or empty input, and also returns when the path already exists; an
     * existing plain file at that path is only logged, not replaced.
     */
    public void initFolders(String folderPath) {
        if (folderPath == null || folderPath.length() < 1) {
            // Nothing to do
            return;
        }
        File dir = new File(folderPath);
        if (dir.exists()) {
            if (dir.isFile()) { // Already an existing file with the same name
                Log.e(TAG, "Failed to create folder: " + folderPath +
                        ", file with same name already exists");
            }
            return;
        }
        // Do another check, we might lose races
        if (!dir.mkdirs() && !dir.isDirectory()) {
            // Reached only when mkdirs failed and no directory exists, because the isDirectory
            // check accepts a folder that another caller created at the same moment.
            Log.w(TAG, "Failed to create folder " + folderPath);
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Only the first call builds the instance and its paths; later calls just swap the static
     * context, and the root and cache paths from the first context stay in place.
     */
    public static SLFileMgr getInstance(Context context) {
        if (SLFileMgr_instance == null) {
            SLFileMgr_instance = new SLFileMgr(context);
        } else {
            Log.i(TAG, "Already have an instance replacing");
            mContext = context.getApplicationContext();
        }
        return SLFileMgr_instance;
    }

    /**
     * Falls back to SLAppState's context when no caller has built the instance yet.
     */
    public static SLFileMgr getInstance() {
        if (SLFileMgr_instance == null) {
            SLFileMgr_instance = new SLFileMgr(SLAppState.getContext());
        }
        return SLFileMgr_instance;

    }

    /**
     * When sysAbsolutePath is false, both names are appended to the root, so they should begin
     * with "/". The method returns true or throws IOException.
     */
    public boolean copyFile(String srcFilename, String dstFilename, boolean sysAbsolutePath)
            throws IOException {
        File srcFile;
        File dstFile;

        if (sysAbsolutePath) {
            srcFile = new File(srcFilename);
            dstFile = new File(dstFilename);
        } else {
            srcFile = new File(SLFILEMGR_ROOT + srcFilename);
            dstFile = new File(SLFILEMGR_ROOT + dstFilename);
        }

        // If source is a file, copy to dst is done through a simple file copy
        if (srcFile.isDirectory()) {
            FileUtils.copyDirectory(srcFile, dstFile);
        } else {
            FileUtils.copyFile(srcFile, dstFile);
        }
        return true;
    }

    public String getDownloadsRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_DOWNLOADS;
    }

    public String getDocumentsRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_DOCUMENTS;
    }

    public String getPhotosRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_PHOTOS;
    }

    public String getBoxRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_BOX;
    }

    /**
     * The prefix is "/", so an account name of "onedrive" gives root + "/onedrive" with no
     * trailing slash.
     */
    public String getOneDriveRootAbsolutePath(String account_name) {
        return getRootPath() + SLFILEMGR_ONE_DRIVE_PREFIX + account_name;
    }

    public String getRecoveredRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_RECOVERED;
    }

    public String getDropboxRootAbsolutePath(String account_name) {
        return getRootPath() + SLFILEMGR_DROPBOX_PREFIX + account_name;
    }

    public String getGoogleDriveRootAbsolutePath() {
        return getRootPath() + SLFILEMGR_GOOGLE_DRIVE;
    }

    /**
     * The "Top" paths sit directly under filesDir, beside the "root" folder and not inside it, for
     * example filesDir + "/box/" rather than filesDir + "/root/box/".
     */
    public String getBoxTopAbsolutePath() {
        return mContext.getFilesDir().getAbsolutePath() + SLFILEMGR_BOX;
    }

    public String getGoogleDriveTopAbsolutePath() {
        return mContext.getFilesDir().getAbsolutePath() + SLFILEMGR_GOOGLE_DRIVE;
    }

    public String getDropboxTopAbsolutePath(String account_name) {
        return mContext.getFilesDir().getAbsolutePath() + SLFILEMGR_DROPBOX_PREFIX + account_name;
    }

    public String getOnedriveTopAbsolutePath(String account_name) {
        return mContext.getFilesDir().getAbsolutePath() + SLFILEMGR_ONE_DRIVE_PREFIX + account_name;
    }

    public String getLocalTopAbsolutePath() {
        return mContext.getFilesDir().getAbsolutePath() + SLFILEMGR_LOCAL;
    }

    /**
     * Removes one trailing slash, then compares case-insensitively with the two Dropbox account
     * roots, which have no trailing slash.
     */
    public boolean isDropboxRoot(String absPath) {
        String path = absPath;
        if (path.endsWith("/")) {
            // remove trailing slash
            path = path.substring(0, path.length() - 1);
        }

        if (path.equalsIgnoreCase(getDropboxRootAbsolutePath(SLFILEMGR_DROPBOX_PERSONAL))) {
            return true;
        }
        if (path.equalsIgnoreCase(getDropboxRootAbsolutePath(SLFILEMGR_DROPBOX_BUSINESS))) {
            return true;
        }
        return false;
    }

    public boolean isOneDriveRoot(String absPath) {
        String path = absPath;
        if (path.endsWith("/")) {
            // remove trailing slash
            path = path.substring(0, path.length() - 1);
        }

        if (path.equalsIgnoreCase(getOneDriveRootAbsolutePath(SLFILEMGR_ONEDRIVE))) {
            return true;
        }
        if (path.equalsIgnoreCase(getOneDriveRootAbsolutePath(SLFILEMGR_ONEDRIVE_BUSINESS))) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isDropboxRoot, this match is case-sensitive on absPath, against the lowercased
     * account root, so the path's root part must already be in lowercase.
     */
    public boolean isDropboxFile(String absPath) {
        if (absPath.startsWith(getDropboxRootAbsolutePath(SLFILEMGR_DROPBOX_PERSONAL).toLowerCase())) {
            // dropbox personal file
            return true;
        }

        if (absPath.
                startsWith(getDropboxRootAbsolutePath(SLFILEMGR_DROPBOX_BUSINESS).toLowerCase())) {
            // dropbox business file
            return true;
        }
        return false;
    }

    public boolean isOneDriveFile(String absPath) {
        if (absPath.startsWith(getOneDriveRootAbsolutePath(SLFILEMGR_ONEDRIVE).toLowerCase())) {
            // onedrive personal file
            return true;
        }

        if (absPath.
                startsWith(getOneDriveRootAbsolutePath(SLFILEMGR_ONEDRIVE_BUSINESS).toLowerCase())) {
            // onedrive business file
            return true;
        }
        return false;
    }

    /**
     * Removes only as many characters as the root path has and never compares them with the root,
     * so the result is meaningful only for paths under the root. For example, root "/d/files/root"
     * and "/d/files/root/documents/a.txt" give "/documents/a.txt". A null path, or one no longer
     * than the root, gives null.
     */
    public String getRelativePath(String absolutePath) {
        int strip = getRootPath().length();
        return (absolutePath != null) ? (strip >= absolutePath.length()) ? null :
                absolutePath.substring(strip) : null;
    }

    public String getRootPath() {
        return SLFILEMGR_ROOT;
    }

    public String getTempFolderPath() {
        return SLFILEMGR_CACHE_DIR;
    }

    /**
     * Yields cacheDir + "/tmp/fm/".
     */
    public String getFileBrowserTempFolderPath() {
        return SLFILEMGR_CACHE_DIR + SLFILEMGR_TMP_FOLDER_FILE_MANAGER;
    }

    /**
     * True for anything under the cache directory's "/tmp/" folder or under the root folder.
     */
    public boolean isSLCreatedFile(String absoluteFilePath) {
        return absoluteFilePath.startsWith(SLFILEMGR_CACHE_DIR + "/tmp/")
                || absoluteFilePath.startsWith(getRootPath() + "/");
    }

    public static boolean isDefaultFolder(SLFile file) {
        return file.isCloudRoot() || isDefaultLocalFolder(file);
    }

    /**
     * Appends "/" because the default-folder getters end with a slash. The comparison ignores
     * case, and the path getters come from the no-argument getInstance.
     */
    public static boolean isDefaultLocalFolder(File file) {
        String path = file.getAbsolutePath() + "/";
        SLFileMgr sl = getInstance();
        return path.equalsIgnoreCase(sl.getDocumentsRootAbsolutePath())
                || path.equalsIgnoreCase(sl.getDownloadsRootAbsolutePath())
                || path.equalsIgnoreCase(sl.getPhotosRootAbsolutePath())
                || path.equalsIgnoreCase(sl.getRecoveredRootAbsolutePath());
    }

    /**
     * Lowercases the name to match the lowercased set, so the test ignores case.
     */
    public static boolean isRestrictedFileName(String pName, Context context) {
        Set<String> list = getAllLocalDefaultFolderNames(context);
        return list.contains(pName.toLowerCase());
    }

    /**
     * Built only on the first call; contexts passed in later calls are ignored.
     */
    private static Set<String> getAllLocalDefaultFolderNames(Context context) {
        if (sAllLocalDefaultNames == null) {
            sAllLocalDefaultNames = new HashSet<>();
            String[] nams = context.getResources().getStringArray(R.array.Default_folder_names);
            for (String nam : nams) {
                sAllLocalDefaultNames.add(nam.toLowerCase());
            }
        }
        return sAllLocalDefaultNames;
    }

    /**
     * The directory is relative to the root and should begin with "/". The method returns null
     * when createNewFile returns false.
     */
    public SLFile createFile(String directory, String fileName) throws IOException {

        // Create parent directories (when if first time on a new tablet)
        SLFile dir = new SLFile(SLFILEMGR_ROOT + directory);
        dir.mkdirs();

        SLFile file = new SLFile(SLFILEMGR_ROOT + directory, fileName);
        if (file.createNewFile()) {
            return file;
        }
        return null;
    }

    /**
     * The file path joins directory and fileName with no separator, so directory must end with
     * "/", for example "/tmp/browser/". Any existing file there is deleted first so that a new one
     * is created.
     */
    public SLFile createTempFile(String directory, String fileName) throws IOException {
        // Create parent directories (when if first time on a new tablet)
        SLFile dir = new SLFile(getTempFolderPath() + directory);
        dir.mkdirs();

        SLFile file = new SLFile(getTempFolderPath() + directory + fileName);
        file.delete();

        if (file.createNewFile()) {
            return file;
        }
        return null;
    }

    /**
     * Each call makes a fresh random UUID folder under the app's external Music directory, so
     * equal file names never collide. The result of createNewFile is not checked.
     */
    public File createTempMediaFile(String fileName) throws IOException {
        // add UUID to avoid naming collisions
        File mediaDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        String tempMediaDirName = mediaDir.getAbsolutePath() + "/" +
                UUID.randomUUID().toString();
        File tempMediaDir = new File(tempMediaDirName);
        tempMediaDir.mkdirs();
        File tempMediaFile = new File(tempMediaDirName, fileName);
        tempMediaFile.createNewFile();
        return tempMediaFile;
    }

    /**
     * Deletes the whole app-specific external Music and Pictures directories, including every UUID
     * folder from createTempMediaFile.
     */
    public void cleanTempMediaFiles() {
        File mediaDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        File pictureDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        FileUtils.deleteQuietly(mediaDir);
        FileUtils.deleteQuietly(pictureDir);
    }

    // File Observer
    private static List<FileObserver> mObserver = new ArrayList<FileObserver>();

    /**
     * Called by notifyFileWriteOperationCompleted for each registered observer.
     */
    public interface FileObserver {
        void onFileWriteOperationCompleted(String folderPath, String fileName);
    }

    /**
     * Skips an observer that the list already contains by equals, so no observer is registered
     * twice.
     */
    public void addObserver(FileObserver observer) {
        if (!mObserver.contains(observer)) {
            mObserver.add(observer);
        }
    }

    /**
     * Calls the observers synchronously on the caller's thread, in the order they were added; the
     * list is static, so it is shared across all callers.
     */
    public void notifyFileWriteOperationCompleted(String folderPath, String fileName) {
        for (FileObserver observer : mObserver) {
            observer.onFileWriteOperationCompleted(folderPath, fileName);
        }
    }

    /**
     * Implements logic to delete expired share files
     */
    public void deleteExternalExpiredFiles() {
        // May receive null when the share folder cannot be created, and scanAndDeleteFiles then
        // returns at once.
        File dir = createExternalShareDirectory();
        scanAndDeleteFiles(dir);
    }

    /**
     * Iterates over directory and deletes expired files if expired.
     * Expiry is considered 4 hours from the last modification of the file.
     * @param dir directory to scan
     */
    private void scanAndDeleteFiles(File dir) {

        if (dir == null || !dir.isDirectory()) {
            // Invalid directory
            return;
        }

        // Checks only the entries directly in the folder; a subfolder is judged by its own
        // last-modified time.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // For example, a file modified at T is deleted on the first scan at or after T +
            // 14,400,000 ms.
            if (files[i].lastModified() + EXTERNAL_FILE_EXPIRY_INTERVAL <= System.currentTimeMillis()) {
                files[i].delete();
            }
        }
    }

    /**
     * Uses mkdir, not mkdirs, so the ddg folder is created first and the share folder inside it
     * second; if either step fails, the method returns null.
     */
    private File createExternalShareDirectory() {
        File ddgDir = new File(EXTERNAL_DDG_DIR);
        if (!ddgDir.exists()) {
            if (!ddgDir.mkdir()) {
                // Failed to create directory
                return null;
            }
        }

        File shareDir = new File(EXTERNAL_SHARE_DIR);
        if (!shareDir.exists()) {
            if (!shareDir.mkdir()) {
                // Failed to create directory
                return null;
            }
        }
        return shareDir;
    }

    /**
     * Used to get file in share directory outside the secure container.
     */
    public File getShareFile(SLFile file) {
        File dir = createExternalShareDirectory();
        if (dir == null) {
            return null;
        }

        // Copy contents of file in /share directory
        try {
            SdkFileDescriptor sdkFileDescriptor;

            // Calls SdkFileManager.writeFile on the file's path with the DDP cipher and the
            // root-encryption policy. A failed response ends the method with null, and a
            // successful one carries the SdkFileDescriptor used below.
            Response result =
                    SdkFileManager.writeFile(file.getAbsolutePath(), null,
                            DDPManager.getInstance().getDgCipher(), DdgMobilePolicy.getRootEncryption());
            if (result.isSuccess()) {
                sdkFileDescriptor = (SdkFileDescriptor) result.getResponseData();
            } else {
                return null;
            }

            File tempFile = new File(sdkFileDescriptor.getWriteFilePath());
            // The share copy takes the name of the descriptor's write file, not the SLFile's name.
            File shareFile = new File(EXTERNAL_SHARE_DIR, tempFile.getName());
            // Streams the write file through DgFileInputStream into the share folder, and
            // FileOutputStream replaces any file already at that name.
            try (DgFileInputStream dis = new DgFileInputStream(tempFile)) {
                try (FileOutputStream shareFOS =
                             new FileOutputStream(shareFile)) {
                    IOUtils.copy(dis, shareFOS);
                    shareFOS.flush();
                }
            } finally {
                // Closed after both streams are closed, whether or not the copy succeeded.
                sdkFileDescriptor.close();
            }
            return shareFile;

        } catch (FileNotFoundException e) {
            // Both catch blocks only print the stack trace, so a copy failure ends in the null
            // return below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getExternalShareDir() {
        return EXTERNAL_SHARE_DIR;
    }
}
