/*
 * Static helpers for the file explorer: resolving and listing paths under the file manager's root,
 * copying a plain file into the managed store under a free name, flattening a folder tree,
 * formatting sizes and times, picking display names for top-level folders, and showing toasts and
 * error dialogs. Most helpers read the root path from the SLFileMgr singleton, while
 * getRootDirectory caches it in a static field on its first call. createFile relies on
 * findNewFileName to pick a free "_n" suffix before asking the manager to create the file.
 * decryptSlFileForShare, an instance method, downloads a remote file first if needed and hands the
 * share copy to a callback on a new thread.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Util {
	private static String TAG = Util.class.getName();
	/**
	 * Filled once by getRootDirectory and never reset here, so a later change of the manager's
	 * root is not seen through that method.
	 */
	private static String file_root = null;
	public static final int SHARE_FILE_LIMIT_COUNT = 50;

	/**
	 * The context is used only on the first call; after that the cached root is returned whatever
	 * context is passed.
	 */
	public static String getRootDirectory(Context context) {
		if (file_root == null) {
			file_root = SLFileMgr.getInstance(context).getRootPath();
		}
		return file_root;
	}

	/**
	 * Prefixes each entry with parent_dir and "/", so "/a" holding "b" yields "/a/b"; a null,
	 * empty, missing or plain-file path yields an empty array.
	 */
	public static String[] listFiles(String parent_dir) {
		if (parent_dir == null || parent_dir.length() < 1) {
			return (new String[0]);
		}
		
		File dir = new File(parent_dir);
		if( !dir.exists() || dir.isFile()) {
			return (new String[0]);
		}

		String[] names = dir.list();
		// An empty listing, or a null one from File.list, is returned as it is.
		if(names == null || names.length < 1) {
			return (names);
		}
				
		for(int i=0; i<names.length; ++i) {
			names[i] = parent_dir + "/" + names[i];
		}
		return names;
	}

	/**
	 * Year, month and day digits, an underscore, then 24-hour time, in the default time zone, so
	 * the strings sort in time order.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	// returns 1D list containing all of the files
	public static List<SLFile> preorderTraversal(SLFile root) {
		if(root == null) {
			return null;
		}
		
		List<SLFile> list = new ArrayList<SLFile>();
		preorderRecursive(root, list);
		return list;
	}
	
	/**
	 * Stops at file objects, which have no children to walk.
	 */
	private static void preorderRecursive(SLFile root, List<SLFile> return_list) {
		if(root == null || 
		   root.isFileObject() ||
		   return_list == null) {
			return;
		}
	
		for(SLFile child : root.getChildren()) {
			// A remote child is left out together with everything beneath it.
			if(child.isRemote()) {
				continue;
			}
			return_list.add(child);
			preorderRecursive(child, return_list);
		}
	}

	/**
	 * Opening the source first means a missing source throws before anything is created. dest_dir
	 * is joined to filename with no separator, so it must end with one.
	 */
	public static File createFile(String file_absolute_path,
			SLFileMgr lfm, String dest_dir, String filename)
			throws IOException {
		 FileInputStream fis = new FileInputStream(file_absolute_path);
		 // Check if file already exists, and if it does, then append a unique number to its name.
		 File file = new File(dest_dir + filename);
		
		 // findNewFileName takes a folder relative to the root and adds the root back itself, so
		 // the root prefix is stripped for that call.
		 if(file.exists()){
		   filename = findNewFileName(lfm, dest_dir.startsWith(lfm.getRootPath()) ? dest_dir.substring(lfm.getRootPath().length()) : dest_dir, filename);
		 }
		
		// lfm.createFile takes a folder relative to the root; replace removes every occurrence of
		// the root string, not only the leading one.
		if (dest_dir.startsWith(SLFileMgr.getInstance().getRootPath())) {
			dest_dir = dest_dir.replace(SLFileMgr.getInstance().getRootPath(), "");
		}
		SLFile new_file = lfm.createFile(dest_dir, filename);
		// On failure the open source stream is closed here because the try/finally below has not
		// been entered yet.
		if (new_file == null) {
			Log.d(TAG, "Failed to create output file, " + dest_dir + filename);
			Log.e(TAG, "Failed to create output file");
			IOUtils.closeQuietly(fis);
		    return null;
		}
	
		DgFileOutputStream dfos = null;
		// Both streams are closed even if the copy throws; the exception then propagates and the
		// created file is not deleted.
		try {
			dfos =  new DgFileOutputStream(new_file);
			IOUtils.copy(fis, dfos);
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(dfos);
		}
		
		return new_file;
	}

	/**
	 * Splits at the last dot and tries base_0.ext, base_1.ext, up to base_1023.ext, returning the
	 * first that does not exist, or null if all 1024 do. With report.pdf and report_0.pdf present,
	 * "report.pdf" gives "report_1.pdf"; "notes" gives "notes_0"; ".hidden" gives "_0.hidden".
	 */
	public static String findNewFileName(SLFileMgr lfm, String dest_folder, String filename) {
		String file_ext = "", new_file_name = null, new_name = null;
		int lastDotIndex = filename.lastIndexOf(".");
		int i = 0;
		if ((lastDotIndex >= 0) && (lastDotIndex < filename.length())) {
			new_file_name = filename.substring(0, lastDotIndex);
			file_ext = filename.substring(lastDotIndex);
		} else {
			new_file_name = filename;
		}
		while(i < 1024) {
			filename = new_file_name + "_" + i + file_ext;
			// dest_folder is appended to the root path directly, so it should start with a
			// separator.
			SLFile temp = new SLFile(lfm.getRootPath() + dest_folder, filename);
			if(!temp.exists()) {
				new_name = filename;
				break;
			}
			i++;
		}
		return new_name;
	}

	/**
	 * Exact, case-sensitive match; false for a null or empty array or a null item, and null
	 * entries are skipped.
	 */
	private static boolean contains(String[] array, String item) {
		if(array == null || array.length < 1 ||
				item == null) {
			return false;
		}
		for(String string : array) {
			if(string != null && string.compareTo(item) == 0) {
				return true;
			}
		}
		return false;
	}

	public static String addEscapeToString(String name) {
		// The zero-width lookahead inserts a backslash before each of ] [ + & | ! ( ) { } ^ " ~ *
		// ? : \ - while keeping the character, so "a-b(1)" becomes "a\-b\(1\)"; a null name throws
		// NullPointerException.
		return name.replaceAll("(?=[]\\[+&|!(){}^\"~*?:\\\\-])", "\\\\");
	}

	public static void showToast(String text, Context context) {
		showToast(text, context, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Inflates R.layout.toast with no parent, puts the text in its R.id.text view and shows it
	 * bottom-centred; time goes to setDuration, and the two-argument overload passes LENGTH_SHORT.
	 */
	public static void showToast(String text, Context context, int time) {
		
	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.toast,
	                                   null);

	    TextView tV = (TextView)layout.findViewById(R.id.text);
	    tV.setText(text);

	    Toast toast = new Toast(context);
	    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
	    toast.setDuration(time);
	    toast.setView(layout);
	    toast.show();
	}
	
	public static void showErrorDialog(Context context, String message) {
		((SecureLifecycleActivity) context).showAlert(new CMAlertDialogFragment.CMDialogListener() {
			@Override
			public void onOkDialog(CMAlertDialogFragment alertDialog, String tag, String message) {
				//ignore
			}

			@Override
			public void onCancelDialog(CMAlertDialogFragment alertDialog, String tag, String message) {
				//ignore
			}
		}, R.string.error, message, "", false);
	}
	
	/**
	 * Free space in MB is available blocks divided by 1024 times block size divided by 1024, each
	 * in integer division, then 30 percent of it: 2,000,000 blocks of 4096 bytes give 1953 * 4 =
	 * 7812 MB, and 0.3 of that truncates to 2343.
	 */
	public static int getAutomaticCacheSize() { // in MB
		StatFs stat = new StatFs(SLFileMgr.getInstance().getRootPath());
		int availaBlocks = stat.getAvailableBlocks();
		
		long availableFreeCache = (availaBlocks / 1024) * (stat.getBlockSize() / 1024);
		double cacheSizeMb = availableFreeCache * 0.3;
		return (int)cacheSizeMb;
	}
	
	/**
	 * Return -1 on error or if index or occurence is less than 1
	 * 
	 */
	public static int getIndexFromEnd(String filename, char c_letter, int occurence) {
		// Searches backwards for the given occurrence of c_letter: in "a.b.c" the first '.' from
		// the end is at 3 and the second at 1; once a search finds nothing the loop ends and -1 is
		// returned.
		if(filename == null || occurence < 1) {
			return -1;
		}
		int count = occurence;
		int current_index = filename.length();
		while(count-- > 0 && current_index != -1) {
			// Stepping back one place makes the next search start before the match just found
			// instead of finding it again.
			current_index--;
			current_index = filename.lastIndexOf(c_letter, current_index);
		}
		
		return current_index;
	}
	/**
	 * Appends "/" to the folder path and compares it with the root and with each known folder
	 * directly under it, case-sensitively; a match gives a localized name, anything else,
	 * subfolders included, gives the folder's own filename or "". A null folder gives "", and a
	 * null context falls back to the application context.
	 */
	public static String getFolderNameForUI(SLFile cur_folder, Context context){
		String folder_name = "";
		if(cur_folder == null){
			return folder_name;
		}
		String root_path = SLFileMgr.getInstance().getRootPath();
		String folder_abs_path = cur_folder.getAbsolutePath();
		folder_abs_path += "/";
		if(context == null){
			context = SecureLifecycleApp.getAppContext();
		}

		if ((root_path+ "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.fileshare_app_name);
		}
		else if ((root_path+ "/" + "downloads" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.downloads_folder_text);
		}
		else if ((root_path  + "/" + "documents" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.documents_folder_text);
		}
		else if ((root_path  + "/" + "photos" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.photos_folder_text);
		}
		else if ((root_path  + "/" + "box" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.box);
		}
		else if ((root_path  + "/" + "dropbox personal" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.dropbox_personal);
		}
		else if ((root_path  + "/" + "dropbox business" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.dropbox_business);
		}
		else if ((root_path  + "/" + "google drive" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.google_drive);
		}
		else if ((root_path  + "/" + "recovered" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.recovered_folder_text);
		} 
		else if ((root_path  + "/" + "onedrive" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.one_drive);
		}
		else if ((root_path  + "/" + "onedrive business" + "/").equals(folder_abs_path)) {
			folder_name = context.getString(R.string.one_drive_business);
		}
		else{
			folder_name = cur_folder.getFilename() != null ? cur_folder.getFilename() : "";
		}
		return folder_name;
	}
	
	/**
	 * Changes and returns the same list; iterating a copy allows removal without a
	 * ConcurrentModificationException. Each file whose isAuthenticated(activity, false) is false
	 * is removed, and a null activity leaves the list unchanged.
	 */
	public static List<SLFile> removeRemoteIfLoggedOff(List<SLFile> list, Activity activity) {
		if(activity == null) {
			return list;
		}

		List<SLFile> temp_list = new ArrayList<SLFile>(list);
		for(SLFile file : temp_list) {
			if(!file.isAuthenticated(activity, false)) 
				list.remove(file);
		}
		return list;
	}

	/**
	 * INVISIBLE keeps the view's layout space; the path must equal the root exactly, and a null
	 * view is ignored.
	 */
	public static void hideUnhideViewOnRoot(String path, View v) {
		if (v != null) {
			if (path.equals(SLFileMgr.getInstance().getRootPath())) {
				v.setVisibility(View.INVISIBLE);
			}
			else{
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	public static void hideUnhideViewOnMove(SLFile cur_dir, View v) {
		// cur_dir is read before the view check, so a null cur_dir throws even when the view is
		// null.
		String cur_dir_path = cur_dir.getAbsolutePath();
		if (v != null) {
			String root_path = Util.getRootPath(cur_dir);
			// The trailing "/" is trimmed because the absolute path compared below has none; an
			// unknown proxy type gives a null root and the view stays visible.
			if(root_path != null && root_path.endsWith("/"))
				root_path = root_path.substring(0, root_path.length()-1);
			
			if (root_path != null && cur_dir_path.equals(root_path)) {
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.VISIBLE);
			}

		}
	}
	/**
	 * Chooses the root by the proxy type of cur_dir; Dropbox and OneDrive roots depend on the
	 * first folder under the root. Other proxy types give null.
	 */
	public static String getRootPath(SLFile cur_dir) {
		if(cur_dir.fileProxy instanceof LocalFileProxy){
			return SLFileMgr.getInstance().getRootPath();
		}
		if(cur_dir.fileProxy instanceof BoxFileProxy){
			return SLFileMgr.getInstance().getBoxRootAbsolutePath();
		}
		if(cur_dir.fileProxy instanceof DropboxFileProxy){
			return SLFileMgr.getInstance().getDropboxRootAbsolutePath(cur_dir.getFirstDirUnderRoot());
		}
		if(cur_dir.fileProxy instanceof OnedriveFileProxy){
			return SLFileMgr.getInstance().getOneDriveRootAbsolutePath(cur_dir.getFirstDirUnderRoot());
		}
		if(cur_dir.fileProxy instanceof GoogleDriveFileProxy){
			return SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath();
		}
		return null;
	}

	/*
	 * This method returns the file size in human readable format.
     */
	public static String getFormattedSize(double bytes, boolean si) {
		// Below one unit the raw double is shown, such as "512.0 B". For 1536 bytes with si false,
		// the exponent is about 1.06, truncating to 1, so the prefix is "Ki", the size is 1.5 and
		// the result "1.5 KiB"; with si true the prefix is "K", which takes the whole-number
		// branch and gives "1 KB". String.format uses the default locale, so the decimal separator
		// can differ.
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		double exp = Math.log(bytes) / Math.log(unit);
		String pre = ("KMGTPE").charAt((int) exp - 1) + (si ? "" : "i");
		double size = bytes / Math.pow(unit, (int) exp);
		if(pre.equalsIgnoreCase("K")) {
			return String.format("%d %sB", (int) size, pre);
		} else {
			return String.format("%.1f %sB", size, pre);
		}
	}
	/*
		This method decrypt the file. If the file is remote file also, then it will be downloaded and then decrypted.
		When complete, callback will be triggered with the decrypted file otherwise null will be passed.
	 */
	public void decryptSlFileForShare(final Context context, final SLFile slFile,
			final DecryptSLFileCallback decryptSLFileCallback) throws IOException {
		// One thread is built up front and started at most once on whichever path succeeds, so
		// getShareFile runs off the caller's thread and the callback is invoked on that new
		// thread. A null callback does nothing; a null file or a failed download calls back with
		// null on the calling or observer thread instead.
		final Thread mThread  = new Thread() {
			@Override
			public void run() {
				decryptSLFileCallback.onCompletion(SLFileMgr.getInstance().getShareFile(slFile));
			}
		};
		
		if (decryptSLFileCallback == null)
			return;

		// Input param VALIDATION
		if (slFile == null) {
			decryptSLFileCallback.onCompletion(null);
			return;
		}

		if (slFile.isRemote()) {
			// A remote file that already exists locally skips the download.
			if(slFile.exists()) {
				mThread.start();
			}
			else {
				slFile.downloadFile(context, true, new SLOperationObserver() {
					@Override
					public void onFinished(Object... objs) {
						mThread.start();
					}
					@Override
					public void onError(String error) {
						decryptSLFileCallback.onCompletion(null);
					}
				});
			}
		} else {
			mThread.start();
		}
		return;
	}
	
	/*
		Callback interface when the file decryption/ or copy operation is complete
		if any error occurs, it will be indicated by null passed as argument in onCompletion method
	 */
	public interface DecryptSLFileCallback {
		/**
		 * Receives null on any failure, otherwise the file prepared for sharing.
		 */
		void onCompletion(File file);
	}
	
	/**
	 * Copies the item into the external share folder under its own filename, not as a move, then
	 * returns the share file the manager reports for it, or null if the response is missing or not
	 * successful.
	 */
	private File copyFile (Context context, SLFile slFile) {
		SLCloudAPIResponse slResposne = LocalFileProxy.copyMoveItem(context, new SLFile (SLFileMgr.getInstance().getExternalShareDir()),
					slFile, false, slFile.getFilename());

		if (slResposne == null || !slResposne.isSuccess()) {
			return null;
		}
		return (SLFileMgr.getInstance().getShareFile(slFile));
	}
	
}
