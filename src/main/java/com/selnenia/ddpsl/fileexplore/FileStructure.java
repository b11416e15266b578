/*
 * Builds an in-memory tree of SLFile nodes under a root path, and handles finished file writes by
 * sending the written path to the matching cloud service. getFileStructure first clears the
 * session of any cloud provider whose config is disabled but which is still authenticated, then
 * walks the directories recursively. The shared observer records an upload/delete path pair in
 * NgdsUpgradeInfo and calls triggerFileChange, which hands a XenUpgradeHandler to the service.
 * When the service reports success, the handler deletes the old file on a background thread. The
 * observer reads sContext, which getObserver sets, so getObserver has to be called before the
 * observer can use a context.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.FileSecurityUtils;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.model.NgdsUpgradeInfo;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileStructure {

    /**
     * Context from the most recent getObserver call; the static observer uses it for routing and
     * UI refresh.
     */
    private static Context sContext;
    private static String TAG = FileStructure.class.getSimpleName();
    /**
     * Root of the most recently built tree; each getFileStructure call replaces it.
     */
    private static SLFile sRoot;

    /**
     * Providers are checked in a fixed order (Dropbox, Box, OneDrive, Google Drive) and the first
     * match wins. Box and Google Drive are matched by absolute-path prefix. A path that matches no
     * provider only causes work when a delete path is pending: the old file is then removed at
     * once if the uploaded file is local and exists.
     */
    public static void triggerFileChange(Context context, String uploadPath, boolean offline) {
        // Non-null only when a pair was recorded for this upload path, as the observer does before
        // calling here.
        final String deletePath = NgdsUpgradeInfo.getDeletePath(uploadPath);
        XenUpgradeHandler xenUpgradeHandler = new XenUpgradeHandler(context, uploadPath, deletePath);
        if (SLFileMgr.getInstance().isDropboxFile(uploadPath)) {
            DropboxService.onFileChanged(context, uploadPath, offline, xenUpgradeHandler);
        } else if (uploadPath.startsWith(SLFileMgr.getInstance().getBoxRootAbsolutePath())) {
            BoxService.onFileChanged(context, uploadPath, offline, xenUpgradeHandler);
        } else if (SLFileMgr.getInstance().isOneDriveFile(uploadPath)) {
            OneDriveService.onFileChanged(context, uploadPath, offline, xenUpgradeHandler);
        } else if (uploadPath.startsWith(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath())) {
            GoogleDriveService.onFileChanged(context, uploadPath, offline, xenUpgradeHandler);
        } else if (deletePath != null)
        {
            SLFile uploadFile = new SLFile(uploadPath);
            if (!uploadFile.isRemote() && uploadFile.fileExists()) {
                deleteXenPostNgdsUpgrade(context, deletePath, uploadPath);
            }
        }
    }

    /**
     * Returns null for a null or empty path. Past that check generateTree cannot return null, so
     * sRoot is safe to dereference below.
     */
    public static SLFile getFileStructure(String rootPath) {
        if (rootPath == null || rootPath.length() < 1 )
            return null;
        Context context = SecureLifecycleApp.getContext();
        SLSettingsMgr settingsMgr = SLSettingsMgr.getInstance();
        // Each of the six checks clears a provider's session when that provider is disabled in
        // settings but still holds an authentication, so its entries drop out of the tree built
        // next.
        if (!settingsMgr.getBoxConfig().isEnabled() && BoxService.isAuthenticated(SecureLifecycleApp.getContext(), false)) {
            BoxService.clearBoxSession(context);
        }
        if (!settingsMgr.getDropboxBusinessConfig().isEnabled() &&
                DropboxFileProxy.isBusinessAuthenticated()) {
            DropboxService.clearDropboxSession(context, "dropbox business");
        }
        if (!settingsMgr.getDropboxPersonalConfig().isEnabled() &&
                DropboxFileProxy.isPersonalAuthenticated()) {
            DropboxService.clearDropboxSession(context, "dropbox personal");
        }
        if (!settingsMgr.getGoogleDriveConfig().isEnabled() &&
                GoogleDriveService.isAuthenticated(context, false)) {
            GoogleDriveService.clearGoogleDriveSession(context);
        }
        if (!settingsMgr.getOneDriveBusinessConfig().isEnabled() &&
                OnedriveFileProxy.isBusinessAuthenticated()) {
            OneDriveService.clearOneDriveSession(context, "onedrive business");
        }
        if (!settingsMgr.getOneDrivePersonalConfig().isEnabled() &&
                OnedriveFileProxy.isPersonalAuthenticated()) {
            OneDriveService.clearOneDriveSession(context, "onedrive");
        }

        sRoot = FileStructure.generateTree(rootPath);

        // The root gets the display label "(Root)/", and its actual path gains a trailing slash,
        // so "/data/x" becomes "/data/x/".
        sRoot.setFilename("(Root)/");
        sRoot.setActualFilePath(rootPath + "/");
        return sRoot;
    }

    public static SLFileMgr.FileObserver getObserver(Context context) {
        sContext = context;
        return FileStructure.observer;
    }

    /**
     * One shared instance; getObserver hands out this same object every time.
     */
    static SLFileMgr.FileObserver observer = new SLFileMgr.FileObserver() {

        @Override
        public void onFileWriteOperationCompleted(String uploadPath, String deletePath) {
            // The pair has to be stored before triggerFileChange, because that method looks the
            // delete path up again by upload path.
            if (deletePath != null) {
                NgdsUpgradeInfo.addPathNgdsUpgrade(uploadPath, deletePath);
            }
            FileStructure.triggerFileChange(sContext, uploadPath, false);
            // The UI is refreshed only when the stored context is the FileExploreMain screen;
            // other contexts get no refresh.
            if (sContext instanceof FileExploreMain)
            {
                ((FileExploreMain)sContext).removeSelectionMode();
                ((FileExploreMain)sContext).onRefresh();
            }
        }
    };

    static private SLFile generateTree(String rootPath) {
        if (rootPath == null) {
            Log.i(TAG, "Fail to generate file structure due to null parameter");
            return null;
        }
        SLFile file = new SLFile(rootPath);
        generateTreeRecursive(file);
        return file;
    }

    /**
     * Depth-first: a file object ends the recursion. Local directories are expanded before being
     * added, and remote entries are never descended into and are kept only if authenticated.
     * Children are sorted with SLFile.comparator before being attached, so each level ends up
     * ordered.
     */
    private static void generateTreeRecursive(final SLFile file) {
        if (file == null) {
            return;
        }
        if (file.isFileObject()) {
            return;
        }

        String[] listFiles = Util.listFiles(file.getAbsolutePath());
        List<SLFile> validFileArrayList = new ArrayList<SLFile>();

        for (String f : listFiles) {
            SLFile slFile = new SLFile(f);
            slFile.setSLParent(file);
            if(slFile.isRemote())
            {
                if (slFile.isAuthenticated(SecureLifecycleApp.getContext(),false))
                    validFileArrayList.add(slFile);
            }
            else
            {
                if(!slFile.isFileObject())
                    generateTreeRecursive(slFile);

                validFileArrayList.add(slFile);
            }
        }

        Collections.sort(validFileArrayList, SLFile.comparator);
        file.setChildren(validFileArrayList);
    }

    /**
     * Does nothing if any argument is null. The one queued task runs on a new pool, and shutdown
     * lets it finish before the threads end. The old file is deleted through its own proxy, and
     * the UI refreshes only if the final status is true.
     */
    private static void deleteXenPostNgdsUpgrade(final Context finalContext, final String oldXenFilePath, final String newPodFilePath){
        if (finalContext != null && oldXenFilePath != null && newPodFilePath != null) {

            ExecutorService executor = Executors.newFixedThreadPool(5 /* number of threads */);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<SLFile> files = new ArrayList<SLFile>();
                        SLFile thisFile = new SLFile(oldXenFilePath);
                        files.add(thisFile);
                        SLFileProxy fileProxy = files.get(0).fileProxy;
                        if (fileProxy != null) {
                            boolean status = fileProxy.deleteFiles(finalContext, files, true);
                            // A second attempt is made only when the first failed, the app is
                            // online and the old file can still be found in its directory. If the
                            // second attempt also fails, the new file is deleted instead, and
                            // status stays false.
                            if(!status && SLAppState.isOnline() && (thisFile.searchInDirectory(finalContext, thisFile.getName(), true) != null)) {
                                status = fileProxy.deleteFiles(finalContext, files, true);
                                if(!status){
                                    // Error in deleting the XenFiles - Try deleting newly created pod file
                                    List<SLFile> podFileList = new ArrayList<SLFile>();
                                    SLFile podFile = new SLFile(newPodFilePath);
                                    podFileList.add(podFile);
                                    fileProxy.deleteFiles(finalContext, podFileList, true);
                                }
                            }
                            if (status && finalContext instanceof FileExploreMain)
                            {
                                ((FileExploreMain)finalContext).onRefresh();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unexpected exception while "  + e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Completion observer given to the cloud services. It carries the paths, and onFinished
     * finishes the upgrade once the new file exists.
     */
    public static class XenUpgradeHandler implements SLOperationObserver {

        private Context mContext;

        private String mUploadPath;

        private String mDeletePath;

        public String getDeletePath() {
            return mDeletePath;
        }

        public XenUpgradeHandler(Context context, String uploadPath, String deletePath)
        {
            mContext = context;
            mUploadPath = uploadPath;
            mDeletePath = deletePath;
        }

        @Override
        public void onFinished(Object... objects) {
            // Only the first argument is examined, and a successful response's data is cast to the
            // File that was written.
            if (objects != null && objects[0] instanceof SLCloudAPIResponse) {
                SLCloudAPIResponse response = (SLCloudAPIResponse) objects[0];
                if (response.isSuccess()) {
                    File xenFile = (File) response.getResponseData();
                    // The delete path is read again rather than reusing the constructor value.
                    // Removing the pair before the delete means a later write to the same upload
                    // path does not repeat the cleanup.
                    mDeletePath = NgdsUpgradeInfo.getDeletePath(mUploadPath);
                    if (mDeletePath != null) {
                        // Favorite and offline flags move from the old path to the new one before
                        // the old file is deleted.
                        FileSecurityUtils.maintainFavoriteOfflineStatus(mDeletePath, xenFile.getAbsolutePath());
                        NgdsUpgradeInfo.removePathNgdsUpgrade(mUploadPath);
                        FileStructure.deleteXenPostNgdsUpgrade(mContext, mDeletePath, xenFile.getAbsolutePath());
                    }
                }
            }
        }

        @Override
        public void onError(String s) {

        }
    }
}
