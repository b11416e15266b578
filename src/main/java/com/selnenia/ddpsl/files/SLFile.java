/*
 * SLFile is a java.io.File whose behaviour depends on where its absolute path lies. At
 * construction it chooses a storage proxy by reflection: the Box root prefix, then Dropbox, then
 * OneDrive, then Google Drive, and otherwise a local proxy. Almost every query or operation is
 * then handed to fileProxy, with a fixed default returned when no proxy could be built. Parent and
 * child links are cached in fields that setChildren and setSLParent fill. Four comparators share
 * one ranking: folders first, then nameless entries, then default local folders, then cloud roots,
 * and only after that their own sort key.
 */
package com.selnenia.ddpsl.files;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selnenia.ddgmobilesdk.OpenFileCallback;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SLFile extends File {
	private static final String TAG = SLFile.class.getSimpleName();

	/**
	 * Cached parent folder. setSLParent only stores non-null folder parents, so this stays null
	 * until such a parent is assigned.
	 */
	private SLFile mParent = null;
	/**
	 * Cached child list. It is filled by setChildren and replaced by an empty list in the getters
	 * when still null.
	 */
	private List<SLFile> mChildren = null;

	/**
	 * Backend that nearly every method delegates to. It stays null when reflective creation in
	 * initializeForNavigation fails, and then each method returns its hard-coded default.
	 */
	public com.selnenia.ddpsl.files.SLFileProxy fileProxy = null;
	
	/**
	 * Lazily computed by getFirstDirUnderRoot() and never recomputed afterwards.
	 */
	private String mFirstDirUnderRoot = null;

	public SLFile(SLFile parent, String child) {
		super(parent, child);
		initializeForNavigation();
	}

	public SLFile(String pathname) {
		super(pathname);
		initializeForNavigation();
	}

	/**
	 * Skips proxy detection and uses the supplied proxy as given, which may be null.
	 */
	public SLFile(String pathname, com.selnenia.ddpsl.files.SLFileProxy sLFileProxy) {
		super(pathname);
		fileProxy = sLFileProxy;
	}

	public SLFile(String parent, String child) {
		super(parent, child);
		initializeForNavigation();
	}

	public SLFile(URI uri) {
		super(uri);
		initializeForNavigation();
	}

	public SLFile(File parent, String child) {
		this((parent == null) ? null : parent.getPath(), child);
		initializeForNavigation();
	}

	/**
	 * The order of the checks decides the backend when path tests overlap, because the Box prefix
	 * test runs before the Dropbox, OneDrive and Google Drive tests. The chosen class must have a
	 * public constructor that takes an SLFile. Any failure, such as a missing class or
	 * constructor, is only logged and leaves fileProxy unset.
	 */
	private void initializeForNavigation() {
		String absPath = this.getAbsolutePath();
		if (absPath != null) {
			try {
				Class fileProxyClass = null;
				// The appended "/" lets the Box root folder itself match a root string stored with
				// a trailing slash.
				if ((absPath + "/").startsWith(SLFileMgr.getInstance()
						.getBoxRootAbsolutePath())) {
					fileProxyClass = Class
							.forName("com.selnenia.ddpsl.fileexplore.BoxFileProxy");
				} else if (isDropboxFile()) {
					fileProxyClass = Class
							.forName("com.selnenia.ddpsl.fileexplore.DropboxFileProxy");
				} else if (isOnedriveFile()) {
					fileProxyClass = Class
							.forName("com.selnenia.ddpsl.fileexplore.OnedriveFileProxy");
				} else if(isGoogleDriveFile()){
					fileProxyClass = Class.forName("com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy");
				}else {
					fileProxyClass = Class
							.forName("com.selnenia.ddpsl.fileexplore.LocalFileProxy");
				}

				if (fileProxyClass != null) {
					Constructor fileProxyClassCons = fileProxyClass
							.getConstructor(SLFile.class);
					fileProxy = (com.selnenia.ddpsl.files.SLFileProxy) fileProxyClassCons.newInstance(this);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			}
		}
	}

	/*
	 * Common Utility method for comparators.
	 * Returns 2 when the caller has to decide the order itself.
	 */
	private static int baseComparator(SLFile lhs, SLFile rhs) {
		boolean lhsIsFile = lhs.isFileObject();
		boolean rhsIsFile = rhs.isFileObject();
		
		// Put Folders in the front of the List
		if (!lhsIsFile && rhsIsFile) {
			return -1;
		} else if (lhsIsFile && !rhsIsFile) {
			return 1;
		}

		String lhsName = lhs.getFilename();
		String rhsName = rhs.getFilename();

		// Entries without a name come first
		if ((lhsName == null) || (rhsName == null)) {
			if ((lhsName == null) && (rhsName == null)) {
				return 0; // both are equal
			} else if (lhsName == null) {
				return -1;
			} else if (rhsName == null) {
				return 1;
			}
		}
		
		// Both are files, let the caller compare them.
		if (lhsIsFile && rhsIsFile) {
			return 2;
		}

		// By this point both entries are folders, because every mixed file/folder pair and every
		// file pair has already returned.
		boolean isLhsDefaultLocalFolder = SLFileMgr.isDefaultLocalFolder(lhs);
		boolean isRhsDefaultLocalFolder = SLFileMgr.isDefaultLocalFolder(rhs);

		// Put default local folders first
		if (isLhsDefaultLocalFolder && !isRhsDefaultLocalFolder) {
			return -1;
		} else if (!isLhsDefaultLocalFolder && isRhsDefaultLocalFolder) {
			return 1;
		} else if (isLhsDefaultLocalFolder && isRhsDefaultLocalFolder) {
			return 2;
		}

		boolean isLhsCloudRoot = lhs.isCloudRoot();
		boolean isRhsCloudRoot = rhs.isCloudRoot();

		// Put cloud root folders first
		if (isLhsCloudRoot && !isRhsCloudRoot) {
			return -1;
		} else if (!isLhsCloudRoot && isRhsCloudRoot) {
			return 1;
		}

		return 2;
	}

	/**
	 * Sorts by name, ignoring case, once baseComparator leaves the order open. Names are non-null
	 * here because any null name already returned a result in baseComparator.
	 */
	public static final Comparator<SLFile> comparator = new Comparator<SLFile>() {
		@Override
		public int compare(SLFile lhs, SLFile rhs) {
			int baseValue = baseComparator(lhs, rhs);
			if (baseValue != 2) {
				return baseValue;
			}
			
			return lhs.getFilename().compareToIgnoreCase(rhs.getFilename());
		}
	};
	
	/**
	 * Open pairs of folders are ordered by name. Open pairs of files, which are the only other
	 * case left, put the larger file first. For example, 500 bytes sorts before 20 bytes.
	 */
	public static final Comparator<SLFile> sizeComparator  = new Comparator<SLFile>() {
		@Override
		public int compare(SLFile lhs, SLFile rhs) {
			int baseValue = baseComparator(lhs, rhs);
			if (baseValue != 2) {
				return baseValue;
			}
			
			if (!lhs.isFileObject() && !rhs.isFileObject()){
				return lhs.getFilename().compareToIgnoreCase(rhs.getFilename());
			} else {
				long sizeLhs = lhs.getFileSizeBytes();
				long sizeRhs = rhs.getFileSizeBytes();
				if (sizeLhs > sizeRhs){
					return -1;
				} else if (sizeLhs == sizeRhs){
					return 0;
				} else {
					return 1;
				}
			}
		}
	};
	
	/**
	 * Once the base ranking is open, the entry viewed most recently comes first. This applies to
	 * folders as well as files, and equal timestamps give 0.
	 */
	public static final Comparator<SLFile> recentlyViewedComparator  = new Comparator<SLFile>() {
		@Override
		public int compare(SLFile lhs, SLFile rhs) {
			int baseValue = baseComparator(lhs, rhs);
			if (baseValue != 2) {
				return baseValue;
			}
			
			long timeLhs = lhs.getInfoLastViewed();
			long timeRhs = rhs.getInfoLastViewed();
			
			if (timeLhs > timeRhs) {
				return -1;
			} else if (timeLhs == timeRhs){
				return 0;
			} else {
				return 1;
			}
		}
	};
	
	/**
	 * Once the base ranking is open, the newest creation date comes first. For example, created
	 * time 2000 sorts before 1000.
	 */
	public static final Comparator<SLFile> dateCreatedComparator  = new Comparator<SLFile>() {
		@Override
		public int compare(SLFile lhs, SLFile rhs) {
			int baseValue = baseComparator(lhs, rhs);
			if (baseValue != 2) {
				return baseValue;
			}
			
			long timeLhs = lhs.getInfoCreatedDate();
			long timeRhs = rhs.getInfoCreatedDate();
			
			if (timeLhs > timeRhs) {
				return -1;
			} else if (timeLhs == timeRhs){
				return 0;
			} else {
				return 1;
			}
		}
	};
	
	/**
	 * The proxy's return value is ignored. The result is whatever mParent holds after the call, so
	 * it stays null unless that proxy call assigns the parent.
	 */
	public SLFile getSLParent() {
		
		if (mParent == null && fileProxy != null) {
			fileProxy.getParent(this);
		}
		return mParent;
	}

	/**
	 * Null parents and parents that are files are ignored. This keeps the parent a folder and
	 * means a set parent cannot be cleared through this method.
	 */
	public void setSLParent(SLFile parent) {
		
		if (parent != null && !parent.isFileObject()) {
			mParent = parent;
		}
	}

	/**
	 * A non-null list from the proxy wins and is returned directly. Otherwise an offline refresh
	 * is requested, but only while no children are cached. The method never returns null, because
	 * an empty list is created as the last fallback.
	 */
	public List<SLFile> getChildren() {
		
		List<SLFile> children = null;
		if (fileProxy != null) {
			children = fileProxy.getChildren();
			if (children != null) {
				return children;
			} else {
				if (mChildren == null){
					fileProxy.updateChildrenOffline(SecureLifecycleApp.getAppContext(), this);
				}
			}
		}
		
		if (mChildren == null) {
			mChildren = new ArrayList<SLFile>();
		}

		return mChildren;
	}

	/**
	 * With a proxy, its answer is returned as is. Without one, the cached list is returned and is
	 * created empty if absent.
	 */
	public List<SLFile> getChildrenToDownload() {
		List<SLFile> children = null;
		
		if (fileProxy != null) {
			children = fileProxy.getChildrenToDownload(SecureLifecycleApp.getAppContext(), this);
		} else {
			if (mChildren == null) {
				mChildren = new ArrayList<>();
			}
			children = mChildren;
		}
		return children;
	}
	
	/**
	 * Each child is linked back to this object, but setSLParent only accepts the link when this is
	 * a folder. A null list is stored as null, and later getters turn it into an empty list.
	 */
	public void setChildren(List<SLFile> children) {
		
		if (children != null) {
			for (SLFile child : children) {
				child.setSLParent(this);
			}
		}

		mChildren = children;
	}

	/**
	 * Returns the cached mChildren rather than a proxy result, so the refreshed list is visible
	 * here only if the proxy stores it on this object.
	 */
	public List<SLFile> updateChildrenOffline(Context ctx){
		
		if (fileProxy != null) {
			fileProxy.updateChildrenOffline(ctx, this);
		}
		if (mChildren == null) {
			mChildren = new ArrayList<SLFile>();
		}
		return mChildren;
	}
	
	/**
	 * forceUpdate is passed through to the proxy unchanged. As with the offline variant, the
	 * returned list is the cached field, never null.
	 */
	public List<SLFile> updateChildren(Context ctx, boolean forceUpdate) {
		
		if (fileProxy != null) {
			fileProxy.updateChildren(ctx, this, forceUpdate);
		}
		if (mChildren == null) {
			mChildren = new ArrayList<SLFile>();
		}
		return mChildren;
	}

	/**
	 * Returns an empty string when there is no proxy.
	 */
	public String createFolder(Context context, String folderName) {
		
		String id = "";
		if (fileProxy != null) {
			id = fileProxy.createFolder(context, this, folderName);
		}
		return id;
	}
	
	/**
	 * With no proxy, the result is an ERR_GENERIC response instead of null.
	 */
	public SLCloudAPIResponse createAndGetSubDirectory(Context context, String folderName) {		
		SLCloudAPIResponse slCloudAPIResponse;
		
		if (fileProxy != null) {
			slCloudAPIResponse = fileProxy.createAndGetSubDirectory(context, this, folderName);
		} else {
			slCloudAPIResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
		}
		
		return slCloudAPIResponse;
	}
	
	public boolean saveForOffline(Context context) {
		
		boolean status = false;
		if (fileProxy != null) {
			status = fileProxy.saveForOffline(context, this);
		}
		return status;
	}

	public boolean removeFromOffline(Context context) {
		
		boolean status = false;
		if (fileProxy != null) {
			status = fileProxy.removeFromOffline(context, this);
		}
		return status;
	}

	public boolean isStaleData(Context context) {
		
		boolean staleData = false;
		if (fileProxy != null) {
			staleData = fileProxy.isStaleData(context, this);
		}
		return staleData;
	}

	/**
	 * Ignored for files, since only folders carry a directory refresh timestamp here.
	 */
	public void resetDirUpdateTimeStamp(boolean resetTimeStamp) {
		
		if (fileProxy != null && !isFileObject()) {
			fileProxy.resetDirUpdateTimeStamp(this, resetTimeStamp);
		}
	}
	
	public String renameFile(Context context, String newFileName) {
		
		String id = "";
		if (fileProxy != null) {
			id = fileProxy.renameFile(context, this, newFileName);
		}
		return id;
	}
	
	/**
	 * With no proxy nothing happens and the observer is never notified. The same holds for
	 * moveFile.
	 */
	public void copyFile(Context context, SLFile destinationFolder,
			String nameSuffix, SLOperationObserver observer) {
		
		if (fileProxy != null) {
			fileProxy.copyFile(context, this, destinationFolder, nameSuffix,
					observer);
		}
	}
	
	public void moveFile(Context context, SLFile destinationFolder,
			String nameSuffix, SLOperationObserver observer) {
		
		if (fileProxy != null) {
			fileProxy.moveFile(context, this, destinationFolder, nameSuffix,
					observer);
		}
	}
	
	public void copySelfToLocal(Context context, File destinationFile, boolean overwrite) throws IOException {
		
		if (fileProxy != null) {
			fileProxy.copySelfToLocal(context, this, destinationFile, overwrite);
		}
	}
	
	public SLCloudAPIResponse copySelfToCloud(Context context, SLFile outgoingCloudFolder, boolean overwrite, String targetCloudPath) throws IOException {
		SLCloudAPIResponse response;
		
		if (fileProxy != null) {
			response = fileProxy.copySelfToCloud(context, this, outgoingCloudFolder, overwrite, targetCloudPath);
		} else {
			response = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
		}
		
		return response;
	}
	
	/**
	 * The proxy receives the destination folder before this file, which is the reverse of the
	 * parameter order in copySelfToCloud.
	 */
	public SLCloudAPIResponse uploadFile(Context context, SLFile outgoingCloudFolder, boolean overwrite, String targetCloudPath) {
		SLCloudAPIResponse slCloudAPIResponse = null;

		if (fileProxy != null) {
			slCloudAPIResponse = fileProxy.uploadFile(context, outgoingCloudFolder, this, overwrite, targetCloudPath);
		}else{
			slCloudAPIResponse = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
		}
		
		return slCloudAPIResponse;
	}
	
	/**
	 * Without a proxy every entry counts as a folder. The comparators then rank it as a folder.
	 */
	public boolean isFileObject() {
		
		boolean fileObject = false;
		if (fileProxy != null) {
			fileObject = fileProxy.isFileObject(this);
		}
		return fileObject;
	}
	
	public boolean isCloudRoot() {
		
		boolean cloudRoot = false;
		if (fileProxy != null) {
			cloudRoot = fileProxy.isCloudRoot(this);
		}
		return cloudRoot;
	}
	
	public String getExtension() {
		
		String ext = null;
		if (fileProxy != null) {
			ext = fileProxy.getExtension();
		}
		return ext;
	}

	public FileType getFileType() {
		
		FileType fileType = FileType.UNKNOWN;
		if (fileProxy != null) {
			fileType = fileProxy.getFileType(this);
		}
		return fileType;
	}
	
	public boolean isRemote() {
		
		boolean remote = false;
		if (fileProxy != null) {
			remote = fileProxy.isRemote();
		}
		return remote;
	}
	
	public boolean isOffline() {
		boolean offline = false;
		if (fileProxy != null) {
			offline = fileProxy.isAvailableOffline(this);
		}
		return offline;
	}
	
	public boolean isFavorite() {
		boolean favorite = false;
		if (fileProxy != null) {
			favorite = fileProxy.isFavorite(this);
		}
		return favorite;
	}
	
	public void setFavorite(boolean favorite) {
		
		if (fileProxy != null) {
			fileProxy.setFavorite(this, favorite);
		}
	}
	
	public boolean isXen() {
		boolean xenFile = false;
		if (fileProxy != null) {
			xenFile = fileProxy.isXen();
		}
		return xenFile;
	}

	public String getSize() {

		String size = null;
		if (fileProxy != null) {
			size = fileProxy.getSize(this);
		}
		return size;
	}
	
	public long getFileSizeBytes(){
		
		long size = 0;
		if (fileProxy != null) {
			size = fileProxy.getFileSizeBytes(this);
		}
		return size;
	}
	
	public boolean fileExists(){
		
		boolean exists= false;
		if (fileProxy != null) {
			exists = fileProxy.fileExists(this);
		}
		return exists;
	}
	
	public boolean isUpdateAvailable(Context context) {
		boolean updateAvailable = false;
		if (fileProxy != null) {
			updateAvailable = fileProxy.isUpdateAvailable(context, this);
		}
		return updateAvailable;
	}
	
	/**
	 * Falls back to the plain absolute path when there is no proxy.
	 */
	public String getActualFilePath() {
		
		String actualFilePath = null;
		if (fileProxy != null) {
			actualFilePath = fileProxy.getActualFilePath(this);
		} else {
			actualFilePath = getAbsolutePath();
		}
		return actualFilePath;
	}
	
	public String getId() {		
		String id = null;
		if (fileProxy != null) {
			id = fileProxy.getId(this);
		} else {
			id = null;
		}
		return id;
	}

	/**
	 * Defaults to an empty string rather than null, so a null name can only come from the proxy.
	 */
	public String getFilename() {
		String filename = "";
		if (fileProxy != null) {
			filename = fileProxy.getFilename(this);
		} 
		return filename;
	}
	
	public void setFilename(String filename) {

		if (fileProxy != null) {
			fileProxy.setFilename(filename);
		}
	}
	
	public void setActualFilePath(String actualFilePath) {

		if (fileProxy != null) {
			fileProxy.setActualFilePath(actualFilePath);
		}
	}
	
	/**
	 * A trailing slash is always added. For example, "/a/b" becomes "/a/b/".
	 */
	public String getWorkingDirectory() {
		
		String workingDir = null;
		if (fileProxy != null) {
			workingDir = fileProxy.getWorkingDirectory(this);
		} else {
			workingDir = getAbsolutePath();
		}
		if (!workingDir.endsWith("/")) {
			workingDir += "/";
		}
		return workingDir;
	}
	
	public void downloadFile(Context context, boolean forceDownload, SLOperationObserver observer) {
		if (fileProxy != null) {
			fileProxy.downloadFile(context, this, forceDownload, observer);
		}
	}
	
	public void downloadFileBlocking(Context context, SLOperationObserver observer) {
		if (fileProxy != null) {
			fileProxy.downloadFileBlocking(context, this, observer);
		}
	}
	
	public void openFileToEdit(Activity context, OpenFileCallback fileOpenCB) {
		if (fileProxy != null) {
			fileProxy.openFileToEdit(context, this, fileOpenCB);
		}
	}

	public void openFileToView(Activity context, OpenFileCallback fileOpenCB) {
		if (fileProxy != null) {
			fileProxy.openFileToView(context, this, fileOpenCB);
		}
	}

	/**
	 * Without a proxy the entry counts as authenticated.
	 */
	public boolean isAuthenticated(Context ctx, boolean promptAuth) {
		boolean authenticated = true;
		if (fileProxy != null) {
			authenticated = fileProxy.isAuthenticated(ctx, this, promptAuth);
		}
		return authenticated;
	}
	/**
	 * Maps a cloud item to its proxy class and a label, then calls that class's static
	 * isAuthenticated(Context, String) reflectively with a null receiver. Box and Google Drive
	 * pass an empty label. An item the switch does not list leaves the class name empty and
	 * returns true. Any exception, including a null item in the switch, is logged and the result
	 * stays false.
	 */
	public static boolean isAuthenticated(Context ctx, SLCloudAppInfo.CloudItem item) {
		boolean authenticated = false;
		String cloudName = "";
		try {
			String cloudProxyClassName = "";
			switch (item) {
				case BOX:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.BoxFileProxy";
					break;
				case DROPBOX_PERSONAL:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.DropboxFileProxy";
					cloudName = "dropbox personal";
					break;
				case DROPBOX_BUSINESS:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.DropboxFileProxy";
					cloudName = "dropbox business";
					break;
				case ONE_DRIVE:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.OnedriveFileProxy";
					cloudName = "onedrive";
					break;
				case ONE_DRIVE_BUSINESS:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.OnedriveFileProxy";
					cloudName = "onedrive business";
					break;
				case GOOGLE_DRIVE:
					cloudProxyClassName = "com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy";
					break;
			}

			Class fileProxyClass = null;
			if (!cloudProxyClassName.isEmpty()) {
				fileProxyClass = Class.forName(cloudProxyClassName);

				if (fileProxyClass != null) {
					String methodName = "isAuthenticated";
					Method isAuthenticatedMethod = fileProxyClass.getMethod(methodName, 
						Context.class, String.class);
					authenticated = (Boolean) isAuthenticatedMethod.invoke(null, ctx, cloudName);
				}
			} else {
				authenticated = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			Log.d(TAG, "Exception caught : ", e);
		}
		
		return authenticated;
	}
	
	/**
	 * Requires an exact string match, with no trailing slash added.
	 */
	public boolean isRoot() {
		return getAbsolutePath().equals(SLFileMgr.getInstance().getRootPath());
	}
	
	public boolean isBoxRoot() {
		return (getAbsolutePath() + "/").equals(SLFileMgr.getInstance()
				.getBoxRootAbsolutePath());
	}
	
	/**
	 * Appending "/" makes the Box root itself count as a Box file. If the root string ends with
	 * "/", a sibling such as "…/Boxes" is kept out.
	 */
	public boolean isBoxFile() {
		return (getAbsolutePath() + "/").startsWith(SLFileMgr.getInstance()
				.getBoxRootAbsolutePath());
	}
	
	/**
	 * Unlike isDropboxFile, the path is not lower-cased before the manager is asked.
	 */
	public boolean isDropboxRoot() {
		String absPath = super.getAbsolutePath();
		if (absPath == null) {
			return false;
		} else {
			absPath += "/";
		}
		return SLFileMgr.getInstance().isDropboxRoot(absPath);
	}
	
	/**
	 * The path is lower-cased and given a trailing slash before the manager checks it.
	 */
	public boolean isDropboxFile() {
		String absPath = getAbsolutePath();
		if (absPath == null) {
			return false;
		}
		return SLFileMgr.getInstance().isDropboxFile(absPath.toLowerCase() + "/");
	}

	public boolean isOnedriveRoot() {
		String absPath = getAbsolutePath();
		if (absPath == null) {
			return false;
		} else {
			absPath += "/";
		}
		return SLFileMgr.getInstance().isOneDriveRoot(absPath);
	}
	
	public boolean isOnedriveFile() {
		String absPath = getAbsolutePath();
		if (absPath == null) {
			return false;
		}
		return
				SLFileMgr
						.getInstance()
						.isOneDriveFile(absPath.toLowerCase() + "/")
				;
	}
	
	/**
	 * A plain prefix test against the Google Drive root, with no case folding.
	 */
	public boolean isGoogleDriveFile(){
		String absPath = super.getAbsolutePath();
		if(absPath == null){
			return false;
		}else{
			absPath += "/";
		}
		boolean flag = (absPath).startsWith(SLFileMgr.getInstance()
				.getGoogleDriveRootAbsolutePath());
		
		return flag;
		
	}
	
	public boolean isGoogleDriveRoot(){
		String absPath = super.getAbsolutePath();
		if(absPath == null){
			return false;
		}else{
			absPath += "/";
		}
		boolean flag = absPath.equals(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());
		
		return flag;
	}

	public com.selnenia.ddpsl.files.SLFile searchInDirectory(Context ctx, String search, boolean recursive) {
		com.selnenia.ddpsl.files.SLFile searchRoot = null;
		if (fileProxy != null) {
			searchRoot = fileProxy.searchInDirectory(ctx, this, search, recursive);
		}

		return searchRoot;
	}
	
	/**
	 * Strips the root plus "/" and keeps the text up to the next slash. Example with root "/r" and
	 * path "/r/Box/a/b.txt": removing "/r/" gives "Box/a/b.txt", which is cut at index 3 to "Box".
	 * A path without the root is returned unchanged. A path equal to the root yields "", since its
	 * first slash is at index 0.
	 */
	public static String getFirstDirUnderRoot(String abspath){
		
		if (abspath == null){
			return null;
		} else {
			String sfRoot = SLFileMgr.getInstance().getRootPath();
			
			if (abspath.contains(sfRoot)) {
				// replace removes every occurrence of the root plus "/", not only a leading one.
				abspath = abspath.replace(sfRoot + "/", "");
				int slashPosn = abspath.indexOf("/");
				if (slashPosn > -1) {
					return abspath.substring(0, slashPosn);
				}
			}
			return abspath; 
		}
	}
	
	public String getFirstDirUnderRoot() {
		if (mFirstDirUnderRoot == null){
			mFirstDirUnderRoot = getFirstDirUnderRoot(getAbsolutePath());
		}
	
		return mFirstDirUnderRoot;
	}
	
	/**
	 * Builds a breadcrumb for display from the proxy's path or the actual file path. Example with
	 * root "/r" and path "/r/Box/a/b.txt": the root becomes the localized root folder name L,
	 * giving "L/Box/a/b.txt". The file name is then cut off and slashes become " > ", giving "L >
	 * Box > a". A path with no slash after index 0 is returned unchanged.
	 */
	public String getDecorativePath() {
		String decorativePath = "";
		
		if (fileProxy != null) {
			// Check if the Proxy has something to say. 
			decorativePath = fileProxy.getDecorativePath(this);
		}
		
		// If Proxy returned something keep it.
		if ((decorativePath == null) || (decorativePath.length() == 0)){
			decorativePath = getActualFilePath();
		}
		
		
		decorativePath = decorativePath.replace(SLFileMgr.getInstance().getRootPath(), SecureLifecycleApp.getAppContext().getString(R.string.fileshare_root_folder_name));
		int lastSlash = decorativePath.lastIndexOf('/');
		if (lastSlash > 0){
			decorativePath = decorativePath.substring(0, lastSlash); // exclude the filename
			decorativePath = decorativePath.replaceAll("/", " > ");
		}
		
		return decorativePath; 
	}
	
	/**
	 * The date falls back from last viewed to modified to created, using the first non-zero value.
	 * For example, viewed 0 and modified 1000 formats 1000 as epoch milliseconds with the given
	 * pattern. The result is empty when all three are 0 or there is no proxy.
	 */
	public String getDecorativeViewedModifiedDate(String folderOrFileDatePattern){
		String decorativeViewedOrModifedDate = "";
		long time = getInfoLastViewed();
		if (time == 0){
			time = getInfoModified();
		}
		if (time == 0){
			time = getInfoCreatedDate();
		}
		if (fileProxy != null && time != 0){
			SimpleDateFormat sdf = new SimpleDateFormat(folderOrFileDatePattern);
			decorativeViewedOrModifedDate = sdf.format(time);
		}
		return decorativeViewedOrModifedDate; 
	}
	
	public long getInfoCreatedDate() {
		long infoCreatedDate = 0;
		if (fileProxy != null) {
			infoCreatedDate = fileProxy.getInfoCreatedDate(this);
		}
		return infoCreatedDate;
	}

	public long getInfoModified() {

		long infoModifiedDate = 0;
		if (fileProxy != null) {
			infoModifiedDate = fileProxy.getInfoModifiedDate(this);
		}
		return infoModifiedDate;
	}
	
	public long getInfoLastViewed() {

		long infoLastViewed = 0;
		if (fileProxy != null) {
			infoLastViewed = fileProxy.getInfoLastViewed(this);
		}
		return infoLastViewed;
	}
	
	public String getInfoCreatedBy(Context ctx) {

		String infoCreator = "";
		if (fileProxy != null) {
			infoCreator = fileProxy.getInfoCreatedBy(ctx, this);
		}
		return infoCreator;
	}

	public Downloader.Response getImageFileThumbnail(Context context) {
		Downloader.Response imageFileThumbnail = null;
		if (fileProxy != null) {
			imageFileThumbnail = fileProxy.getImageFileThumbnail(this, context);
		}
		return imageFileThumbnail;
	}

	/**
	 * Defaults to true without a proxy, as do canOpenInApplication and isSelfOwned.
	 */
	public boolean isEditable() {

		boolean editable = true;
		if (fileProxy != null) {
			editable = fileProxy.isEditable();
		}
		return editable;
	}
	
	public boolean isSharedFolder(){
		
		boolean sharedFolder = false;
		if (fileProxy != null) {
			sharedFolder = fileProxy.isSharedFolder();
		}
		return sharedFolder;
	}

	public boolean canOpenInApplication(Activity context, boolean crossOverFlag) {

		boolean openable = true;
		if (fileProxy != null) {
			openable = fileProxy.canOpenInApplication(context, this, crossOverFlag);
		}
		return openable;
	}

	public boolean isSelfOwned() {

		boolean isSelfOwned = true;
		if (fileProxy != null) {
			isSelfOwned = fileProxy.isSelfOwned();
		}
		return isSelfOwned;
	}
	
	public boolean isCloudEncryptionON() {

		boolean isCloudEncypted = false;
		if (fileProxy != null) {
			isCloudEncypted = fileProxy.isCloudEncryptionON(this);
		}
		return isCloudEncypted;
	}
	
}
