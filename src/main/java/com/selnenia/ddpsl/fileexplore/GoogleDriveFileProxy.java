/*
 * Adapts the app's generic file operations to Google Drive, turning Drive metadata into
 * SLBaseFileModel items and SLFile objects whose paths have the form Drive root + item id + "/" +
 * name. Each proxy caches its model (mBaseItem), its resolved path and its file type, and getId
 * relies on that model first, falling back to parsing the path. Listing, lookup, offline and
 * favourite state go through GoogleDriveService and its cloud cache. Copies and moves run on a
 * background thread and recurse through folders, adding each child's result to the folder's
 * response. Uploads record a recovery row before the transfer and clear or keep it afterwards.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.fileexplore.model.GoogleDriveMapping;
import com.selnenia.ddpsl.fileexplore.model.LastViewedInfo;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFileProxy;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.google.api.services.drive.model.File;
import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * implementation google drive specific file operation 
 *
 */
public class GoogleDriveFileProxy extends SLFileProxy {

	/**
	 * Pseudo id for the Drive root: calculateParentId maps the service's real root id to it, and
	 * getParent and getId use it to recognise the root.
	 */
	public static final String GD_ROOT_ID = "root";
	/**
	 * Pseudo parent id that calculateParentId gives to items with no parents; isSharedFolder
	 * compares against it.
	 */
	public static final String GD_SHARED_WITH_ME_ID = "sharedWithMe";

	private static final String TAG = GoogleDriveFileProxy.class.getSimpleName();
	/**
	 * The trailing 'Z' is quoted, so it is matched as a literal; getRecentDate sets the formatter
	 * to UTC, so times are parsed as UTC.
	 */
	private static final String GOOGLEDRIVE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	

	/**
	 * Constructor to initialize {@code GoogleDriveFileProxy} object
	 * 
	 * @param sFile file this proxy belongs to
	 */
	public GoogleDriveFileProxy(SLFile sFile) {
		super();
		// Loads mBaseItem from the cache before init runs, so getId and later lookups work from
		// the item id rather than by parsing the path.
		getBaseItem(sFile);
		init(getFilename(sFile));
	}

	private GoogleDriveFileProxy(SLBaseFileModel baseItem) {
		super();
		mBaseItem = baseItem;
		if(mBaseItem != null) {
			// With a null model, init is skipped and the proxy keeps no name.
			init(mBaseItem.getName());
		}
	}
	
	/**
	 * Creates and returns new instance of SLFile object.
	 * 
	 * @param baseItem model the file is created from
	 * @return new SLFile backed by a Google drive proxy
	 */
	public static SLFile createSLFileObject(SLBaseFileModel baseItem){
		// The path comes from getPathFromGoogleDriveItem, so getId can later recover the id from
		// the parent segment even when no model is attached.
		return new SLFile(getPathFromGoogleDriveItem(baseItem),new GoogleDriveFileProxy(baseItem));
	}
	
	/**
	 * Derive complete Google drive path for the {@code SLBaseFileModel} object.
	 *
	 * @param bItem SLBaseFileModel object for which path has to be derive.
	 * @return derived Google drive path
	 */
	public static String getPathFromGoogleDriveItem(SLBaseFileModel bItem) {
		// The root path is concatenated with the id without adding a separator, so it must already
		// end with "/". For example, root "/gd/", id "abc" and name "a.txt" give "/gd/abc/a.txt".
		return SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath() + bItem.getItemId() + "/" + bItem.getName();
	}

	/**
	 * Creates and returns the new instance of SLBaseFileModel object for the provided Google file object.
	 * 
	 * @param googleFile cloud provider file object.
	 * @return SLBaseFileModel instance.
	 */
	public static SLBaseFileModel createSLBaseFileModel(File googleFile) {
		// A null Drive file yields an empty model with every field left at its default.
		SLBaseFileModel bItem = new SLBaseFileModel();
		if(googleFile != null){
			bItem.setItemId(googleFile.getId());
			bItem.setName(googleFile.getName());
			bItem.setDisplayName(bItem.getName());
			bItem.setParentItemId(calculateParentId(googleFile));
			bItem.setMimeType(googleFile.getMimeType());
			try {
				// Only the Drive folder MIME type marks a folder. If the MIME type is null, the
				// exception is swallowed and the flag keeps the model's default.
				bItem.setIsFile(bItem.getMimeType().equals("application/vnd.google-apps.folder") ? false : true);
			} catch (Exception e) {
                // Nothing to do
			}
			bItem.setDateCreatedAt(googleFile.getCreatedTime() != null? getRecentDate(googleFile.getCreatedTime().toString(), 0) : 0);
			// parseModifiedDate takes the latest of the modified, modified-by-me and viewed-by-me
			// times, so merely viewing a file can advance this value.
			bItem.setDateModifiedAt(googleFile.getModifiedTime() !=null? parseModifiedDate(googleFile) : 0);
			bItem.setCreatedBy(googleFile.getOwners() !=null && googleFile.getOwners().size() > 0 ? googleFile.getOwners().get(0).getDisplayName() : null);
			// Folders always get size 0, and so do files that report no size.
			bItem.setFileSizeInBytes(bItem.isFile() && googleFile.getSize() != null ? googleFile.getSize() : 0);
			// With no capabilities block the item is treated as editable.
			bItem.setEditable(googleFile.getCapabilities() == null ? true : googleFile.getCapabilities().getCanEdit());
			try{
				// Any failure here, such as missing permissions or an empty list, falls back to
				// self-owned.
				bItem.setSelfOwned(googleFile.getPermissions().get(0).getRole().equalsIgnoreCase("owner") ? true : false);
			}catch(Exception e){
				bItem.setSelfOwned(true);
			}
			// The etag is the modified-by-me time as a string, or empty when that time is absent.
			bItem.setEtag(googleFile.getModifiedByMeTime() == null ? "" : googleFile.getModifiedByMeTime().toString());
			bItem.setThumbnailUrl(googleFile.getThumbnailLink());
			bItem.setDownloadUrl("");
		}

		return bItem;

	}

	private static String calculateParentId(File googleFile) {
		String parentId = null;
		if(googleFile != null){
			List<String> parents = googleFile.getParents();
			if(parents != null && parents.size() > 0){
				// Only the first parent counts. Matching the service's root id is
				// case-insensitive, and a match is replaced by GD_ROOT_ID so root children share
				// one well-known parent id.
				parentId = parents.get(0).equalsIgnoreCase(GoogleDriveService.sRootId) ? GD_ROOT_ID : parents.get(0);
			}else{
				parentId = GD_SHARED_WITH_ME_ID;
			}
		}
		return parentId;
	}


	@Override
	public boolean isAuthenticated(Context context, SLFile sFile, boolean validateToken) {
		return GoogleDriveService.isAuthenticated(context, validateToken);
	}

	/**
	 * Verify whether client is authenticated with Google drive.
	 * 
	 * @param context 
	 * @param account Google drive account name (not used)
	 * @return true if client is authenticated
	 */
	public static boolean isAuthenticated(Context context, String account) {
		// The account argument is ignored, and the token is not validated.
		return GoogleDriveService.isAuthenticated(context, false);
	}
	
	/**
	 * Start Google drive authentication flow
	 * 
	 * @param context
	 */
	public static void startGoogleDriveLoginFlow(Context context) {
		// Nothing happens when Google Drive is disabled in settings. Otherwise the provisioning
		// screen opens with extras selecting the Drive flow.
		if(SLSettingsMgr.getInstance().getGoogleDriveConfig().isEnabled()) {
			Intent intent = new Intent(context, ProvisioningActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("PROV_METHOD", "GOOGLE DRIVE");
			intent.putExtra("key_cloud_storage_type", "/google drive/");
			context.startActivity(intent);
		}
	}
	

	@Override
	public String createFolder(Context context,SLFile parent, String foldername) {
		String toast = "";
		// Returns a user-facing message rather than a status: quota errors get their own text, and
		// every other failure names the folder.
		SLCloudAPIResponse response = GoogleDriveService.createFolder(context,foldername,getId(parent));
		if(response.isSuccess()){
			toast = context.getString(R.string.remote_folder_create_complete);
		}else {
			int errorCode = response.getErrorCode();
			if(errorCode == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED){
				toast = context.getString(R.string.file_manager_err_quota_exceeded);
			}else {
				toast = context.getString(R.string.remote_folder_create_failure, foldername);
			}

		}
		return toast;
	}
	
	@Override
	public SLCloudAPIResponse createAndGetSubDirectory(Context context,SLFile parent, String dirName) {
		SLCloudAPIResponse response = GoogleDriveService.createFolder(context,dirName,getId(parent));
		SLBaseFileModel bModel = response.isSuccess() ? (SLBaseFileModel) response.getResponseData() : null;
		// On success the new model is wrapped as an SLFile in a fresh success response. If
		// creation failed, or the response carried no model, the original response is returned.
		return bModel != null ? new SLCloudAPIResponse(true, createSLFileObject(bModel)) : response;
	}

	@Override
	public boolean deleteFiles(Context context, List<SLFile> files, boolean ignoreRecovery) {
		boolean success = true;
		try{
		// A failed item does not stop the loop. An exception does: remaining files are skipped,
		// and the result is failure. The cast requires every file to have a
		// GoogleDriveFileProxy.
		for (SLFile file : files) {
			// Uses each file's own proxy rather than this one, since getId and isFileObject read
			// the proxy's cached model.
			GoogleDriveFileProxy googleDriveFileProxy = (GoogleDriveFileProxy)file.fileProxy;
			boolean isFile = googleDriveFileProxy.isFileObject(file);
			if(!GoogleDriveService.deleteItem(context, googleDriveFileProxy.getId(file), isFile, googleDriveFileProxy.getFilename(file))){
				success = false;
			}
		}
		}catch(Exception e){
			success = false;
			Log.e(TAG,"Unexpected Failure while deleting files "+e.getMessage());
			Log.d(TAG,"Exception caught : ", e);
		}
		return success;
	}

	@Override
	public String renameFile(Context context,SLFile file, String newName) {
		String statusMsg = renameFileBool(context, file, newName) ? context.getString(R.string.remote_rename_complete) : context.getString(R.string.remote_rename_failure);
		return statusMsg;
	}
	
	private boolean renameFileBool(Context context,SLFile file, String newName) {
		// The last flag is true for files, and also for folders whose path does not exist on the
		// local disk.
		return GoogleDriveService.renameItem(context, getId(file), getFilename(file), newName,
				isFileObject(file) || !fileExists(file));
	}

	@Override
	public void copyFile(Context context, SLFile destDir, SLFile srcFile, String destName, SLOperationObserver operationObserver) {
		copyMoveFiles(context, destDir, srcFile, false, destName, operationObserver);
	}

	@Override
	public void moveFile(Context context, SLFile destDir, SLFile srcFile, String destName, SLOperationObserver operationObserver) {
		copyMoveFiles(context, destDir, srcFile, true, destName, operationObserver);
	}

	private void copyMoveFiles(final Context context,final SLFile destDir,final SLFile srcFile,final boolean delete,final String destFilename,final SLOperationObserver operationObserver){
		// Runs on a new thread, so the observer's onFinished is also called off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays ERR_GENERIC if copySelfToCloud throws IOException, so the observer always
				// receives a response.
				SLCloudAPIResponse response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
				// A Drive source is moved or copied with Drive calls. Any other source copies
				// itself through its own proxy's copySelfToCloud.
				if(srcFile.fileProxy instanceof GoogleDriveFileProxy){
					if(delete){
						// A move is a single Drive call even for folders. Only a copy walks the
						// tree.
						response = GoogleDriveService.moveItem(context, srcFile.fileProxy.getItem(), destDir.getId(), destFilename);
					}else {
						response = copyWithinGoogleDrive(context, srcFile, destDir, destFilename);
					}
				} else {
					try {
						response = srcFile.copySelfToCloud(context, destDir, delete, destFilename);
					} catch (IOException e) {
						Log.e(TAG, "Unable to copy "+srcFile.getAbsolutePath()+" to "+destDir.getAbsolutePath() + e.getMessage());
						Log.d(TAG, "Exception caught : ",e);
					}
				}

				if(operationObserver != null) {
					operationObserver.onFinished(response);
				}
			}
		}).start();
	}

	private SLCloudAPIResponse copyWithinGoogleDrive(Context context, SLFile srcFile, SLFile destDir, String destFilename) {
		SLCloudAPIResponse response;
		// Read before branching because the folder branch needs the source id to list cached
		// children.
		String itemId = srcFile.getId();
		if(srcFile.isFileObject()){
			response = GoogleDriveService.copyItem(context, srcFile, destDir, destFilename);
		} else {
			// A null destination name keeps the source name. Recursive calls pass null, so nested
			// items keep their names.
			String folderName = (destFilename == null) ? srcFile.getName() : destFilename;
			response = destDir.createAndGetSubDirectory(context, folderName);
			SLFile copiedDir = response.isSuccess() ? (SLFile)response.getResponseData() : null;
			if(copiedDir == null) {
				return response;
			}
			// Children come from the cache, so anything not yet cached is not copied.
			List<SLBaseFileModel> children = GoogleDriveService.getCachedChildren(context, itemId);
			for (SLFile child : convertToSLFile(children)) {
				SLCloudAPIResponse subResponse;
				if (child.isFileObject()) {
					subResponse = GoogleDriveService.copyItem(context, child, copiedDir, null);
				} else {
					subResponse = copyWithinGoogleDrive(context, child, copiedDir, null);
				}
				// The folder response keeps its success data while each child's result is folded
				// into its failure count.
				response.updateFailureCount(subResponse);
			}
		}

		// For folders this is the folder-creation response with each child's result folded in by
		// updateFailureCount.
		return response;
	}

    /**
     * Helper method to store file details into database for recovery.
     * 
     * @param context 
     * @param srcFile source File
     * @param destDir target file
     */
    public static void saveToRecovery(Context context,SLFile srcFile,SLFile destDir){
    	
    	// Drive-hosted sources record an empty destination path. Only sources from elsewhere
    	// record the target folder.
    	String destPath = "";
    	if(!srcFile.isGoogleDriveFile()){
    		destPath = destDir != null ? destDir.getAbsolutePath() : "";
    	}
	   	ContentValues values = new ContentValues();
	   	values.put("path", srcFile.getAbsolutePath()); 
	   	values.put("type", "GD"); 
	   	values.put("dest_path", destPath); 
	   	// The row is keyed by source path. updateFileRecoveredStatus deletes it by appending that
	   	// same path to the content URI.
	   	context.getContentResolver().insert(CloudFileProvider.CONTENT_URI, values); 
    }
	
	
	@Override
	public void copySelfToLocal(Context context, SLFile localDir ,java.io.File localTargetFile, boolean isMove) throws IOException {
		// getId prefers this proxy's own model, so the argument's id is used only when no model is
		// loaded.
		copyGoogleDriveFolder(context,getId(localDir),localTargetFile,isMove);
	}
	
	@Override
	public SLCloudAPIResponse copySelfToCloud(Context context,SLFile self, SLFile destParent, boolean deleteSrc, String newName) throws IOException {
		SLCloudAPIResponse response;
		SLFile destDir = destParent;
		// The destination decides whether writeFile encrypts the temporary copy it produces.
		boolean encryptionFlag = destParent.isCloudEncryptionON();
		
		if(self.isFileObject()){
			// writeFile produces a copy at the descriptor's write path, and that copy is what gets
			// uploaded. The descriptor is closed only after the upload returns.
			Response responseSDK = SdkFileManager.writeFile(self.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(),encryptionFlag);
			if (responseSDK.isSuccess()) {
				SdkFileDescriptor fd = (SdkFileDescriptor)responseSDK.getResponseData();
				// Passing true for ignoreRecovery is forwarded to the upload service along with
				// the temporary copy.
				response = destDir.uploadFile(context, new SLFile(fd.getWriteFilePath()), true, newName);
				fd.close();
			} else {				
				response = new SLCloudAPIResponse(responseSDK.getErrorCode());
			}
			
		}
		else { //The file is a folder


			String folderName = (newName == null) ? self.getName() : newName;
			response = destDir.createAndGetSubDirectory(context, folderName);
			SLFile copiedDir = response.isSuccess() ? (SLFile)response.getResponseData() : null;
			if(copiedDir == null) {
				return response;
			}
			List<SLBaseFileModel> children = GoogleDriveService.getCachedChildren(context, self.getId());
			// Replaces the folder-creation response with a plain success, so the result reflects
			// only child failures folded in below.
			response = new SLCloudAPIResponse(true, null);
			for (SLFile child : convertToSLFile(children)){
				SLCloudAPIResponse subResponse;
				if (child.isFileObject()){

					Response responseSDK = SdkFileManager.writeFile(child.getAbsolutePath(), null, DDPManager.getInstance().getDgCipher(),encryptionFlag);
					if (responseSDK.isSuccess()) {
						SdkFileDescriptor fd = (SdkFileDescriptor)responseSDK.getResponseData();
						subResponse = copiedDir.uploadFile(context, new SLFile(fd.getWriteFilePath()), true, null);
						fd.close();
					
					}
					else {
						subResponse = new SLCloudAPIResponse(responseSDK.getErrorCode());
					}
			
				}
				else {
					// Recursion passes deleteSrc, so a nested folder whose copy succeeds deletes
					// itself before the parent checks its own result.
					subResponse = copySelfToCloud(context, child,  copiedDir, deleteSrc, null);	
				}
				response.updateFailureCount(subResponse);
				
			}
		}
			// The source is deleted only when the whole copy reports success. Otherwise a move
			// leaves the source in place.
			if(response.isSuccess()) {
				if(deleteSrc) {
					// Delete the source
					List<SLFile> filesSrc=new ArrayList<SLFile>();
					filesSrc.add(self);		
					deleteFiles(context, filesSrc);
				}
			}
		
		return response;
	}
	
	private void copyGoogleDriveFolder(Context context, String folderId, java.io.File localDir, boolean deleteOnSuccess) throws IOException {
		// Subfolders are created and recursed into first, and this folder's files are copied
		// afterwards.
		List<SLBaseFileModel> children = GoogleDriveService.getCachedChildren(context, folderId);
		List<String> fileItemIds = new ArrayList<String>();
		for(SLBaseFileModel child : children){
			String itemId = child.getItemId();
			if(child.isFile()){
				fileItemIds.add(itemId);
			}else {
				java.io.File newDir = new java.io.File(localDir.getAbsolutePath()+"/"+child.getName());
				// Canonical paths resolve names like "..", so a child folder whose name would land
				// outside localDir is skipped instead of created.
				if(!isInsideDirectory(localDir, newDir)) {
					Log.w(TAG, "Skipping folder outside of target directory: " + child.getName());
					continue;
				}
				// forceMkdir creates missing parents and throws IOException if the directory
				// cannot be made, which aborts the whole copy.
				FileUtils.forceMkdir(newDir);
				copyGoogleDriveFolder(context, itemId, newDir, deleteOnSuccess);
			}
		}

		for(final String itemId : fileItemIds){
			// The path is Drive root + id, which getId resolves back to this id, so the new SLFile
			// can find its cached item.
			final SLFile sFile = new SLFile(getFolderPathForId(itemId));
			final String fileName = sFile.fileProxy.getItem().getName();

			// Types listed in sMimeTypeMappingToExt are skipped with a toast. The cast means this
			// path requires the context to be an Activity.
			if(GoogleDriveMapping.sMimeTypeMappingToExt.containsKey(sFile.fileProxy.getItem().getMimeType())){
				final Activity mAct = (Activity)context;
				mAct.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Util.showToast(mAct.getString(R.string.error_in_copy_file)+" "+fileName+".",mAct);
					}
				});
				continue;
			}

			if(sFile.fileProxy.getItem() == null) {
				continue;
			}
			String targetFilePath = sFile.getAbsolutePath()+"/"+sFile.getFilename();
			SLFile targetSLFile = new SLFile(targetFilePath);
			// Each file is handed to the local proxy with localDir as the destination, moving
			// instead of copying when deleteOnSuccess is set.
			LocalFileProxy.copyMoveItem(context, new SLFile(localDir.getAbsolutePath()), targetSLFile, deleteOnSuccess,null);
		}
	}

	private static boolean isInsideDirectory(java.io.File dir, java.io.File child) throws IOException {
		String basePath = dir.getCanonicalPath();
		// Adding the separator keeps a sibling like "/a/bc" from matching base "/a/b" by prefix.
		if(!basePath.endsWith(java.io.File.separator)) {
			basePath += java.io.File.separator;
		}
		return child.getCanonicalPath().startsWith(basePath);
	}

	@Override
	public boolean isFileObject(SLFile file) {
		try{
			// Reads this proxy's model, not the argument.
			boolean isFile = getItem().getMimeType().equals("application/vnd.google-apps.folder") ? false : true;
			return isFile;
		}catch(Exception e){
			// Reached when no model is loaded or it has no MIME type, so the answer falls back to
			// the SLFile itself.
			return file.isFile();
		}
	}

	@Override
	public boolean isCloudRoot(SLFile file) {
		return getFileType(file) == FileType.GOOGLE_DRIVE_ROOT_FOLDER;
	}

	@Override
	public FileType getFileType(SLFile file) {
		// The first type computed is cached for the proxy's lifetime. The FOLDER returned from the
		// catch block is not cached.
		if (mType != null) {
			return mType;
		}
		if(file.isGoogleDriveRoot()) {
			mType = FileType.GOOGLE_DRIVE_ROOT_FOLDER;
			return mType;
		}
		try {
			if (getItem() == null) {
				mType = file.isGoogleDriveRoot() ? FileType.FOLDER : FileType.getFileTypeByName(file.getAbsolutePath());
			} else if (getItem().getMimeType().equals("application/vnd.google-apps.folder")) {
				mType = FileType.FOLDER;
			} else {
				mType = FileType.getFileTypeByName(getItem().getName());
				// When the name has no recognised extension, the Drive MIME type mapping is tried,
				// and UNKNOWN is used if that also has no entry.
				if (mType == FileType.UNKNOWN) {
					mType = GoogleDriveMapping.sMimeTypeToFileType.get(getItem().getMimeType());
					mType = (mType == null ? FileType.UNKNOWN : mType);
				}
			}
		} catch (Exception e) {
			return FileType.FOLDER;
		}

		return mType;
	}

	@Override
	public boolean fileExists(SLFile file) {
		// Checks the local disk at the resolved Drive-style path, not Drive itself.
		return new java.io.File(getActualFilePath(file)).exists();
	}

	@Override
	public SLFile searchInDirectory(Context context, SLFile sFile, String searchCriteria, boolean makeCallToRemote) {
		SLFile result = null;
		
		// The remote call is made only when the device is online and the caller asks for it.
		// Otherwise cached children are searched.
		List<SLBaseFileModel> baseItems = GoogleDriveService.getCachedChildren(context, sFile.getId(),SLAppState.isOnline() && makeCallToRemote, false); 
		if(baseItems == null) {
			return null;
		}
		for(SLBaseFileModel item : baseItems){
			// Matching is case-insensitive and exact, and the first match wins.
			if(item.getName().equalsIgnoreCase(searchCriteria)){
				result = createSLFileObject(item);
				break;
			}
		}

		return result;
	}

	@Override
	public void downloadFileBlocking(Context context, SLFile sFile, SLOperationObserver operationObserver) {
		GoogleDriveService.downloadItem(context, sFile, operationObserver);
	}

	@Override
	public boolean canOpenInApplication(Activity activity, SLFile sFile, boolean showToastMessage) {
		// Folders are always allowed.
		if (!sFile.isFileObject()) {
			return true;
		}

		// MIME types in sMimeTypeMappingToExt cannot be opened directly, so they are rejected,
		// with a toast only if requested.
		if (GoogleDriveMapping.sMimeTypeMappingToExt.containsKey(sFile.fileProxy.getItem().getMimeType())) {
			if (showToastMessage) {
				Toast.makeText(activity, activity.getString(R.string.filemanager_unknown_file_type), Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		return true;
	}

	@Override
	public String getSize(SLFile file) {
		if(mBaseItem != null && mBaseItem.isFile()) {
			return Util.getFormattedSize(getFileSizeBytes(file), true); 
		}
		// Folders report the cached item count's formatted size instead of a byte size.
		return GoogleDriveService.getCachedItemsCount(getId(file)).getFormattedSize();
	}

	@Override
	public String getDecorativePath(SLFile file) {
		return GoogleDriveService.getDecorativePath(SLAppState.getContext(), getId(file));
	}
	
	@Override
	public SLCloudAPIResponse uploadFile(Context context, SLFile uploadFile,SLFile destination, boolean ignoreRecovery, String newFilename) {
		// The recovery row is written before the online check, so even an offline attempt is
		// recorded and a copy is kept.
		saveToRecovery(context, uploadFile, destination);
		SLCloudAPIResponse response;
		if(!SLAppState.isOnline()){
			response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_INTERNET_NOT_AVAILABLE);
		}else{
			response = GoogleDriveService.uploadItem(context, uploadFile, destination.getId(), ignoreRecovery, false, newFilename);
		}
		// An HMAC validation failure counts as recovered, so its row and recovered copy are
		// removed just as on success.
		updateFileRecoveredStatus(context, uploadFile, response.isSuccess() || response.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED);
		return response;
	}
	
	/**
	 * Removes the recovery entry and the recovered copy once the file is recovered,
	 * otherwise keeps a copy of the file in the recovered folder.
	 * 
	 * @param context 
	 * @param sourceFile file recovered
	 * @param isRecovered recovered flag
	 */
	public static void updateFileRecoveredStatus(Context context, SLFile sourceFile, boolean isRecovered){
	    if(isRecovered){
			context.getContentResolver().delete(CloudFileProvider.CONTENT_URI.buildUpon().appendPath(sourceFile.getAbsolutePath()).build() , null, null);
			// Removes the recovered copy that an earlier failed attempt may have left under the
			// same name.
			new SLFile(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(),sourceFile.getName()).delete();
	    } else {
	    	java.io.File recoveredFile = new java.io.File(SLFileMgr.getInstance().getRecoveredRootAbsolutePath(),sourceFile.getName());
		    try {
				// The copy keeps the file date. Copy failures are ignored, so the caller gets no
				// signal.
				FileUtils.copyFile(sourceFile, recoveredFile, true);
			} catch (IOException ignore) {}
	    }
	}

	private static long parseModifiedDate(File googleFile) {
		String modifiedTime = googleFile.getModifiedTime() != null? googleFile.getModifiedTime().toString() : ""; 
		String modifiedByMe = googleFile.getModifiedByMeTime() != null? googleFile.getModifiedByMeTime().toString() : "";
		String viewedByMe = googleFile.getViewedByMeTime() != null? googleFile.getViewedByMeTime().toString() : "";

		// Stays 0 when none of the three times is present or parses.
		long result = 0;

		if (!modifiedTime.isEmpty()) {
			// Each call keeps the larger value. For example, a modified time of 5000 ms and a
			// viewed-by-me time of 9000 ms give 9000.
			result = getRecentDate(modifiedTime, result);
		}
		
		if (!modifiedByMe.isEmpty()) {
			result = getRecentDate(modifiedByMe, result);
		}

		if (!viewedByMe.isEmpty()) {
			result = getRecentDate(viewedByMe, result);
		}

		return result;
	}

	private static long getRecentDate(String date, long epoch) {
		long result = epoch;

		try {
			// A new formatter per call, set to UTC to match the literal 'Z' in the pattern.
			SimpleDateFormat sdf = new SimpleDateFormat(GOOGLEDRIVE_DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			long newDate = sdf.parse(date).getTime();
			// A parse failure returns the incoming value unchanged, so one bad timestamp does not
			// reset the running maximum.
			result = newDate > result ? newDate : result;
		} catch (Exception e) {
            Log.e(TAG,"Exception in getRecentDate() "+e.getMessage());
            Log.d(TAG,"Exception caught : ", e);
		}

		return result;
	}
	
	private boolean makeRemoveOffline(boolean isAvailableOffline) {
		if(mBaseItem != null) {
			// Without a loaded model nothing is changed and false is returned.
			return GoogleDriveService.getCloudCache().updateOfflineStatus(mBaseItem, isAvailableOffline);
		}

		return false;
	}
	
	@Override
	public boolean saveForOffline(Context context,SLFile file) {
		return makeRemoveOffline(true);
	}

	@Override
	public boolean removeFromOffline(Context context,SLFile file) {
		return makeRemoveOffline(false);
	}

	@Override
	public boolean isAvailableOffline(SLFile file) {
		// Folders are never reported as offline, whatever the cache holds.
		return isFileObject(file) && GoogleDriveService.getCloudCache().isAvailableOffline(getId(file));
	}

	@Override
	public boolean isFavorite(SLFile file) {
		return GoogleDriveService.getCloudCache().isFavorite(getId(file));
	}

	@Override
	public void setFavorite(SLFile file,boolean isFav) {
		if(mBaseItem != null) {
			GoogleDriveService.getCloudCache().updateFavoriteStatus(mBaseItem.getItemId(), isFav);
		}
	}

	@Override
	public void resetDirUpdateTimeStamp(SLFile file,boolean value) {
		String path = null;
		if (getItem() != null){
			// A null path is passed to the cache when no model is loaded.
			path = getItem().getAbsolutePathTillRoot();
		}else{
			path=null;
		}
		GoogleDriveService.getCloudCache().resetDirUpdateTimeStamp(path, value);
	}

	@Override
	public boolean isStaleData(Context context, SLFile sFile) {
		String itemId = getId(sFile);
		// A null id means the proxy could not resolve one, and the Drive root is used instead.
		String parentItemId = itemId != null ? itemId : GD_ROOT_ID;
		return GoogleDriveService.getCloudCache().isStaleData(context, parentItemId);
	}

	@Override
	public void updateChildren(Context context, SLFile sFile,boolean makeCall) {
		String itemId = getId(sFile);
		// Goes remote only when online; makeCall is passed along to the service.
		List<SLBaseFileModel> children = GoogleDriveService.getCachedChildren(context, itemId != null ? itemId : GD_ROOT_ID,
				SLAppState.isOnline(), makeCall);
		sFile.setChildren(convertToSLFile(children));
	}

	public boolean isInGoogleDriveDirectory(SLFile sFile) {
		boolean result = false;
		String parent = sFile.getParent();
	
		if(parent == null) {
			return result;
		}
		
		// Appends "/" because the configured root path ends with one, and getParent omits it.
		parent += "/";
		String googleDriveRootAbsolutePath = SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath();
		result = parent.equals(googleDriveRootAbsolutePath) ? true : false;
		return result;
	}

	@Override
	public void getParent(SLFile sFile) {
		if(sFile.isGoogleDriveRoot()){
			// The parent of the Drive root is the app's overall root.
			String G_ROOT = SLFileMgr.getInstance().getRootPath(); 
			sFile.setSLParent( new SLFile(G_ROOT));
		}else {
			String parentId = GoogleDriveService.getParentId(getId(sFile));
			// The pseudo root id maps to the Drive root path. Any other parent becomes root + id,
			// a form that getId resolves back to the id.
			if(GD_ROOT_ID.equals(parentId)){
				sFile.setSLParent(new SLFile(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath()));
			}else {
				sFile.setSLParent(new SLFile(getFolderPathForId(parentId)));
			}
		}
	}

	@Override
	public String getActualFilePath(SLFile file) {
		// The path is cached only once a model exists. Until then the SLFile's own path is
		// returned on each call.
		if(mAbsolutePath == null) {
			if(getItem() == null) {
				return file.getAbsolutePath();
			}
			mAbsolutePath = getPathFromGoogleDriveItem(mBaseItem);
		}

		return mAbsolutePath;
	}

	private List<SLFile> convertToSLFile(List<SLBaseFileModel> baseItems) {
		List<SLFile> slFileList = new ArrayList<SLFile>();
		if(baseItems != null) {
			for(SLBaseFileModel bItem: baseItems){
				SLFile sFile = createSLFileObject(bItem);
				slFileList.add(sFile);
			}
		}
		return slFileList;
	}

	@Override
	public List<SLFile> getChildrenToDownload(Context context, SLFile sFile) {
		// Unlike updateChildren, this asks the service for every file in the folder, passing true
		// as its third argument.
		List<SLBaseFileModel> allChilds = GoogleDriveService.getAllFilesFromFolder(context, sFile.getId(), true);
		return convertToSLFile(allChilds);
	}

	@Override
	public String getId(SLFile file) {
		String fileId = null;
		// Resolution order: the loaded model's id, then the root pseudo id, then path parsing. For
		// "/gd/abc/a.txt", the grandparent "/gd" plus "/" matches the root, so the parent name
		// "abc" is the id.
		if(mBaseItem!= null) {
			fileId = mBaseItem.getItemId();
		} else if(file.isGoogleDriveRoot()) {
			//return the ROOT constant
			fileId = GD_ROOT_ID;
		} else if(isParentInGoogleDriveDirectory(file)){
			// Matches paths built by getPathFromGoogleDriveItem, where the parent segment is the
			// item id.
			fileId = file.getParentFile().getName();
		} else if(file.isGoogleDriveFile()) {
			//the filename is the id which is not convertible to the real filename without a cloud api call
			fileId = file.getName();
		}
		return fileId;
	}

	@Override
	public long getInfoLastViewed(SLFile sFile) {
		long lastViewed;
		// The root has no item id, so its last-viewed time is the Drive login time tracked by the
		// connection state.
		if(sFile.isGoogleDriveRoot()){
			String firstDirectoryUnderRoot = sFile.getFirstDirUnderRoot();
			CloudConnectionState cloudConnectionState = CloudConnectionState.getInstance(null);
			CloudConnectionState.CloudUIItem cloudItem = cloudConnectionState.new CloudUIItem(firstDirectoryUnderRoot, CloudConnectionState.CloudItem.GOOGLE_DRIVE, null);
			lastViewed = cloudItem.getLastLoggedInTimeInMilliseconds();
		}
		else{
			// Same key format as updateLastViewed, so values saved there are read back here.
			lastViewed = LastViewedInfo.getLong("googledrive-"+getId(sFile));
		}
		return lastViewed;
	}

	@Override
	public String getInfoCreatedBy(Context context, SLFile sFile) {
		// Falls back to the logged-in user when the model or its first owner's name is missing.
		return (mBaseItem!= null && mBaseItem.getCreatedBy() != null) ? mBaseItem.getCreatedBy() : SdkSession.getLoggedInUser(); 
	}

	@Override
	public void updateChildrenOffline(Context context, SLFile sFile) {
		String itemId = getId(sFile);
		// Always reads the cache only, with the same root fallback as updateChildren.
		List<SLBaseFileModel> children = GoogleDriveService.getCachedChildren(context, itemId != null ? itemId : GD_ROOT_ID);
		sFile.setChildren(convertToSLFile(children));
	}

	@Override
	public String getWorkingDirectory(SLFile sFile) {
		String absDirPath = "";

		if (sFile.isGoogleDriveRoot()) {
			// The root is its own working directory. Every other file reports its parent with a
			// trailing slash.
			absDirPath = sFile.getAbsolutePath();
		} else {
			absDirPath = sFile.getParent() + "/";
		}

		return absDirPath;
	}

	@Override
	public void downloadFile(Context context, SLFile sFile, boolean showDownloadIcon, SLOperationObserver operationObserver) {
		GoogleDriveService.downloadFile(context, sFile, operationObserver);
	}

	@Override
    public void updateLastViewed(SLFile sFile) {
    	LastViewedInfo.save("googledrive-" + getId(sFile));
    }

	public boolean isParentInGoogleDriveDirectory(SLFile sFile) {
		boolean result = false;
		
		java.io.File parentFile = sFile.getParentFile();
		if(parentFile == null) {
			return result;
		}
		
		String parent = parentFile.getParent();
		if(parent == null) {
			return result;
		}
		
		parent += "/";
		String googleDriveRootAbsolutePath = SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath();
		// The comparison needs the root path to end with "/" because the separator is appended
		// before comparing.
		result = parent.equals(googleDriveRootAbsolutePath) ? true : false;
		
		return result;
	}

	@Override
	public boolean isEditable() {
		// Without a model the item is treated as editable, matching the default in
		// createSLBaseFileModel.
		if(getItem() != null){
			return getItem().isEditable();
		}
		return true;
	}
	
	@Override
	public boolean isSharedFolder() {
		if(getItem() != null) {
			// True only for the shared-with-me pseudo folder, whose id calculateParentId assigns
			// to parentless items.
			return getItem().getItemId().equals(GD_SHARED_WITH_ME_ID);
		}
		return false;
	}

	@Override
	public boolean isSelfOwned(){
		if(getItem() != null){
			return getItem().isSelfOwned();
		}
		// Without a model the item is treated as self-owned, matching the fallback in
		// createSLBaseFileModel.
		return true;
	}

	@Override
	public Downloader.Response getImageFileThumbnail(SLFile sFile, Context context) {
		return GoogleDriveService.getImageFileThumbnail(sFile, context);
	}

	@Override
	public boolean isCloudEncryptionON(SLFile sFile) {
		// Depends only on the global Drive setting, not on the file.
		return DDPManager.getInstance().isGoogleDriveEncryptionON();
	}

	@Override
	public SLBaseFileModel getBaseItem(SLFile sFile) {
		if(mBaseItem == null) {
			// A cache miss leaves mBaseItem null, so the lookup is tried again on the next call.
			mBaseItem = getBaseItemFromCache(sFile);
		}

		return mBaseItem;
	}

	@Override
	public SLBaseFileModel getItemOnline(Context context, SLFile sFile) {
		// Fetches from Drive on each call and does not update mBaseItem.
		return GoogleDriveService.getItemById(context, getId(sFile));
	}

	@Override
	public SLBaseFileModel getBaseItemFromCache(SLFile sFile) {
		return GoogleDriveService.getCachedItemById(getId(sFile));
	}

	public static String getFolderPathForId(String fileId) {
		// Builds root + id without a name segment. getId's last branch then reads the file name as
		// the id.
		return SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath() + fileId;
	}
}
