/*
 * Launches the SDK's own screens through custom action intents, and opens encrypted files with a
 * helper picked by MIME type. openFileToView and openFileToEdit resolve a path under the SLFileMgr
 * root, ask FileHelperFactory for a helper based on the file's extension, and call open or edit on
 * it. The browser, video and audio helpers decrypt on a worker thread into a temp file, then use
 * runOnUiThread to notify the callback and start the viewer. Every other type is passed to
 * PolarisManager. Both getInstance overloads share one lazily created instance, and the context is
 * held statically.
 */
package com.selnenia.ddpsl.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selnenia.ddgmobilesdk.OpenFileCallback;
import com.selnenia.ddgmobilesdk.PolarisManager;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.permission.PermissionCallbackImpl;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.utility.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class SLAppLauncher {
	private static String TAG = "SLAppLauncher";
	/**
	 * The first getInstance call, with either overload, creates this instance, and later calls
	 * return it unchanged. A later call with a context therefore does not replace an instance
	 * built without one.
	 */
	private static SLAppLauncher _instance;
	/**
	 * Holds the application context, not the activity. Only the context constructor sets it, so it
	 * stays null when the no-argument getInstance created the instance first.
	 */
	static Context mContext;

	/**
	 * Intent extra key under which the media helpers pass the decrypted temp file's name.
	 */
	public static final String FILE_NAME = "FILE_NAME";

	private SLAppLauncher(Context context) {
		mContext = context.getApplicationContext();
	}

	private SLAppLauncher() {
	}

	public static Context getContext() {
		return mContext;
	}

	public static SLAppLauncher getInstance() {
		if (_instance == null) {
			_instance = new SLAppLauncher();
		}
		return _instance;
	}

	/**
	 * The context is used only when no instance exists yet. Otherwise it is ignored.
	 */
	public static SLAppLauncher getInstance(Context context) {
		if (_instance == null) {
			_instance = new SLAppLauncher(context);
		}
		return _instance;
	}

	/** Start the pick file activity to receive the result from callback event. 
	 * @param activity 
	 * @param requestCode 
	 * */
	public void pickFile(Activity activity, int requestCode) {
		// The picker is found by its action alone. Its result is delivered to this activity's
		// onActivityResult with the given requestCode.
		Intent pickFileIntent = new Intent(ACTION_PICK_FILE);
		activity.startActivityForResult(pickFileIntent, requestCode);
	}

	/** Start the pick file activity, limited to images, to receive the result from callback event. 
	 * @param activity 
	 * @param requestCode 
	 * */
	public void pickImage(Activity activity, int requestCode) {
		Intent pickFileIntent = new Intent(ACTION_PICK_FILE);
		// The "imageOnly" extra narrows the picker. pickImageOrVideo uses a different key,
		// "image_or_video", so the two filters are separate flags.
		pickFileIntent.putExtra("imageOnly", true);
		activity.startActivityForResult(pickFileIntent, requestCode);
	}

	/** Start the pick file activity, limited to images or videos, to receive the result from callback event. 
	 * @param activity 
	 * @param requestCode 
	 * */
	public void pickImageOrVideo(Activity activity, int requestCode) {
		Intent pickFileIntent = new Intent(ACTION_PICK_FILE);
		pickFileIntent.putExtra("image_or_video", true);
		activity.startActivityForResult(pickFileIntent, requestCode);
	}

	/** Start the file list activity. 
	 * @param activity 
	 * */
	public void showFiles(Activity activity) {
		// Started without a request code, so no result comes back to the caller.
		Intent filesListIntent = new Intent(ACTION_LIST_FILES);
		activity.startActivity(filesListIntent);
	}

	/** Start the open link in browser activity. 
	 * @param activity 
	 * @param url 
	 * */
	public void openLink(Activity activity, String url) {
		SLSettingsMgrInternal slSettingsMgr = SLSettingsMgrInternal.getInstance(activity);

		Intent openLinkIntent = new Intent(ACTION_OPEN_LINK);
		// The url is parsed as given, with no scheme check here. openUrl drops tel: links before
		// it reaches this method.
		openLinkIntent.setData(Uri.parse(url));
		activity.startActivity(openLinkIntent);
	}

	/** Open an encrypted file for viewing. 
	 * @param activity 
	 * @param path 
	 * @param fcb
	 * */
	public static void openFileToView(Activity activity, String path, OpenFileCallback fcb) {
		// The path is relative to the SLFileMgr root. Only the file name goes to the factory,
		// because the helper is chosen from the extension alone.
		File file = new File(SLFileMgr.getInstance().getRootPath(), path);
		FileHelper fileOpener = FileHelperFactory.getFileOpener(file.getName());
		fileOpener.open(activity, file.getAbsolutePath(), fcb);
	}

	public static void openFileToEdit(Activity activity, String path, OpenFileCallback fcb) {
		// On a null activity or an empty path, the method only logs an error. The callback is not
		// invoked.
		if (activity == null || TextUtils.isEmpty(path)) {
			Log.e(TAG, "Failed to open file to edit document for invalid parameter!");
			return ;
		}
		File file = new File(SLFileMgr.getInstance().getRootPath(), path);
		// The factory gets the relative path here rather than the file name, but getMimeType reads
		// only the extension, so the choice matches openFileToView.
		FileHelper fileEditor = FileHelperFactory.getFileEditor(path);
		fileEditor.edit(activity, file.getAbsolutePath(), fcb);
	}

	public boolean handleIntentUrl(final Activity ctx, String uri) {
		try {
			// URI_INTENT_SCHEME turns an "intent:" URI into an Intent. A malformed URI throws
			// URISyntaxException, which is logged below, and the method returns false.
			Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			// The selector is cleared so that resolution and launch both use the main intent.
			intent.setSelector(null);
			if (canResolveActivity(ctx, intent)) {
				// Safe to browse this intent URL
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// BROWSABLE limits the launch to browsable activities, and clearing the component
				// lets the system choose by action and data. setFlags replaces any flags parsed
				// from the URI with NEW_TASK alone.
				intent.setComponent(null);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
				return true;
			} else {
				String packageName = intent.getPackage();
				if (packageName != null) {
					try {
						Uri marketUri = Uri.parse("market://details?id=" + packageName + "&referrer=" + ctx.getPackageName());
						Intent mIntent = new Intent(Intent.ACTION_VIEW, marketUri);
						mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// The intent is pinned to the store app package. If that app is absent,
						// ActivityNotFoundException is logged and the method falls through to
						// return false.
						mIntent.setPackage("com.android.vending");
						ctx.startActivity(mIntent);
						return true;
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "play store not installed");

					}
				}

			}
		} catch (URISyntaxException e) {
			Log.e(TAG, "Unable to parse the uri " + uri + "  ->" + e.getMessage());
			Log.d(TAG, "Exception caught : ", e);
		}
		return false;
	}

	public boolean canResolveActivity(final Activity ctx, Intent intent) {
		try {
			// resolveActivity returns null when no activity matches. Any RuntimeException from the
			// package manager is also treated as "cannot resolve".
			return ctx.getPackageManager().resolveActivity(intent, 0) != null ? true : false;
		}
		catch(RuntimeException e) {
			return false;
		}
	}

	public void openUrl(Activity activity, String url) {
		// tel: links in any letter case are ignored, so they never reach the browser activity.
		if (null != url && url.toLowerCase().startsWith("tel:")) {
			return;
		}

		Context context = activity.getApplicationContext();
		// Going through getInstance(context) gives the singleton a context if this call is the one
		// that creates it.
		SLAppLauncher.getInstance(context).openLink(activity, url);
	}

	/**
	 * The helpers below implement edit by calling open, except PolarisFileHelper, which passes a
	 * view-or-edit flag instead.
	 */
	private static interface FileHelper {
		void edit(Activity activity, String filePath, OpenFileCallback callback);
		void open(Activity activity, String filePath, OpenFileCallback callback);

	}

	/**
	 * Decrypts the file into a temp file under /tmp/browser/ and opens it with ACTION_OPEN_LINK.
	 * The fields carry per-call state that the worker thread and the UI runnable read later, which
	 * is why the factory hands out a fresh instance per call.
	 */
	private static class BrowserLocalFile implements FileHelper {
		Activity activity;
		String filePath;
		OpenFileCallback openFileCallback;

		@Override
		public void open(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.activity = activity;
			this.filePath = filePath;
			this.openFileCallback = openFileCallback;
			// Returns at once. The outcome reaches the caller only through the callback, on the UI
			// thread.
			decryptFile(activity, filePath);
		}

		@Override
		public void edit(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.open(activity, filePath, openFileCallback);
		}

		private void launchWebBrowser(Activity activity, String filePath) {
			Intent intent = new Intent(ACTION_OPEN_LINK);
			intent.setData(Utils.getUri(new File(filePath)));
			activity.startActivity(intent);
		}

		private void decryptFile(Activity activity, final String filePath) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					File file = new File(filePath);
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						// readFile decrypts with the DDP cipher. On success its response data is
						// an SdkFileDescriptor whose stream yields plain bytes.
						Response resp = SdkFileManager.readFile(filePath, DDPManager.getInstance().getDgCipher());
						if ((resp != null) && resp.isSuccess()) {
							// A successful response with null data reports nothing: no callback is
							// called and no browser is launched.
							if (resp.getResponseData() != null) {
								inputStream = ((SdkFileDescriptor) resp.getResponseData()).getInputStream();
								// The temp file takes the real name recovered from the stored file
								// name, so the extension survives for the browser.
								File temp = SLFileMgr.getInstance().createTempFile("/tmp/browser/", SdkUtils.
										getActualFileNameOfXenFile(file.getName()));
								outputStream = new FileOutputStream(temp);
								IOUtils.copy(inputStream, outputStream);
								// The output is flushed before the path is handed to the UI
								// thread. The finally block closes both streams on every path,
								// including errors.
								outputStream.flush();
								handleReadResponse(new Response(true, temp.getAbsolutePath()));
							}
						} else if (resp != null) {
							// A failed SDK response is forwarded unchanged, so the callback sees
							// the SDK's own error.
							handleReadResponse(resp);
						} else {
							handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_OPEN_FILE_IN_BROWSER));
						}
					} catch (Exception e) {
						Log.e(TAG, filePath + " - Unable to play the file " + e.getMessage());
						Log.d(TAG, "Exception caught : ", e);
						handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_OPEN_FILE_IN_BROWSER));
					} finally {
						IOUtils.closeQuietly(outputStream);
						IOUtils.closeQuietly(inputStream);
					}
				}
			});
			thread.start();
		}

		private void handleReadResponse(final Response readResp) {
			// Callbacks and startActivity run on the UI thread, while the worker thread only does
			// file I/O.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (readResp.isSuccess()) {
						if (openFileCallback != null) {
							// viewWillAppear is called just before the launch. On failure, onError
							// is called only when a callback was supplied.
							openFileCallback.viewWillAppear();
						}
						launchWebBrowser(activity, (String) readResp.getResponseData());
					} else if (openFileCallback != null) {
						openFileCallback.onError(readResp);
					}
				}
			});
		}
	}

	/**
	 * Plays a video after checking the write-storage permission. If the permission is missing,
	 * open requests it and returns, and permissionResponse resumes playback or reports the error.
	 */
	private static class VideoFile implements FileHelper, PermissionCallbackImpl.Callback {

		Activity activity;
		String filePath;
		OpenFileCallback openFileCallback;

		@Override
		public void open(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.activity = activity;
			this.filePath = filePath;
			this.openFileCallback = openFileCallback;
			PermissionHelper permissionHelper = PermissionHelper.getInstance(new PermissionCallbackImpl(activity, this));
			// Publishes the helper through the static SecureLifecycleActivity.sPermissionHelper
			// field, replacing any helper stored there before.
			SecureLifecycleActivity.sPermissionHelper = permissionHelper;
			// A null helper skips the permission check and plays at once. A missing permission
			// triggers a request and an early return.
			if (permissionHelper != null && !permissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				permissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return;
			}
			playVideo();
		}

		@Override
		public void edit(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.open(activity, filePath, openFileCallback);
		}

		private void playVideo() {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					File file = new File(filePath);
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						Response resp = SdkFileManager.readFile(filePath, DDPManager.getInstance().getDgCipher());
						if ((resp != null) && resp.isSuccess()) {
							if (resp.getResponseData() != null) {
								inputStream = ((SdkFileDescriptor) resp.getResponseData()).getInputStream();
								// Media files use createTempMediaFile rather than the browser's
								// /tmp/browser/ directory.
								File temp = SLFileMgr.getInstance().createTempMediaFile(SdkUtils.getActualFileNameOfXenFile(file.getName()));
								// Writes through a 16384-byte buffer. The flush below pushes out
								// the last partial buffer before the file is handed off.
								outputStream = new BufferedOutputStream(new FileOutputStream(temp), 16384);
								IOUtils.copy(inputStream, outputStream);
								outputStream.flush();
								// The response data is the File itself here, whereas the browser
								// helper passes a path string.
								handleReadResponse(new Response(true, temp));
							}
						} else if (resp != null) {
							handleReadResponse(resp);
						} else {
							handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_PLAY_VIDEO));
						}
					} catch (Exception e) {
						Log.e(TAG, filePath + " - Unable to play the file " + e.getMessage());
						Log.d(TAG, "Exception caught : ", e);

						handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_PLAY_VIDEO));
					} finally {
						IOUtils.closeQuietly(outputStream);
						IOUtils.closeQuietly(inputStream);
					}
				}
			});
			thread.start();
		}

		private void handleReadResponse(final Response readResp) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (readResp.isSuccess()) {
						if (openFileCallback != null) {
							openFileCallback.viewWillAppear();
						}
						// The URI goes under Extra_Path and the plain name under FILE_NAME. The
						// media view is started without waiting for a result.
						File file = (File) readResp.getResponseData();
						Uri uri = Utils.getUri((File) readResp.getResponseData());
						Intent intent = new Intent(ACTION_OPEN_MEDIA_VIEW);// returning without waiting for any result
						intent.putExtra(Extra_Path, uri);
						intent.putExtra(FILE_NAME, file.getName());
						activity.startActivity(intent);
					} else if (openFileCallback != null) {
						openFileCallback.onError(readResp);
					}
				}
			});

		}

		@Override
		public void permissionResponse(String permission, String result) {
			// Both "granted" and "no permission needed" continue to playback. Any other result
			// string reports an error Response with code 50007.
			if (result.equalsIgnoreCase("PERMISSION_GRANTED") || result.equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
				playVideo();
			} else {
				if (openFileCallback != null) {
					openFileCallback.onError(new Response(50007));
				}
			}
		}

	}

	/**
	 * Follows the same permission, decrypt, temp file and media view flow as VideoFile, but writes
	 * unbuffered and reports UNABLE_TO_PLAY_AUDIO.
	 */
	private static class AudioFile implements FileHelper, PermissionCallbackImpl.Callback {

		Activity activity;
		String filePath;
		OpenFileCallback openFileCallback;

		@Override
		public void open(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.activity = activity;
			this.filePath = filePath;
			this.openFileCallback = openFileCallback;
			PermissionHelper permissionHelper = PermissionHelper.getInstance(new PermissionCallbackImpl(activity, this));
			SecureLifecycleActivity.sPermissionHelper = permissionHelper;
			if (permissionHelper != null && !permissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				permissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return;
			}
			playAudio();
		}

		private void playAudio() {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					File file = new File(filePath);
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						Response resp = SdkFileManager.readFile(filePath, DDPManager.getInstance().getDgCipher());
						if ((resp != null) && resp.isSuccess()) {
							if (resp.getResponseData() != null) {
								inputStream = ((SdkFileDescriptor) resp.getResponseData()).getInputStream();
								File temp = SLFileMgr.getInstance().createTempMediaFile(SdkUtils.getActualFileNameOfXenFile(file.getName()));
								outputStream = new FileOutputStream(temp);
								IOUtils.copy(inputStream, outputStream);
								outputStream.flush();
								handleReadResponse(new Response(true, temp));
							}
						} else if (resp != null) {
							handleReadResponse(resp);
						} else {
							handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_PLAY_AUDIO));
						}
					} catch (Exception e) {
						Log.e(TAG, filePath + " - Unable to play the file " + e.getMessage());
						Log.d(TAG, "Exception caught : ", e);
						handleReadResponse(new Response(false, DGErrorCode.UNABLE_TO_PLAY_AUDIO));
					} finally {
						IOUtils.closeQuietly(outputStream);
						IOUtils.closeQuietly(inputStream);
					}
				}
			});
			thread.start();
		}

		@Override
		public void edit(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.open(activity, filePath, openFileCallback);
		}

		@Override
		public void permissionResponse(String permission, String result) {
			// This matches the VideoFile rule: the two accepted result strings start playback, and
			// anything else gives code 50007.
			if (result.equalsIgnoreCase("PERMISSION_GRANTED") || result.equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
				playAudio();
			} else {
				if (openFileCallback != null) {
					openFileCallback.onError(new Response(50007));
				}
			}
		}

		/**
		 * Start the media view activity, or report the error.
		 * 
		 * @param readResp
		 */
		private void handleReadResponse(final Response readResp) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (readResp.isSuccess()) {
						if (openFileCallback != null) {
							openFileCallback.viewWillAppear();
						}
						File file = (File) readResp.getResponseData();
						Uri uri = Utils.getUri(file);
						Intent intent = new Intent(ACTION_OPEN_MEDIA_VIEW);
						intent.putExtra(Extra_Path, uri);
						intent.putExtra(FILE_NAME, file.getName());
						activity.startActivity(intent);
					} else {
						if (openFileCallback != null) {
							openFileCallback.onError(readResp);
						}
					}
				}
			});

		}

	}

	/**
	 * Hands the whole job to PolarisManager. open passes viewLaunch true and edit passes false,
	 * and no per-call state is stored.
	 */
	private static class PolarisFileHelper implements FileHelper {

		@Override
		public void open(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.openFileInPolaris(activity, filePath, openFileCallback, true);
		}

		@Override
		public void edit(Activity activity, String filePath, OpenFileCallback openFileCallback) {
			this.openFileInPolaris(activity, filePath, openFileCallback, false);
		}

		private void openFileInPolaris(Activity activity, String filePath, OpenFileCallback openFileCallback, boolean viewLaunch) {
			SLFile file = new SLFile(filePath);
			// The config takes the SLFile's cloud-encryption flag and the same DDP cipher the
			// other helpers decrypt with.
			PolarisManager.Config config = new PolarisManager.Config(file.isCloudEncryptionON());
			config.cipherClass = DDPManager.getInstance().getDgCipher();
			PolarisManager.getInstance().openFile(activity, openFileCallback, filePath, config, viewLaunch);
		}

	}

	private static class FileHelperFactory {

		/**
		 * Maps a MIME type to a prototype helper, used only to tell which class to create.
		 */
		private static HashMap<String, FileHelper> mFileHelpers = new HashMap<String, FileHelper>();
		private static Map<String, String> sExtensionToMimeType = new HashMap<String, String>();

		static {
			// These instances only mark the helper type; getFileEditor hands out a fresh instance
			// per call, since open() stores the activity, path and callback in fields.
			mFileHelpers.put("text/html", new BrowserLocalFile());
			mFileHelpers.put("text/xml", new BrowserLocalFile());
			mFileHelpers.put("application/json", new BrowserLocalFile());
			mFileHelpers.put("video/mp4", new VideoFile());
			
			mFileHelpers.put("audio/mpeg", new AudioFile());
			mFileHelpers.put("audio/x-wav", new AudioFile());
			mFileHelpers.put("audio/wav", new AudioFile());
			
			/* fallback mime type for "eml" extension */
			sExtensionToMimeType.put("eml", "message/rfc822");
		}

		/**
		 * Opener and editor use the same lookup. Only the method the caller then invokes differs.
		 */
		public static FileHelper getFileOpener(final String filePath) {
			return getFileEditor(filePath);
		}

		/**
		 * Get FileHelper basing on mime type of file path.
		 *
		 * @param filePath
		 * @return the helper registered for the mime type, or a PolarisFileHelper
		 */
		public static FileHelper getFileEditor(final String filePath) {
			String mimeType = getMimeType(filePath);
			FileHelper fileHelper = null;
			// A MIME type that is unknown or null falls back to Polaris. For example, "clip.mp4"
			// gives a new VideoFile, while "notes.docx" gives a PolarisFileHelper.
			if (mFileHelpers.containsKey(mimeType)) {
				fileHelper = newHelper(mFileHelpers.get(mimeType));
			} else {
				fileHelper = new PolarisFileHelper();
			}
			return fileHelper;
		}

		/**
		 * Returns a new instance of the prototype's class. Any other helper type would be returned
		 * as is, shared between calls.
		 */
		private static FileHelper newHelper(FileHelper proto) {
			if (proto instanceof BrowserLocalFile) {
				return new BrowserLocalFile();
			} else if (proto instanceof VideoFile) {
				return new VideoFile();
			} else if (proto instanceof AudioFile) {
				return new AudioFile();
			}
			return proto;
		}

		private static String getMimeType(String filePath) {
			// When SdkUtils.isXenFile holds, everything from the last dot on is cut first. So if
			// "clip.mp4.x" counts as such a file, the extension used is "mp4".
			String extension = FilenameUtils.getExtension(SdkUtils.isXenFile(filePath) ?
					filePath.substring(0, filePath.lastIndexOf(".")) : filePath);
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			// Tries a lowercase lookup, then an uppercase one.
			String type = myMime.getMimeTypeFromExtension(extension.toLowerCase());
			if (null == type) {
				type = myMime.getMimeTypeFromExtension(extension.toUpperCase());
			}

			// "json" is mapped here, and other unregistered extensions come from
			// sExtensionToMimeType, such as "eml" to "message/rfc822". Anything else stays null.
			if (null == type) {
				// Some of the mime types are not registered in MimeTypeMap, please add them here
				extension = extension.toLowerCase();
				if (extension.equals("json")) {
					type = "application/json";
				} else {
					type = sExtensionToMimeType.get(extension);
				}
			}
			return type;
		}
	}

	/**
	 * Intent extra key carrying the decrypted media file's URI to the media view.
	 */
	public static final String Extra_Path = "extra_filename";
	/** Show the file list */
	public static final String ACTION_LIST_FILES = "com.selnenia.ddpsl.action.LIST_FILES";
	/** Show the files in the browser */
	public static final String ACTION_SHOW_FILES_IN_BROWSER = "com.selnenia.ddpsl.action.SHOW_FILES";
	/** Pick a file */
	public static final String ACTION_PICK_FILE = "com.selnenia.ddpsl.action.PICK_FILE";
	/** Open link in browser */
	public static final String ACTION_OPEN_LINK  = "com.selnenia.ddpsl.action.OPEN_LINK_IN_BROWSER";

	/** Display the media file. */
	public static final String ACTION_OPEN_MEDIA_VIEW = "com.selnenia.ddpsl.action.MEDIA_VIEW";
	/** Request code for play media view */
	public static final int REQ_PLAY_MEDIA = 0x9001;
	/** Save the files received from external sources. */
	public static final String ACTION_SAVE_EXTERNAL_RECEIVED_FILES = "com.selnenia.ddpsl.action.EXTERNAL_RECEIVED_FILES";
}
