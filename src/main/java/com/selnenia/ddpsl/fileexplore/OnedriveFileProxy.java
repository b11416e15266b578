/*
 * Adapts a file stored in OneDrive to the app's SLFileProxy operations. Each item is given a
 * local-style path of the form OneDrive root, then item id, then name, and the first directory
 * under the app root names the cloud type ("onedrive" or "onedrive business"). The proxy lazily
 * loads and keeps a cached SLBaseFileModel in mBaseItem, and getId turns that model or the path
 * into the item id. Almost every OneDriveService call is keyed by that id. Listing reads the
 * service cache, copy and move run on a background executor, folder copies recurse child by child,
 * and uploads are recorded in a content provider so a failed upload can be recovered.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.LastViewedInfo;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.onedrive.sdk.extensions.Item;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * One proxy backs one SLFile. The inherited mBaseItem, mType and mAbsolutePath are filled on first
 * use and never cleared here, so later calls see the values from the first successful lookup.
 */
public class OnedriveFileProxy extends SLFileProxy {
    /**
     * Stands for the top of a OneDrive tree in parent ids and in getId. Copy and move translate it
     * to the service's real root id before calling the service.
     */
    public static final String OD_ROOT = "root";

    private static final String TAG = OnedriveFileProxy.class.getSimpleName();

    /**
     * ctor for Onedrive creates the BaseItem
     */
    public OnedriveFileProxy(SLFile file) {
        // mBaseItem is still null here, so getBaseItem looks the item up through getId's
        // path-based rules. A cache miss leaves it null, and a later getBaseItem call retries.
        getBaseItem(file);
        init(getFilename(file));
    }

    /**
     * sets the BaseItem object
     * @param baseItem
     */
    private OnedriveFileProxy(SLBaseFileModel baseItem) {
        // Used when the model is already known, such as service listings, so no cache lookup is
        // made. A null model leaves the proxy without init.
        mBaseItem = baseItem;

        if (mBaseItem != null) {
            init(mBaseItem.getName());
        }
    }

    public static SLFile createSLFileObject(SLBaseFileModel baseItem, String cloudType) {
        // Pairs the derived path with a proxy that already holds the model, so getId and
        // getActualFilePath answer from the model rather than the path.
        return new SLFile(getPathFromOneDriveItem(baseItem, cloudType), new OnedriveFileProxy(baseItem));
    }

    public static String getPathFromOneDriveItem(SLBaseFileModel baseItem, String cloudType) {
        // Example: root path R for cloud "onedrive", id "ABC" and name "a.txt" give "R/ABC/a.txt".
        // The id directory is what lets getId recover "ABC" from a bare path.
        return SLFileMgr.getInstance().getOneDriveRootAbsolutePath(cloudType) + "/" + baseItem.getItemId() + "/" + baseItem.getName();
    }

    /**
     * Maps an SDK Item to the app model. A null item yields an empty model. The created and
     * modified times and createdBy.user are read without checks, so the item must carry them.
     */
    public static SLBaseFileModel createSLBaseFileModel(Item odItem, String cloudType) {
        SLBaseFileModel baseFileModel = new SLBaseFileModel();

        if (odItem != null) {
            baseFileModel.setItemId(odItem.id);
            baseFileModel.setName(odItem.name);
            baseFileModel.setDisplayName(baseFileModel.getName());

            // set the parent id

            String parentId;
            // An item without a parent reference is treated as a child of the root.
            boolean isParentRoot = (odItem.parentReference == null);
            if (isParentRoot) {
                parentId = OD_ROOT;
            } else {
                parentId = odItem.parentReference.id;
            }

            // A parent whose id equals the real root id is also stored as OD_ROOT, so getParent
            // can tell root children apart. Any exception while looking up or comparing leaves
            // parentId as it was.
            try {
                String rootId = OneDriveService.getRootId(cloudType);
                if (rootId.equals(parentId)) {
                    parentId = OD_ROOT;
                }
            } catch (Exception e) {}

            baseFileModel.setParentItemId(parentId);

            baseFileModel.setMimeType(null);
            baseFileModel.setIsFile(odItem.file != null);
            baseFileModel.setDateCreatedAt(odItem.createdDateTime.getTimeInMillis());
            baseFileModel.setDateModifiedAt(odItem.lastModifiedDateTime.getTimeInMillis());
            baseFileModel.setCreatedBy(odItem.createdBy.user.displayName);

            // Size is set only for files, so folders keep the model's default size.
            if (baseFileModel.isFile()) {
                baseFileModel.setFileSizeInBytes(odItem.size);
            }

            // Every OneDrive item is marked editable and self-owned, whatever the SDK reports.
            baseFileModel.setEditable(true);

            baseFileModel.setSelfOwned(true);
            // The cTag is stored as the model's etag.
            baseFileModel.setEtag(odItem.cTag);

            // Get the thumbnail URL if this is a photo
            if (odItem.photo != null && odItem.thumbnails != null) {
                // Takes the small size of the first thumbnail set on the current page. This
                // assumes the page has at least one entry.
                baseFileModel.setThumbnailUrl(odItem.thumbnails.getCurrentPage().get(0).small.url);
            }
        }
        return baseFileModel;
    }

    /**
     * check if authenticated
     * @return
     */
    @Override
    public boolean isAuthenticated(Context context, SLFile file, boolean channelOnline) {
        // The cloud type comes from the file's first directory under the app root, so personal and
        // business accounts are checked separately.
        return OneDriveService.isAuthenticated(context, file.getFirstDirUnderRoot(), channelOnline);
    }

    public static boolean isAuthenticated(Context context, String cloudType) {
        // This static form always passes false for the channel state.
        return OneDriveService.isAuthenticated(context, cloudType, false);
    }

    /**
     * True when the grandparent directory is the OneDrive root, which is the id/name layout.
     * Example: "R/ABC/a.txt" has parent "R/ABC" and grandparent "R", so the answer is true, and
     * getId then uses "ABC".
     */
    public boolean isParentInOneDriveDirectory(SLFile file) {
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        String parentDir = parent.getParent();
        if (parentDir == null) {
            return false;
        }
        return parentDir.equals(SLFileMgr.getInstance().getOneDriveRootAbsolutePath(file.getFirstDirUnderRoot()));
    }

    /**
     * check if the file is directly under onedrive root directory
     * @return
     */
    public boolean isInOneDriveDirectory(SLFile file) {
        // A "/" is appended to both the parent and the root path before comparing.
        String parent = file.getParent();
        if (parent == null) {
            return false;
        }
        // Example: for "R/ABC" the parent "R" becomes "R/", which matches "R/", so an id directory
        // counts as directly under the root.
        parent = parent + "/";
        return parent.equals(SLFileMgr.getInstance().getOneDriveRootAbsolutePath(file.getFirstDirUnderRoot()) + "/");
    }

    public static void startOneDriveLoginFlow(Context context, String cloudType) {
        boolean isEnabled;
        // Only the exact string "onedrive business", ignoring case, selects the business config.
        // Any other value uses the personal config.
        if (cloudType.equalsIgnoreCase("onedrive business")) {
            isEnabled = SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled();
        } else {
            isEnabled = SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled();
        }
        // When the chosen OneDrive config is disabled, the method returns without starting
        // provisioning.
        if (!isEnabled) {
            return;
        }

        // Launch activity responsible for provisioning
        Intent i = new Intent(context, ProvisioningActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final String PROV_METHOD = "PROV_METHOD";
        // The extras tell ProvisioningActivity which method to run. The cloud type is sent under
        // both key_cloud_storage_type and PROV_ROOT.
        i.putExtra(PROV_METHOD, "ONEDRIVE");
        i.putExtra("key_cloud_storage_type", cloudType);
        i.putExtra("PROV_ROOT", cloudType);

        context.startActivity(i);
    }

    /**
     * Update the children
     * @param context
     * @param slFile
     */
    @Override
    public void updateChildrenOffline(Context context, SLFile slFile) {
        // getId returns null when the path fits none of its layouts, and that case lists the root.
        // Only the cache is read, with no network flags passed.
        String parentId = getId(slFile);
        String cloudType = slFile.getFirstDirUnderRoot();
        List<SLBaseFileModel> items= OneDriveService.getCachedChildren(context, cloudType, parentId == null?"root":parentId);
        slFile.setChildren(convertToSLFile(items, slFile.getFirstDirUnderRoot()));
    }
    /**
     * Update the children
     * @param context
     * @param slFile
     * @param channelOnline
     */
    @Override
    public void updateChildren(final Context context, final SLFile slFile, final boolean channelOnline) {
        // With no client for this cloud type, one is created through sign-in, which needs context
        // to be an Activity because of the cast. Children are then set later on a thread-pool
        // AsyncTask, after this method has returned. With an existing client, the listing runs at
        // once on the caller's thread.
        if (OneDriveService.getOneDriveClient(slFile.getFirstDirUnderRoot()) == null) {
            final Activity activity = (Activity) context;
            DefaultCallback callback = new DefaultCallback<Void>(context) {
                @Override
                public void success(Void result) {
                    // The token is saved before the background listing starts.
                    OneDriveService.saveToken(context, slFile.getFirstDirUnderRoot());
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            updateChildrenHelper(context, slFile, channelOnline);
                            return null;
                        }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };


            OneDriveService.createOneDriveClient(activity, callback, slFile.getFirstDirUnderRoot());
        } else {
            updateChildrenHelper(context, slFile, channelOnline);
        }
    }

    private void updateChildrenHelper(Context context, SLFile slFile, boolean channelOnline) {
        String parentId = getId(slFile);
        String cloudType = slFile.getFirstDirUnderRoot();
        // Passes both the app's network state and the channel state, so the service can choose
        // between the cache and a refresh. A null id again lists the root.
        List<SLBaseFileModel> items= OneDriveService.getCachedChildren(context, cloudType, parentId == null?"root":parentId,
                SLAppState.isOnline(), channelOnline);

        slFile.setChildren(convertToSLFile(items, slFile.getFirstDirUnderRoot()));
    }

    @Override
    public void resetDirUpdateTimeStamp(SLFile slFile, boolean isChanged) {
        // With no model, a null path is passed to the cache's reset.
        SLBaseFileModel baseitem = getItem();
        String rootPath = null;
        if (baseitem!= null) {
            rootPath = getItem().getAbsolutePathTillRoot();
        }
        OneDriveService.getCloudCache(slFile.getFirstDirUnderRoot()).resetDirUpdateTimeStamp(rootPath, isChanged);
    }

    @Override
    public boolean isStaleData(Context context, SLFile slFile) {
        String parentId = getId(slFile);
        String cloudType = slFile.getFirstDirUnderRoot();
        // Uses the same id-or-"root" key as the listing methods, so the staleness check matches
        // the children that were listed.
        return OneDriveService.getCloudCache(cloudType).isStaleData(context, parentId==null?"root":parentId);
    }

    /**
     * get the modified UI path for displaying
     * @param slFile
     * @return
     */
    @Override
    public String getDecorativePath(SLFile slFile) {
        return OneDriveService.getDecorativePath(SLAppState.getContext(), slFile.getFirstDirUnderRoot(), slFile.getId());
    }

    /**
     * save the last viewed item
     * @param slFile
     */
    @Override
    public void updateLastViewed(SLFile slFile) {
        // The key "onedrive-" plus the id must match the key read in getInfoLastViewed. A null id
        // gives the key "onedrive-null".
        LastViewedInfo.save("onedrive-" + getId(slFile));
    }

    @Override
    public SLFile searchInDirectory(Context context, SLFile slFile, String displayName, boolean channelOnline) {

        // Goes online only when both the app and the channel are online. Names are compared
        // ignoring case, the first match wins, and null means no list or no match.
        List<SLBaseFileModel> children = OneDriveService.getCachedChildren(context, slFile.getFirstDirUnderRoot(),
                slFile.getId(), SLAppState.isOnline() && channelOnline, false);
        if (children == null){
            return null;
        }
        for (SLBaseFileModel baseItem : children) {
            if(baseItem.getName().equalsIgnoreCase(displayName)) {
                return createSLFileObject(baseItem, slFile.getFirstDirUnderRoot());
            }
        }

        return null;
    }

    /**
     * gets the BaseItem from the cache and sets it to the mBaseItem
     * @return
     */
    @Override
    public SLBaseFileModel getBaseItem(SLFile slFile) {
        // Once a model is found, it is kept and never reloaded. A null result is retried on the
        // next call.
        if (mBaseItem == null) {
            mBaseItem = getBaseItemFromCache(slFile);
        }
        return mBaseItem;
    }

    @Override
    public SLBaseFileModel getItemOnline(Context context, SLFile slFile) {
        // Fetches a fresh model through the service without storing it in mBaseItem.
        SLBaseFileModel model = OneDriveService.getItemById(slFile.getFirstDirUnderRoot(), getId(slFile), false);
        return model;
    }

    /**
     * gets the BaseItem from the cache
     * @return
     */
    @Override
    public SLBaseFileModel getBaseItemFromCache(SLFile slFile) {
        // Keyed by getId, which itself returns the model's id once mBaseItem is set.
        return OneDriveService.getCachedItemById(getId(slFile), slFile.getFirstDirUnderRoot());
    }

    public static boolean isPersonalAuthenticated() {
        // "onedrive" and "onedrive business" are the same cloud-type strings that
        // startOneDriveLoginFlow checks.
        return OneDriveService.isAuthenticated(SecureLifecycleApp.getAppContext(), "onedrive", false);
    }

    public static boolean isBusinessAuthenticated() {
        return OneDriveService.isAuthenticated(SecureLifecycleApp.getAppContext(), "onedrive business", false);
    }

    @Override
    public void getParent(SLFile slFile) {
        String cloudType = slFile.getFirstDirUnderRoot();
        String parentId;

        // The parent of a OneDrive root is the app's root path.
        if (slFile.isOnedriveRoot()) {
            slFile.setSLParent(new SLFile(SLFileMgr.getInstance().getRootPath()));
            return;

        } else {
            // For other items, the service gives the parent id, and OD_ROOT marks a top-level
            // item.
            parentId = OneDriveService.getParentId(cloudType, slFile.getId());
        }

        if (OD_ROOT.equals(parentId)) {
            // The parent of the current file is the OneDrive root - return OneDrive root
            slFile.setSLParent(new SLFile(SLFileMgr.getInstance().getOneDriveRootAbsolutePath(cloudType)));
        } else {
            // Initialize the parent's path
            String parentPath = getFolderPathForId(parentId, cloudType);
            slFile.setSLParent(new SLFile(parentPath));
        }
    }

    /**
     * Utility to get the absolute path for the specified onedrive id
     * @param oneDriveId
     * @return
     */
    public static String getFolderPathForId(String oneDriveId, String cloudType) {
        // Example: id "XYZ" under root R gives "R/XYZ". For such a path
        // isParentInOneDriveDirectory is false, so getId falls through to its name-based branch.
        return SLFileMgr.getInstance().getOneDriveRootAbsolutePath(cloudType) + "/" + oneDriveId;
    }

    @Override
    public long getInfoLastViewed(SLFile slFile) {
        // For the OneDrive root, the last-viewed value is the cloud's last login time. Other items
        // read the value stored by updateLastViewed.
        if (slFile.isOnedriveRoot()) {
            CloudConnectionState.CloudUIItem cloudItem = CloudConnectionState.getInstance(null).new CloudUIItem(slFile.getFirstDirUnderRoot(), CloudConnectionState.CloudItem.ONE_DRIVE, null);
            return cloudItem.getLastLoggedInTimeInMilliseconds();
        } else {
            return LastViewedInfo.getLong("onedrive-" + getId(slFile));
        }
    }

    /**
     * get who created the file
     * @param slFile
     * @param context
     * @return
     */
    @Override
    public String getInfoCreatedBy(Context context, SLFile slFile) {
        // If the creator is unknown, fall back to the logged-in user.
            if (mBaseItem != null && mBaseItem.getCreatedBy() != null) {
                return mBaseItem.getCreatedBy();
            } else {
                return SdkSession.getLoggedInUser();
            }

        }

    @Override
    public SLCloudAPIResponse createAndGetSubDirectory(Context context, SLFile slFile, String foldername) {
        // The folder is created under this folder's id. A successful response whose data is a
        // model is rewrapped as a response carrying the new SLFile. Otherwise the service response
        // is returned unchanged.
        SLCloudAPIResponse response = OneDriveService.createFolder(context, slFile.getFirstDirUnderRoot(), foldername, getId(slFile));
        SLBaseFileModel file = null;
        if (response.isSuccess()) {
            file = (SLBaseFileModel) response.getResponseData();
        }

        if (file != null) {
            SLFile newFile = createSLFileObject(file, slFile.getFirstDirUnderRoot());
            return new SLCloudAPIResponse(true, newFile);
        }
        return response;
    }

    /**
     * Copy one onedrive object to another
     * @param context
     * @param destDir
     * @param slSrcFile
     * @param renameFileWithoutOverwrite
     * @param observer
     */
    @Override
    public void copyFile(Context context, SLFile destDir, SLFile slSrcFile, String renameFileWithoutOverwrite, SLOperationObserver observer) {
        // Copy and move share one routine, and only the delete flag differs.
        copyMoveFiles(context, destDir, slSrcFile, false, renameFileWithoutOverwrite, observer);
    }

    @Override
    public void moveFile(Context context, SLFile destDir, SLFile slSrcFile, String renameFileWithoutOverwrite, SLOperationObserver observer) {
        // The true delete flag makes copyMoveFiles move rather than copy.
        copyMoveFiles(context, destDir, slSrcFile, true, renameFileWithoutOverwrite, observer);
    }

    private void copyMoveFiles(final Context context, final SLFile destDir, final SLFile slSrcFile, final boolean delete, final String renameFileWithoutOverwrite, final SLOperationObserver operationObserver) {
        // Creates a fresh pool for this single task and shuts it down at once. The task still runs
        // to the end, but this method returns immediately and results arrive only through the
        // observer.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This generic error is what the observer receives if the cross-provider copy
                // throws IOException.
                SLCloudAPIResponse response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);

                String destinationCloudType = destDir.getFirstDirUnderRoot();
                // Counts as the same provider only when the source also uses this proxy and both
                // sides share a cloud type. A personal-to-business transfer therefore takes the
                // generic path.
                boolean isCopiedWithSameProvider = ((slSrcFile).fileProxy instanceof OnedriveFileProxy);
                if (isCopiedWithSameProvider) {
                    isCopiedWithSameProvider = slSrcFile.getFirstDirUnderRoot().equals(destinationCloudType);
                }

                String destitemId = getId(destDir);
                // With no destination id, the source's own parent folder is the target.
                if (destitemId == null) {
                    destitemId = slSrcFile.fileProxy.getItem().getParentItemId();
                }
                // Service calls need the real root id, not the OD_ROOT marker.
                if (OD_ROOT.equals(destitemId)) {
                    destitemId = OneDriveService.getRootId(destinationCloudType);
                }

                if ((isCopiedWithSameProvider)) {
                    // Files, and folders that are being moved, are handled by a single service
                    // copy or move. Folders that are only copied are rebuilt child by child.
                    if (slSrcFile.isFileObject() || (delete)) {

                        String srcFileName = null;
                        // The source name is captured only when a new name is given, for the
                        // rename step after a copy.
                        if (renameFileWithoutOverwrite != null) {
                            srcFileName = slSrcFile.getName();
                        }
                        if (delete) {
                            if (renameFileWithoutOverwrite != null) {
                                // A move with a new name goes through copyItem with delete set to
                                // true. Here renameFileWithoutOverwrite is non-null, so the new
                                // name is always used.
                                OneDriveService.copyItem(context, destDir.getFirstDirUnderRoot(), slSrcFile.getId(), (renameFileWithoutOverwrite ==  null)?slSrcFile.getName()
                                        :renameFileWithoutOverwrite, destitemId, operationObserver, delete);
                            } else {
                                // renameFileWithoutOverwrite is null in this branch, so the moved
                                // item keeps its source name.
                                OneDriveService.moveItem(context, destDir.getFirstDirUnderRoot(), slSrcFile.getId(), (renameFileWithoutOverwrite ==  null)?slSrcFile.getName()
                                        :renameFileWithoutOverwrite, destitemId, operationObserver);
                            }
                        } else {
                            // For a copy, the item gets the new name when one is given and
                            // otherwise the source name.
                            OneDriveService.copyItem(context, destDir.getFirstDirUnderRoot(), slSrcFile.getId(), (renameFileWithoutOverwrite ==  null)?slSrcFile.getName()
                                    :renameFileWithoutOverwrite, destitemId, operationObserver, delete);
                        }

                        if (renameFileWithoutOverwrite != null && !(delete)) {
                            // After a renamed copy, renameFile is called on the source with the
                            // name captured before the copy.
                            slSrcFile.renameFile(context, srcFileName);
                        }
                    } else {
                        // A folder copy reports its folded result to the observer from here. The
                        // service calls above receive the observer directly instead.
                        response = copyFolderFromODSource(context, slSrcFile, destDir, renameFileWithoutOverwrite);
                        if (operationObserver != null) {
                            operationObserver.onFinished(response);
                        }
                    }

                } else {
                    try {
                        // For other providers or another cloud type, the source copies itself into
                        // destDir.
                        response = slSrcFile.copySelfToCloud(context, destDir, delete, renameFileWithoutOverwrite);
                        if (operationObserver != null) {
                            operationObserver.onFinished(response);
                        }
                    } catch (IOException e) {
                        if (operationObserver != null) {
                            operationObserver.onFinished(response);
                        }
                    }
                }
            }
        });
        executor.shutdown();
    }

    /**
     * The destination folder is created first, and its failure response is returned if that fails.
     * Children are listed with network access. Subfolders recurse with a null title, so nested
     * folders keep their source names. Each file copy is awaited, and the value returned is the
     * folder-creation response with every child's result folded in.
     */
    private SLCloudAPIResponse copyFolderFromODSource(Context context, SLFile slSrcFile, SLFile destDir, String folderTitle){
        SLCloudAPIResponse res = destDir.createAndGetSubDirectory(context, (folderTitle == null) ? slSrcFile.getName() : folderTitle);
        SLFile createdFile = null;

        if (res.isSuccess()) {
            createdFile = (SLFile) res.getResponseData();
        }

        // Returns the creation response when it carries no SLFile, which covers both failure and
        // success without data.
        if (createdFile == null) {
            return res;
        }

        List<SLBaseFileModel> fileItemList = OneDriveService.getCachedChildren(context, slSrcFile.getFirstDirUnderRoot(),
                slSrcFile.getId(), true, true);
        if (fileItemList == null) {
            // An unavailable listing gives a generic error, and the folder already created is left
            // in place.
            return new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
        }
        for (SLBaseFileModel fileitem : fileItemList) {
            if (fileitem.isFile()) {
                // The copy reports only through its observer, so this worker thread waits for it.
                final SLCloudAPIResponse[] copied = {new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC)};
                // copied[0] starts as a generic error, so an onError callback folds in a failure.
                final CountDownLatch done = new CountDownLatch(1);
                OneDriveService.copyItem(context, slSrcFile.getFirstDirUnderRoot(), fileitem.getItemId(), fileitem.getName(), createdFile.getId(), new SLOperationObserver() {
                    @Override
                    public void onFinished(Object... objs) {
                        copied[0] = (SLCloudAPIResponse) objs[0];
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        done.countDown();
                    }
                }, false);
                try {
                    done.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting. copied[0] may then still hold
                    // the default error.
                    Thread.currentThread().interrupt();
                }
                // Each child's result is folded into the folder-creation response.
                res.updateFailureCount(copied[0]);
            } else {
                // Subfolders are created inside createdFile. The null title keeps their source
                // names.
                res.updateFailureCount(copyFolderFromODSource(context, createSLFileObject(fileitem, slSrcFile.getFirstDirUnderRoot()), createdFile, null));
            }
        }
        return res;
    }

    @Override
    public boolean fileExists(SLFile slFile) {
        // Checks the local filesystem at the id/name path, so it is true only when a local copy
        // exists there.
        return (new File(getActualFilePath(slFile))).exists();
    }

    /**
     *  @return error message
     */
    @Override
    public String createFolder(Context context, SLFile destDir, String folderTitle) {
        // Turns the service result into a user message, with a separate message for an exceeded
        // quota.
        SLCloudAPIResponse folderFile = OneDriveService.createFolder(context, destDir.getFirstDirUnderRoot(), folderTitle, getId(destDir));
        if (folderFile.isSuccess()){
            return context.getString(R.string.remote_folder_create_complete);
        } else if (folderFile.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
            return context.getString(R.string.file_manager_err_quota_exceeded);
        } else {
            return context.getString(R.string.remote_folder_create_failure, folderTitle);
        }
    }

    private boolean createFolderBool(Context context, SLFile destDir, String folderTitle) {
        SLCloudAPIResponse folderFile = OneDriveService.createFolder(context, destDir.getFirstDirUnderRoot(), folderTitle, getId(destDir));
        return (folderFile != null);
    }

    @Override
    public SLCloudAPIResponse uploadFile(Context context, SLFile slfileUpload, SLFile destDir, boolean overwrite, String renameFileWithoutOverwrite) {
        // The recovery record is written before the upload. When offline, the upload is not
        // attempted and ERR_INTERNET_NOT_AVAILABLE is returned.
        saveToRecovery(context, slfileUpload, destDir);
        SLCloudAPIResponse response;
        if (!SLAppState.isOnline()) {
            response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
        } else {
            response = OneDriveService.uploadItem(context, destDir.getFirstDirUnderRoot(), slfileUpload, destDir.getId(), overwrite, false, renameFileWithoutOverwrite);
        }
        // Success or an HMAC validation failure counts as finished: the record and any recovered
        // copy are removed. Any other failure copies the source into the recovered folder.
        updateFileRecoveredStatus(context, slfileUpload, response.isSuccess() || (response.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED));
        return response;
    }

    /**
     * downloads the file async
     * @param context
     * @param destfile
     * @param async
     * @param observer
     */
    @Override
    public void downloadFile(Context context, SLFile destfile, boolean async, SLOperationObserver observer) {
        // The async flag is not passed on. This variant uses the service's downloadFile, and the
        // blocking one below uses downloadItem.
        OneDriveService.downloadFile(context, destfile, observer);
    }

    /**
     * downloads the file blocking call
     * @param context
     * @param observer
     */
    @Override
    public void downloadFileBlocking(Context context, SLFile slFile, SLOperationObserver observer) {
        OneDriveService.downloadItem(context, slFile, observer);
    }

    /**
     * Renames the file on cloud, also modifies SLFile.
     * @param context
     * @return error message
     */
    @Override
    public String renameFile(Context context, SLFile slFile, String newTitle) {
        int resId;
        // Maps the boolean result to a completion or failure string.
        if (renameFileBool(context, slFile, newTitle)) {
            resId = R.string.remote_rename_complete;
        } else {
            resId = R.string.remote_rename_failure;
        }
        return context.getString(resId);
    }

    private boolean renameFileBool(Context context, SLFile slFile, String newTitle) {
        // isFile is true for files, and for folders that have no local copy.
        boolean isFile = (isFileObject(slFile) || !fileExists(slFile));
        // The service receives the item id, the current filename, the new title and the
        // file-or-folder flag.
        return OneDriveService.renameItem(context, slFile.getFirstDirUnderRoot(), getId(slFile), getFilename(slFile), newTitle, isFile);
    }

    /**
     * copies one drive folder to local file
     * @param context
     * @param parentFolderId
     * @param destinationLocalDir
     * @param delete
     * @throws IOException
     */
    private void copyOneDriveFolder(Context context, String parentFolderId, File destinationLocalDir, String cloudType, boolean delete) throws IOException {

        // Reads only the cache. Folders are mirrored first, by creating each local directory and
        // recursing into it. File ids are collected and copied after the loop.
        List<SLBaseFileModel> topLevelItems =  OneDriveService.getCachedChildren(context, cloudType, parentFolderId);
        List<String> extractedFiles = new ArrayList<String>();

        for (SLBaseFileModel item : topLevelItems) {
            if (item.isFile()) {
                String fileId = item.getItemId();
                extractedFiles.add(fileId);
            } else {
                File subDir = new File(destinationLocalDir.getAbsolutePath() + "/" + item.getName());
                FileUtils.forceMkdir(subDir);
                copyOneDriveFolder(context, item.getItemId(), subDir, cloudType, delete);
            }
        }

        for (String id : extractedFiles) {

            // Example: id "ABC" becomes "R/ABC". Its proxy resolves the model, and path plus
            // filename rebuilds "R/ABC/a.txt" for the local copy. Ids with no cached model are
            // skipped.
            String path = getFolderPathForId(id, cloudType);
            SLFile slFile = new SLFile(path);

            if (slFile.fileProxy.getItem() != null) {
                String srcFileName = slFile.getAbsolutePath() + "/" + slFile.getFilename();
                SLFile srcFile = new SLFile(srcFileName);
                LocalFileProxy.copyMoveItem(context, new SLFile(destinationLocalDir.getAbsolutePath()), srcFile, delete, null);
            }
        }
    }

    /**
     * Copies Self (OneDrive to Local)
     * @param context
     * @param destFolder
     * @param deleteSourceFiles
     * @throws IOException
     */
    @Override
    public void copySelfToLocal(Context context, SLFile slFile, File destFolder, boolean deleteSourceFiles) throws IOException {

        String cloudType = slFile.getFirstDirUnderRoot();
        copyOneDriveFolder(context, getId(slFile), destFolder, cloudType, deleteSourceFiles);
    }

    /**
     * Copies self (OneDrive to another cloud)
     * @param context
     * @param destDir
     * @param deleteSourceFiles
     * @param renameFileWithoutOverwrite
     * @throws IOException
     */
    @Override
    public SLCloudAPIResponse copySelfToCloud(Context context, SLFile slFile, SLFile destDir, boolean deleteSourceFiles, String renameFileWithoutOverwrite) throws IOException {

        SLCloudAPIResponse response;
        // The destination's encryption state sets the encrypted-app flag passed to writeFile.
        boolean useEncryptedApp = destDir.isCloudEncryptionON();
        // OneDrive to other file provider
        if (slFile.isFileObject()) {
            // writeFile yields a descriptor with a temporary path. That file is uploaded with
            // overwrite true, and the descriptor is closed afterwards.
            Response readResps = SdkFileManager.writeFile(slFile.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(), useEncryptedApp);
            if (readResps.isSuccess()) {
                SdkFileDescriptor fileDesc = (SdkFileDescriptor) readResps.getResponseData();
                SLFile tempFile = new SLFile(fileDesc.getWriteFilePath());
                response = destDir.uploadFile(context, tempFile, true, renameFileWithoutOverwrite);
                fileDesc.close();
            } else {
                // A failed write carries the SDK's error code into the returned response.
                response = new SLCloudAPIResponse(readResps.getErrorCode());
            }

        } else {
            // The destination folder uses the new name when one is given, otherwise the source
            // name.
            String destDirName = renameFileWithoutOverwrite;
            if (destDirName == null) {
                destDirName = slFile.getName();
            }

            SLFile destDirectory = null;
            SLCloudAPIResponse res = destDir.createAndGetSubDirectory(context, destDirName);
            if (res.isSuccess()) {
                destDirectory = (SLFile) res.getResponseData();
            }
            if (destDirectory == null){
                // If the folder cannot be created, the method returns early and the source is not
                // deleted.
                return res;
            }

            // Children come from the cache. The result starts as success, and each child's failure
            // is folded in.
            List<SLFile> childrenFiles =  convertToSLFile(OneDriveService.getCachedChildren(context, slFile.getFirstDirUnderRoot(), slFile.getId()), slFile.getFirstDirUnderRoot());
            response = new SLCloudAPIResponse(true, null);
            for (SLFile srcFile : childrenFiles) {
                SLCloudAPIResponse childFileRes;
                if (srcFile.isFileObject()) {
                    Response readResps = SdkFileManager.writeFile(srcFile.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(), useEncryptedApp);
                    if (readResps.isSuccess()) {
                        SdkFileDescriptor fileDesc = (SdkFileDescriptor) readResps.getResponseData();
                        SLFile tempFile = new SLFile(fileDesc.getWriteFilePath());
                        childFileRes = destDirectory.uploadFile(context, tempFile, true, null);
                        fileDesc.close();
                    } else {
                        childFileRes = new SLCloudAPIResponse(readResps.getErrorCode());
                    }
                } else {
                    // Nested folders get no new name but the same delete flag, so each nested call
                    // deletes its own subfolder when that subfolder succeeds.
                    childFileRes = copySelfToCloud(context, srcFile, destDirectory, deleteSourceFiles, null);
                }
                response.updateFailureCount(childFileRes);
            }
        }

        // The source is deleted only when the whole folded result succeeded and deletion was
        // requested.
        if (response.isSuccess() && deleteSourceFiles) {
            List<SLFile> filesToBeDeleted = new ArrayList<>();
            filesToBeDeleted.add(slFile);
            deleteFiles(context, filesToBeDeleted);
        }

        return response;
    }

    @Override
    public boolean saveForOffline(Context context, SLFile slfile){
        // Works through mBaseItem, so a proxy without a model reports false.
        return makeRemoveOffline(true, slfile.getFirstDirUnderRoot());
    }

    @Override
    public boolean removeFromOffline(Context context, SLFile slfile){
        return makeRemoveOffline(false, slfile.getFirstDirUnderRoot());
    }

    private boolean makeRemoveOffline(boolean offline, String cloudType) {
        if (mBaseItem != null) {
            // The offline flag is stored in the cache for this cloud type against the model.
            return OneDriveService.getCloudCache(cloudType).updateOfflineStatus(mBaseItem, offline);
        }
        return false;
    }

    @Override
    public boolean isAvailableOffline(SLFile slfile) {
        // Only files report offline availability. Folders always report false.
        if (isFileObject(slfile)) {
            return OneDriveService.getCloudCache(slfile.getFirstDirUnderRoot()).isAvailableOffline(getId(slfile));
        }
        return false;
    }


    @Override
    public boolean isFavorite(SLFile slfile){
        return OneDriveService.getCloudCache(slfile.getFirstDirUnderRoot()).isFavorite(getId(slfile));
    }


    @Override
    public void setFavorite(SLFile slfile, boolean favoriteValue){
        // Without a model this does nothing.
        if (mBaseItem != null) {
            OneDriveService.getCloudCache(SLFile.getFirstDirUnderRoot(slfile.getFirstDirUnderRoot())).updateFavoriteStatus(mBaseItem.getItemId(), favoriteValue);
        }
    }

    @Override
    public String getSize(SLFile slfile) {
        // Files show their formatted byte size. Folders, and items without a model, show a size
        // formatted from the cached item count for the folder.
        if ( (mBaseItem != null) && mBaseItem.isFile()) {
            return Util.getFormattedSize(getFileSizeBytes(slfile), true);
        }
        return OneDriveService.getCachedItemsCount(slfile.getFirstDirUnderRoot(), slfile.getId()).getFormattedSize();
    }

    @Override
    public boolean isCloudRoot(SLFile slfile) {
        return (getFileType(slfile) == FileType.ONEDRIVEROOTFOLDER);
    }

    @Override
    public FileType getFileType(SLFile slfile) {
        // The type is cached after the first answer, and the OneDrive root is checked before any
        // model lookup.
        if (mType != null) {
            return mType;
        }

        if (slfile.isOnedriveRoot()) {
            mType = FileType.ONEDRIVEROOTFOLDER;
            return mType;
        }

        try {
            // Without a model, the type is guessed from the path's name. With a model, files are
            // typed by their name and everything else is a folder.
            if (getItem() == null) {
                if (slfile.isOnedriveRoot()) {
                    mType = FileType.FOLDER;
                } else {
                    mType = FileType.getFileTypeByName(slfile.getAbsolutePath());
                }
            } else if (getItem().isFile()) {
                mType = FileType.getFileTypeByName(getItem().getName());
            } else {
                mType = FileType.FOLDER;
            }
        } catch (Exception ex) {
            // On any exception, FOLDER is returned without being cached, so the next call tries
            // again.
            return FileType.FOLDER;
        }

        return mType;
    }

    @Override
    public String getActualFilePath(SLFile slfile) {
        // Derived from model
        if (mAbsolutePath == null) {
            // Without a model, the SLFile path is returned but not cached, so the path can be
            // derived once a model loads.
            if (getItem() == null) {
                return slfile.getAbsolutePath();
            }
            // Example: root R, id "ABC" and name "a.txt" give "R/ABC/a.txt", the same layout as
            // getPathFromOneDriveItem.
            mAbsolutePath = SLFileMgr.getInstance().getOneDriveRootAbsolutePath(slfile.getFirstDirUnderRoot()) + "/" + getItem().getItemId() + "/" +
                    getItem().getName();
        }
        return mAbsolutePath;
    }

    @Override
    public String getId(SLFile slfile) {
        // Resolution order: the model's id, then the root marker, then the id directory of an
        // id/name path, then the last path segment. Example: "R/ABC/a.txt" with no model gives
        // "ABC".
        if (mBaseItem != null) {
            return mBaseItem.getItemId();
        }
        // a base item is not created for the root folder - so assign an ID of "root" to the root folder for later reference if need be
        if (slfile.isOnedriveRoot()) {
            return OD_ROOT;
        }
        if (isParentInOneDriveDirectory(slfile)) {
            return slfile.getParentFile().getName();
        }
        if (slfile.isOnedriveFile()) {
            return slfile.getName();
        }
        return null;
    }

    @Override
    public boolean deleteFiles(Context context, List<SLFile> filesToBeDeleted, boolean flag) {
        boolean isSuccess = true;
        try {
            for (SLFile toBeDeleted : filesToBeDeleted) {
                // Each file is deleted through its own proxy. The cast requires every entry to be
                // a OneDrive file.
                OnedriveFileProxy localSLFileProxy = (OnedriveFileProxy) (toBeDeleted).fileProxy;
                boolean isFile = localSLFileProxy.isFileObject(toBeDeleted);
                if (!OneDriveService.deleteItem(context, toBeDeleted.getFirstDirUnderRoot(), localSLFileProxy.getId(toBeDeleted), isFile, localSLFileProxy.getFilename(toBeDeleted))) {
                    // A failed delete marks the result false, but the loop goes on to the
                    // remaining files.
                    isSuccess = false;
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, is logged, and fails the result.
            isSuccess = false;
            Log.e(TAG, "Unexpected Failure while deleting files " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return isSuccess;
    }

    @Override
    public List<SLFile> getChildrenToDownload(Context context, SLFile slfile) {
        // Converts the service's file list for the folder into SLFiles of the same cloud type.
        List<SLBaseFileModel> fileItemList =  OneDriveService.getAllFilesFromFolder(context, slfile.getFirstDirUnderRoot(), slfile.getId(), true);
        return convertToSLFile(fileItemList, slfile.getFirstDirUnderRoot());
    }

    private List<SLFile> convertToSLFile(List<SLBaseFileModel> fileItemList, String cloudType) {
        List<SLFile> fileList = new ArrayList<>();
        // A null list gives an empty result rather than null.
        if (fileItemList != null) {
            for (SLBaseFileModel fileItem : fileItemList) {
                fileList.add(createSLFileObject(fileItem, cloudType));
            }
        }
        return fileList;
    }

    /**
     * download the thumbnail from the url
     * @param slfile
     * @param context
     * @return
     */
    @Override
    public Downloader.Response getImageFileThumbnail(SLFile slfile, Context context) {
        // A URL exists only for items that were photos with thumbnails when the model was built.
        if ( (mBaseItem != null) && (mBaseItem.getThumbnailUrl() != null) ) {
            // get the thumbnail URL
            return OneDriveService.getImageFileThumbnail(mBaseItem.getThumbnailUrl());
        }
        return null;
    }

    /**
     * Checks whether Secure cloud encryption is turned on or not
     * @param slFile
     * @return
     */
    @Override
    public boolean isCloudEncryptionON(SLFile slFile) {
        // Encryption is tracked per cloud type, so personal and business accounts can differ.
        return (DDPManager.getInstance().isOneDriveEncryptionON(slFile.getFirstDirUnderRoot()));
    }

    /**
     * Stores the source path, the destination's cloud type and, for sources outside OneDrive, the
     * destination path. A null dest stores empty strings.
     */
    public static void saveToRecovery(Context context, SLFile src, SLFile dest) {
        String path = src.getAbsolutePath();
        String destPath = "";
        if (!src.isOnedriveFile() && dest != null) {
            destPath = dest.getAbsolutePath();
        }
        String type = dest == null? "": dest.getFirstDirUnderRoot();

        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("type", type);
        values.put("dest_path", destPath);
        context.getContentResolver().insert(CloudFileProvider.CONTENT_URI, values);
    }

    public static void updateFileRecoveredStatus(Context context, SLFile src, boolean successfullExit) {
        if (successfullExit) {
            // Removes the record addressed by the source path appended to the content URI, then
            // deletes any recovered copy with the source's name.
            context.getContentResolver().delete(CloudFileProvider.CONTENT_URI.buildUpon().appendPath(src.getAbsolutePath()).build(),null, null);
            SLFile recoveredFile = new SLFile(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(), src.getName());
            recoveredFile.delete();
        } else {
            File recoveredFile = new File(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(), src.getName());
            try {
                // Copies the source into the recovered folder, keeping its modification date. A
                // copy error is ignored.
                FileUtils.copyFile(src, recoveredFile, true);
            } catch (IOException e) {

            }
        }
    }
}
