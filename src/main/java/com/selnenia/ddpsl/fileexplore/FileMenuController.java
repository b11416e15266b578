/*
 * Runs the file explorer's edit-menu actions on lists of SLFile items: offline caching, favorites,
 * share-permission checks, exporting a decrypted copy through a share chooser, and moving or
 * copying between folders. A move or copy starts in moveCopyFile, which opens
 * FileSelectionActivity with this object as its callback. onSingleFileSelection stores the chosen
 * paths, the destination and the move flag in fields, validates the session, and proceedToCopyMove
 * decides whether files must be downloaded first. copyMoveToDestination then sets up a shared
 * queue (mSourceFiles) and failure counters. validateFileExistAtDestination, performMoveCopy and
 * hideProgress call one another to work through that queue one file at a time, then show a summary
 * and notify the callback. One ProgressDialog field serves every operation, so each showProgress
 * closes the previous dialog first.
 */
package com.selnenia.ddpsl.fileexplore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkCallback;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.activity.FileSelectionActivity;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFilesDownloader;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.permission.IPermissionRequester;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.utility.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileMenuController implements FileSelectionActivity.Callback {

    /**
     * Preference key that defaults to true and is set to false once any storage-permission result
     * arrives, so later calls can tell a first request from a repeat.
     */
    private static final String PREF_PERMISSION_STORAGE_USER = "permission_storage_user";
    /**
     * Request code passed to SdkSession.validateSession when a move or copy needs the session
     * checked; it is public so the hosting activity can match it.
     */
    public static final int REQUEST_LAUNCH_RE_AUTH_COPY = 272;
    private final String TAG = FileMenuController.class.getSimpleName();
    /**
     * Host activity used for resources, dialogs, toasts, UI-thread posting and starting
     * activities. validateFileExistAtDestination casts it to SecureLifecycleActivity, so a
     * duplicate-name prompt needs that type.
     */
    private final Activity mAct;

    /**
     * Listener notified through updateList; it may be null, in which case nothing is notified.
     */
    private Callback mCallback;
    /**
     * Destination folder picked in FileSelectionActivity. It is set in onSingleFileSelection and
     * read by every step of the queue processing.
     */
    private SLFile mDestDir;
    /**
     * True for a move and false for a copy. It decides between moveFile and copyFile and which
     * messages appear, and it is cleared if the user picks Copy in the cross-location warning.
     */
    private boolean mDelete;
    /**
     * True only when every source uses the destination's proxy class and shares its first
     * directory under root; it is recomputed in proceedToCopyMove.
     */
    private boolean mIsSameSourceAndDest;
    /**
     * Failed items in the current queue run, reset in copyMoveToDestination and reported in the
     * final summary.
     */
    private int mFailureCount;
    /**
     * Part of mFailureCount caused by HMAC validation failures; when it is above zero, an extra
     * toast follows the summary.
     */
    private int mTamperedFailureCount;
    /**
     * Queue of files still to process. doInBackground removes items from its front until it is
     * empty.
     */
    private List<SLFile> mSourceFiles = new ArrayList<>();
    /**
     * Absolute source paths returned by the folder picker under the "files" key.
     */
    private List<String> mFiles;
    /**
     * The single progress dialog shared by all operations; closeProgressDialog clears it.
     */
    private ProgressDialog pd;
    /**
     * Lazily created by getSLSharedPref and shared by every instance of this class.
     */
    private static SLSharedPreferences sSharedPref;


    FileMenuController(Activity act) {
        mAct = act;
    }

    public interface Callback {
        void onFileMenuControllerActionComplete();
    }

    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    /**
     * Notifies the listener at the end of an operation so the hosting screen can refresh.
     */
    public void updateList() {
        if (null != mCallback) {
            mCallback.onFileMenuControllerActionComplete();
        }
    }

    /**
     * Returning true lets the inflated edit menu be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.file_explore_edit, menu);
        return true;
    }

    public void onMakeOffline(List<SLFile> files) {
        makeRemoveOffline(files, true);
    }

    public void onRemoveOffline(List<SLFile> files) {
        makeRemoveOffline(files, false);
    }

    /**
     * The reference is cleared only when the dialog was showing; otherwise pd keeps pointing at
     * the old dialog until the next showProgress replaces it.
     */
    private void closeProgressDialog() {
        if (null != pd && pd.isShowing()) {
            pd.cancel();
            pd = null;
        }
    }

    /**
     * Each overload closes any current dialog before creating a new one, so only one progress
     * dialog is tracked at a time.
     */
    private void showProgress(String title, String msg, boolean cancelable) {
        closeProgressDialog();
        pd = new ProgressDialog(mAct);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(cancelable);
        pd.show();
    }

    private void showProgress(String title, String msg, boolean cancelable, boolean indeterminate,
                              boolean canceledOnTouchOutside) {
        closeProgressDialog();
        pd = new ProgressDialog(mAct);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(cancelable);
        pd.setIndeterminate(indeterminate);
        pd.setCanceledOnTouchOutside(canceledOnTouchOutside);
        pd.show();
    }

    private void showProgress(String title, String msg, boolean cancelable, int btnTxtResId, String buttonText,
                              DialogInterface.OnClickListener listener) {
        closeProgressDialog();
        pd = new ProgressDialog(mAct);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(cancelable);
        // The first argument picks the button slot; downloadFilesForMoveCopy passes
        // DialogInterface.BUTTON_NEUTRAL.
        pd.setButton(btnTxtResId, buttonText, listener);
        pd.show();
    }


    /**
     * A null or empty list returns without any feedback. Making files offline downloads them all
     * first under a dialog the user cannot cancel, and flags them only after the download
     * finishes. Removing files from offline flags them straight away, with no download.
     */
    private void makeRemoveOffline(final List<SLFile> files, final boolean makeOffline) {
        if (files == null || files.size() < 1) {
            return;
        }

        if (makeOffline) {
            showProgress(null, mAct.getString(R.string.filemanager_saving_for_offline_message), false, true, false);
            // Both observer callbacks post to the UI thread before touching the dialog or showing
            // toasts.
            new MixedFileProxy.Downloader(mAct, true).downloadFilesAsync(files, true, new SLOperationObserver() {
                @Override
                public void onFinished(Object... result) {
                    mAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            onMakeRemoveOfflineCompletion(makeOffline, files);
                        }
                    });
                }

                @Override
                public void onError(String errMsg) {
                    mAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            // After a download error no file is flagged and the list is not
                            // refreshed.
                            Toast.makeText(mAct, mAct.getString(R.string.remote_download_failure), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            onMakeRemoveOfflineCompletion(makeOffline, files);
        }
    }

    /**
     * Flags each file to match the chosen direction, then shows one toast and refreshes the list.
     */
    private void onMakeRemoveOfflineCompletion(boolean makeOffline, List<SLFile> files) {
        if (makeOffline) {
            for (SLFile file : files) {
                file.saveForOffline(mAct);
            }
        } else {
            for (SLFile file : files) {
                file.removeFromOffline(mAct);
            }
        }
        String msg = mAct.getString(makeOffline
                ? R.string.filemanager_saved_for_offline_message
                : R.string.filemanager_removed_from_offline_message);
        Toast.makeText(mAct, msg, Toast.LENGTH_LONG).show();
        updateList();
    }

    /**
     * There is no null check, so a null list throws. An empty list still shows the toast and
     * refreshes the list.
     */
    public void makeRemoveFavorite(List<SLFile> files, boolean markFavorite) {
        for (SLFile file : files) {
            file.setFavorite(markFavorite);
        }
        String msg = mAct.getString(markFavorite
                ? R.string.filemanager_marked_fav_message
                : R.string.filemanager_removed_fav_message);
        Toast.makeText(mAct, msg, Toast.LENGTH_LONG).show();
        updateList();
    }

    /**
     * error receives a string resource id and hasPermission receives the original file list plus
     * the returned descriptors. readFilePermission calls both on the main thread.
     */
    public interface ShareFileCallback {
        void error(int err_msg);

        void hasPermission(List<SLFile> files, List<SdkFileDescriptor> sdkFileDescriptors);
    }

    /**
     * Runs on the network IO executor because missing files are downloaded with a blocking call. A
     * null or empty sourceFiles list means neither callback is ever called.
     */
    public void readFilePermission(List<SLFile> sourceFiles, ShareFileCallback shareFileCallback) {
        AppExecutors.getInstance().networkIO().submit(new Runnable() {
            @Override
            public void run() {
                if (sourceFiles != null && sourceFiles.size() > 0) {
                    List<String> fileList = new ArrayList<>();
                    for (SLFile slFile : sourceFiles) {
                        if (!slFile.fileExists()) {
                            // A failed download is only logged, so that file's path is left out of
                            // fileList. hasPermission still receives the full sourceFiles list.
                            slFile.downloadFileBlocking(mAct, new SLOperationObserver() {
                                @Override
                                public void onFinished(Object... result) {
                                    fileList.add(slFile.getActualFilePath());
                                }

                                @Override
                                public void onError(String errMsg) {
                                    Log.d(TAG, errMsg);
                                }
                            });
                        } else {
                            fileList.add(slFile.getActualFilePath());
                        }
                    }
                    // When no path could be collected, the caller is told err_checking_permission
                    // rather than asked for a permission check.
                    if (fileList.size() > 0) {
                        SdkFileManager.readFilePermission(fileList, DDPManager.getInstance().getDgCipher(), mAct, new SdkCallback() {
                            @Override
                            public void onCompletion(Response response) {
                                // The SDK callback's thread is not assumed; the result is posted
                                // to the main thread before shareFileCallback is called.
                                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response == null || !response.isSuccess()) {
                                            // 50002: connection to the server failed
                                            if (response != null && response.getErrorCode() == 50002) {
                                                shareFileCallback.error(R.string.no_network_available);
                                            } else {
                                                shareFileCallback.error(R.string.no_permission_for_share);
                                            }
                                        } else {
                                            // The response data is cast to a descriptor list
                                            // without a check. A null or empty list is treated as
                                            // no permission to share.
                                            List<SdkFileDescriptor> sdkFileDescriptors = (List<SdkFileDescriptor>) response.getResponseData();
                                            if (sdkFileDescriptors != null && sdkFileDescriptors.size() > 0) {
                                                shareFileCallback.hasPermission(sourceFiles, (List<SdkFileDescriptor>) response.getResponseData());
                                            } else {
                                                shareFileCallback.error(R.string.no_permission_for_share);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                shareFileCallback.error(R.string.err_checking_permission);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Built with the application context, so the preferences object does not hold onto an
     * activity.
     */
    private static SLSharedPreferences getSLSharedPref() {
        if (sSharedPref == null) {
            sSharedPref = new SLSharedPreferences(SecureLifecycleApp.getAppContext(),
                    "SLConfigData", Context.MODE_PRIVATE);
        }
        return sSharedPref;
    }

    /**
     * Called to request the storage write permission.
     *
     * @return true if the permission is granted.
     */
    private boolean requestStoragePermission() {
        // A one-element array, so the anonymous listener below can write the result.
        final boolean[] result = {false};

        // True until the first permission result for storage has been recorded.
        final boolean firstRequest = getSLSharedPref().getBoolean(
                PREF_PERMISSION_STORAGE_USER, true);

        // Installs a new requester as the static helper on SecureLifecycleActivity, replacing any
        // earlier one, so permission results routed there reach this listener.
        SecureLifecycleActivity.sPermissionHelper = PermissionHelper.getInstance(new IPermissionRequester() {
            @Override
            public void onPermissionResult(String permission, String result_perm) {
                //check for WRITE_EXTERNAL_STORAGE
                if (permission.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // Results are compared case-insensitively. Granted or not-needed sets the
                    // flag, while declined and permanently denied leave it false. Every result for
                    // this permission marks the first request as done.
                    if (result_perm.equalsIgnoreCase("PERMISSION_GRANTED") || result_perm.equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
                        result[0] = true;
                    } else if (result_perm.equalsIgnoreCase("PERMISSION_DECLINED")) {
                    } else if (result_perm.equalsIgnoreCase("PERMISSION_DENIED_PERMANENTLY")) {
                    }
                    getSLSharedPref().edit().putBoolean(PREF_PERMISSION_STORAGE_USER, false).apply();
                }
            }

            @Override
            public Context getContext() {
                return mAct;
            }
        });

        // When storage is not granted, a request is made if this is the first ask or the
        // permission is not permanently denied. Otherwise a snackbar points the user to settings
        // and the method returns false.
        if (SecureLifecycleActivity.sPermissionHelper != null &&
                !SecureLifecycleActivity.sPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if (firstRequest
                    || !SecureLifecycleActivity.sPermissionHelper.isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                SecureLifecycleActivity.sPermissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                if (SecureLifecycleActivity.sPermissionHelper.isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The activity layout must contain a CoordinatorLayout with id
                    // myCoordinatorLayout for this cast and lookup to work. The snackbar stays
                    // until it is dismissed, and its action opens the app's settings screen.
                    Snackbar snackbar = Snackbar.make(
                            (CoordinatorLayout) mAct.findViewById(R.id.myCoordinatorLayout),
                            "To share this file, allow Storage Permissions to Dell Data Guardian",
                            Snackbar.LENGTH_INDEFINITE).setAction("Open Settings", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionHelper.openSettingsScreen(mAct);
                        }
                    });

                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                        }
                    });
                    snackbar.show();
                    return false;
                }
            }
        }
        // The returned value is true when the helper reports the permission granted at this point,
        // or when the listener has already set the flag; otherwise it is false.
        if (SecureLifecycleActivity.sPermissionHelper != null && SecureLifecycleActivity.sPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result[0] = true;
        }
        return result[0];
    }

    /**
     * Shows a dialog the user cannot cancel, then checks storage permission. If permission is
     * missing, it closes the dialog and asks the user to retry. Otherwise Util decrypts a copy for
     * sharing, and a non-null result is offered through an ACTION_SEND chooser.
     */
    public void exportFile(final Context context, final SLFile slFile) {

        showProgress("Please Wait...", "Preparing to share file:  " + slFile.getFilename(), false);

        boolean havePermission = requestStoragePermission();
        if (!havePermission) {
            Toast.makeText(context, "Please try again after storage permission is granted", Toast.LENGTH_LONG).show();
            closeProgressDialog();
            return;
        }
        try {
            new Util().decryptSlFileForShare(context, slFile, new Util.DecryptSLFileCallback() {
                @Override
                public void onCompletion(File decryptedFile) {
                    if (decryptedFile != null) {
                        closeProgressDialog();
                        // The authority string must match a FileProvider declared for the app, or
                        // getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(context, "com.selnenia.securelifecycle.fileprovider", decryptedFile);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // Lets the receiving app read the content URI without broader file access.
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        ContentResolver cR = context.getContentResolver();
                        // The resolver's type is replaced two lines down by the one derived from
                        // the extension. If MimeTypeMap has no match, the intent ends up with a
                        // null type.
                        String mime = cR.getType(uri);
                        share.setType(mime);

                        String extension = slFile.getExtension();
                        // MimeTypeMap knows lower-case extensions only; the proxy keeps them upper-case.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                extension == null ? null : extension.toLowerCase(Locale.ROOT));
                        // For an extension such as "PDF", the lookup uses "pdf" and yields
                        // application/pdf.
                        share.setType(mimeType);

                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        mAct.startActivity(Intent.createChooser(share, "Share with"));
                    } else {
                        closeProgressDialog();
                        // A null decrypted file means the export failed; the dialog is closed and
                        // an error toast is posted.
                        mAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.err_file_share, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by decryptSlFileForShare reach this block; the
            // dialog is closed and the error shown on the UI thread.
            e.printStackTrace();
            mAct.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       closeProgressDialog();
                                       Toast.makeText(context, R.string.err_file_share, Toast.LENGTH_SHORT).show();
                                   }
                               }
            );

        }
    }

    /**
     * A null or empty list returns silently. A move is refused if any source is a default folder;
     * a copy is refused only for a default folder that is remote. The first file that breaks the
     * rule stops the whole operation with a toast.
     */
    public void moveCopyFile(boolean delete, List<SLFile> sourceFiles) {

        if (sourceFiles == null || sourceFiles.size() < 1) {
            return;
        }

        if (delete) {
            for (SLFile file : sourceFiles) // move
            {
                if (SLFileMgr.isDefaultFolder(file)) {
                    Toast.makeText(mAct, mAct.getResources().getString(R.string.file_default_folder_move_error), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            for (SLFile file : sourceFiles) // copy
            {
                if (SLFileMgr.isDefaultFolder(file) && file.isRemote()) {
                    Toast.makeText(mAct, mAct.getResources().getString(R.string.file_default_remote_folder_copy_error), Toast.LENGTH_LONG).show();
                    return;
                }
            }

        }

        FragmentTransaction ft = mAct.getFragmentManager().beginTransaction();

        Fragment prev = mAct.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);


        // Sources are passed to the picker as absolute paths so they fit in a Bundle;
        // onSingleFileSelection rebuilds SLFile objects from them.
        ArrayList<String> list = new ArrayList<String>();

        for (SLFile files : sourceFiles) {
            list.add(files.getAbsolutePath());
        }


        FileSelectionActivity.SelectOperation operation = delete ?
                FileSelectionActivity.SelectOperation.MOVE : FileSelectionActivity.SelectOperation.COPY;

        // Asks the picker for exactly one folder. The MOVE or COPY operation comes back with the
        // selection, and the paths come back in the extra bundle under "files".
        Bundle bundle = FileSelectionActivity.prepareBundle(list
                , FileSelectionActivity.SelectionType.FOLDERS, FileSelectionActivity.SelectionMode.SINGLE, operation, null);
        Intent intent = new Intent(mAct, FileSelectionActivity.class);
        intent.putExtra("data_bundle", (bundle));
        // The callback is static on FileSelectionActivity, so this instance receives the next
        // selection result.
        FileSelectionActivity.setCallback(this);
        mAct.startActivity(intent);
    }

    /**
     * When downloadFilesAsync returns true, the move or copy starts at once on the full source
     * list. Otherwise a progress dialog with a Cancel button is shown and the work continues in
     * onFinished once the downloads end.
     */
    private void downloadFilesForMoveCopy(final List<SLFile> sourceFiles, final SLFile destFile,
                                          final boolean isDelete) {
        final SLFilesDownloader multipleFilesDownloader = new MixedFileProxy.Downloader(mAct);
        if (!multipleFilesDownloader.downloadFilesAsync(sourceFiles, true, new SLOperationObserver() {

            @Override
            public void onFinished(Object... result) {
                // A cancelled download stops here; the Cancel button has already closed the
                // dialog.
                if (multipleFilesDownloader.isCancelled()) {
                    return;
                }
                // Skipped files are matched by name. For example, with sources a.txt and b.txt and
                // skip set {b.txt}, a failure toast names b.txt and only a.txt is passed on.
                Set<String> skipFiles = multipleFilesDownloader.getSkipFiles();
                List<SLFile> downloadedFiles = new ArrayList<>();

                // identify files not downloaded from sourceFiles for message
                for (final SLFile file : sourceFiles) {

                    final String filename = file.getName();

                    if (skipFiles.contains(filename)) {
                        mAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Util.showToast(mAct.getString(isDelete
                                        ? R.string.box_move_failure : R.string.error_in_copy_file) +
                                        " " + filename + ".", mAct);
                            }
                        });
                    } else {
                        downloadedFiles.add(file);
                    }
                }
                copyMoveToDestination(downloadedFiles, destFile, isDelete);
            }

            @Override
            public void onError(String errMsg) {
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        // Cancelling may also end in onError, so the failure toast is shown only
                        // when the download was not cancelled.
                        if (!multipleFilesDownloader.isCancelled()) {
                            Util.showToast(mAct.getString(isDelete ? R.string.box_move_failure : R.string.error_in_copy_message), mAct);
                        }
                    }
                });
            }
        })) {
            copyMoveToDestination(sourceFiles, destFile, isDelete);

        } else {
            // Back and outside touches cannot close this dialog; only the neutral Cancel button
            // closes it and cancels the download.
            showProgress(mAct.getString(R.string.download_wait_title),
                    mAct.getString(isDelete
                            ? R.string.box_download_moving_message : R.string.box_download_copying_message),
                    false /*cannot be cancelled by user*/, DialogInterface.BUTTON_NEUTRAL,
                    mAct.getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeProgressDialog();
                            if (null != multipleFilesDownloader) {
                                multipleFilesDownloader.cancelDownload();
                            }
                        }
                    });
        }
    }

    /**
     * The request code is REQUEST_LAUNCH_RE_AUTH_COPY. The move/copy goes ahead only if validation
     * succeeds during this call.
     */
    private boolean validateDDPEncryption() {
        // Returns only the success flag of the validation result; on false, onSingleFileSelection
        // drops the operation.
        return SdkSession.validateSession(mAct,
                REQUEST_LAUNCH_RE_AUTH_COPY, AWAuthHelper.getInstance().getAuthProvider()).isSuccess();
    }

    /**
     * Works only from fields, so onSingleFileSelection must have set mFiles and mDestDir first; a
     * null mFiles or mDestDir throws.
     */
    public void proceedToCopyMove() {

        List<SLFile> sourceFiles = new ArrayList<>();
        for (String path : mFiles) {
            sourceFiles.add(new SLFile(path));
        }

        if (sourceFiles.isEmpty()) {
            return;
        }

        // Example: two local files in the same top folder as a local destination leave both flags
        // true. Mixing a local and a remote file makes isSameFileProxyType false, because each
        // file's proxy class is compared with the one before it.
        mIsSameSourceAndDest = true;
        SLFile firstFile = sourceFiles.get(0);
        boolean isSameFileProxyType = true;

        String dirUnderRoot = mDestDir.getFirstDirUnderRoot();
        SLFile prevFile = firstFile;
        for (SLFile file : sourceFiles) {
            mIsSameSourceAndDest = mIsSameSourceAndDest &&
                    file.fileProxy.getClass() == mDestDir.fileProxy.getClass() &&
                    file.getFirstDirUnderRoot().equals(dirUnderRoot);

            isSameFileProxyType = isSameFileProxyType &&
                    file.fileProxy.getClass() == prevFile.fileProxy.getClass();

            prevFile = file;
        }
        firstFile = sourceFiles.get(0);

        // ensure that if all sourcefiles have a common parent, it's not same as destination
        boolean isSameParent = isSameParent(mDestDir, sourceFiles);
        // Moving files into the folder that already holds all of them needs no work, so it is
        // reported as a completed move. isSameParent returns false for copies.
        if (isSameParent) {
            Util.showToast(mAct.getString(R.string.move_complete), mAct);
            updateList();
            return;
        }

        // A move across locations goes straight ahead when all sources share one proxy type and
        // the first is local. Otherwise a dialog offers Move, Copy or Cancel. Its message is
        // specific to the first file's provider when all sources share a type, and generic for
        // mixed sources.
        if (!mIsSameSourceAndDest && mDelete) {
            if (isSameFileProxyType && !firstFile.isRemote()) {
                copyMoveToDestination(sourceFiles, mDestDir, mDelete);

            } else {
                AlertDialog ad = new AlertDialog.Builder(mAct).create();
                ad.setTitle(mAct.getString(R.string.box_move_copy_warning_title));
                int messageRes = isSameFileProxyType ? (firstFile.isBoxFile() ?
                        R.string.box_move_copy_warning_message :
                        (firstFile.isDropboxFile() ? R.string.dropbox_move_copy_warning_message :
                                R.string.googledrive_move_copy_warning_message))
                        : R.string.multiple_selection_copy_move_warning_message;
                ad.setMessage(mAct.getString(messageRes));

                ad.setButton(AlertDialog.BUTTON_POSITIVE, mAct.getString(R.string.box_move_copy_warning_move), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadFilesForMoveCopy(sourceFiles, mDestDir, mDelete);
                    }
                });

                ad.setButton(AlertDialog.BUTTON_NEUTRAL, mAct.getString(R.string.box_move_copy_warning_copy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing Copy clears mDelete, so the rest of this run copies and uses
                        // copy wording in its messages.
                        mDelete = false;
                        downloadFilesForMoveCopy(sourceFiles, mDestDir, mDelete);
                    }
                });

                ad.setButton(AlertDialog.BUTTON_NEGATIVE, mAct.getString(R.string.box_move_copy_warning_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            }
        } else {
            // Covers copies, and moves within the same location. Files in a different location are
            // downloaded first; same-location work runs directly under a progress dialog.
            if (!mIsSameSourceAndDest) {
                downloadFilesForMoveCopy(sourceFiles, mDestDir, mDelete);
            } else // source and destination are the same
            {
                showProgress(mAct.getString(R.string.download_wait_title),
                        mAct.getString(mDelete
                                ? R.string.box_message_warning_move : R.string.box_message_warning_copy), false);
                copyMoveToDestination(sourceFiles, mDestDir, mDelete);
            }
        }
    }

    /**
     * The given list itself becomes the queue and is emptied as files are processed. The counters
     * start at zero, and a null response means no quota message in the summary unless a later
     * response supplies one.
     */
    private void copyMoveToDestination(final List<SLFile> sourceFiles,
                                       final SLFile destFile, final boolean isDelete) {
        mSourceFiles = sourceFiles;
        mFailureCount = 0;
        mTamperedFailureCount= 0;

        validateFileExistAtDestination(null);
    }

    /**
     * Only MOVE and COPY selections are handled. A failed session validation leaves the stored
     * fields set, but nothing proceeds.
     */
    @Override
    public void onSingleFileSelection(FileSelectionActivity.SelectOperation selectOperation, String filePath, Bundle extraBundle) {

        if (selectOperation == FileSelectionActivity.SelectOperation.MOVE ||
                selectOperation == FileSelectionActivity.SelectOperation.COPY) {

            mFiles = (List<String>) extraBundle.getSerializable("files");
            mDestDir = new SLFile(filePath);
            mDelete = selectOperation == FileSelectionActivity.SelectOperation.MOVE ?
                    true : false;

            boolean isValid = validateDDPEncryption();
            if (isValid) {
                proceedToCopyMove();
            }
        }
    }

    /**
     * Folder selection here is always single, so multiple-selection and cancel results need no
     * handling.
     */
    @Override
    public void onMultipleFileSelection(List<SLFile> selectedFiles, boolean selectTypeMove, Bundle extraBundle) {

    }

    @Override
    public void onCanceled() {

    }

    /**
     * Each call starts one AsyncTask for one file. doInBackground takes the next file and works
     * out its target name, and onPostExecute either finishes the run or moves or copies the file,
     * possibly after a rename prompt. Completion leads back here, which forms the loop.
     * copyResponse is the previous file's result and is used only for the quota prefix in the
     * final summary.
     */
    private void validateFileExistAtDestination(SLCloudAPIResponse copyResponse) {
        new AsyncTask<Void, Void, String>() {
            // Sentinel returned by doInBackground when the queue is empty.
            private static final String FINISH_COPY_MOVE_OPERATION = "finish_copy_move_operation";
            private String filename = null;
            private SLFile sourceFile;
            private boolean isFile;
            private boolean isRestrictedFolder = false;

            @Override
            protected String doInBackground(Void... params) {
                if (mSourceFiles.size() == 0) {
                    return FINISH_COPY_MOVE_OPERATION;
                }

                sourceFile = mSourceFiles.remove(0);
                filename = sourceFile.getFilename();
                isFile = sourceFile.isFileObject();
                // For a file, the name is replaced by the one SdkUtils predicts the copy will
                // have, which depends on whether the destination has cloud encryption on.
                if (isFile) {
                    filename = SdkUtils.predictFileNameForCopy(sourceFile.getAbsolutePath(),
                            DDPManager.getInstance().getDgCipher(), mDestDir.isCloudEncryptionON());

                } else if (mDestDir.isRoot()) {
                    isRestrictedFolder = SLFileMgr.isRestrictedFileName(filename, mAct);
                    if (isRestrictedFolder) {
                        return Utils.suggestNextName(mAct, mDestDir, filename, isFile);
                    }
                }
                // Returns the name to use at the destination. When it differs from filename, a
                // conflict prompt follows.
                return Utils.getNextAvailableChildren(mAct, mDestDir, filename, isFile);
            }

            @SuppressLint("StringFormatMatches")
            @Override
            protected void onPostExecute(String newName) {
                closeProgressDialog();
                // A null name ends the loop without a summary or a list refresh.
                if (null == newName) {
                    return;
                }

                if (newName.equals(FINISH_COPY_MOVE_OPERATION)) {
                    // Example: three files, one rename declined and one HMAC failure give
                    // mFailureCount 2 and mTamperedFailureCount 1. That shows the error dialog
                    // with count 2, then the tamper toast.
                    if (mFailureCount > 0) {
                        String errorMessage = "";
                        if (copyResponse != null) {
                            if (copyResponse.getErrorCode() == SLCloudAPIResponse.ERR_QUOTA_EXCEEDED) {
                                errorMessage = mAct.getString(R.string.file_manager_err_quota_exceeded) + " ";
                            }
                        }

                        errorMessage += (mDelete
                                ? mAct.getString(R.string.error_in_move_message, mFailureCount)
                                : mAct.getString(R.string.error_in_copy_message, mFailureCount));

                        AlertDialog ad = new AlertDialog.Builder(mAct).create();
                        ad.setMessage(errorMessage);
                        ad.setButton(AlertDialog.BUTTON_POSITIVE, mAct.getString(R.string.filemanager_settings_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        ad.show();
                        if (mTamperedFailureCount > 0) {
                            Util.showToast(mAct.getString(R.string.hmac_validation_upload_failed), mAct, Toast.LENGTH_LONG);
                        }
                    } else {
                        Util.showToast(mAct.getString(mDelete ? R.string.move_complete : R.string.copy_complete), mAct);
                    }
                    updateList();
                    return;
                }

                // The comparison ignores case, so "Report.pdf" against "report.pdf" proceeds
                // without a prompt.
                if (filename != null && !filename.equalsIgnoreCase(newName)) {
                    // Needs the hosting activity to be a SecureLifecycleActivity, or this cast
                    // throws.
                    SecureLifecycleActivity slActivity = (SecureLifecycleActivity) mAct;
                    int title = isFile
                            ? R.string.duplicate_filename_title
                            : (isRestrictedFolder ? R.string.restricted_folder_title
                            : R.string.duplicate_folder_title);

                    String message = !isFile
                            ? (isRestrictedFolder ? mAct.getString(R.string.duplicate_restricted_folder_message, filename, newName)
                            : mAct.getString(R.string.duplicate_folder_message, filename, newName))
                            : mAct.getString(R.string.duplicate_filename_message, filename, newName);
                    slActivity.showAlert(new CMAlertDialogFragment.CMDialogListener() {
                        @Override
                        public void onOkDialog(CMAlertDialogFragment dialog, String tag, String cmd) {
                            // Confirming forces the suggested name onto the moved or copied item.
                            performMoveCopy(sourceFile, newName, true);
                        }

                        @Override
                        public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String cmd) {
                            // Declining counts as one failure and moves on to the next file.
                            mFailureCount++;
                            validateFileExistAtDestination(null);
                        }

                    }, title, message, TAG, true);
                } else
                    performMoveCopy(sourceFile, newName, false);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-null forced name is passed only when the user confirmed and the name really changes;
     * otherwise the destination chooses the name. Both observers in each branch end in
     * hideProgress, which continues the queue.
     */
    private void performMoveCopy(final SLFile file,
                                 final String newFilename, boolean isDialogConfirmed) {

        String msg = mDelete ? mAct.getString(R.string.box_message_warning_move)
                : mAct.getString(R.string.box_message_warning_copy);

        showProgress(mAct.getString(R.string.download_wait_title), msg, false);

        if (isDialogConfirmed) {
            if (file.getFilename().equals(newFilename)) {
                isDialogConfirmed = false;
            }
        }
        final String forcefullyUpdatedFilename = isDialogConfirmed ? newFilename : null;
        if (mDelete) {
            mDestDir.moveFile(mAct, file, forcefullyUpdatedFilename,
                    new SLOperationObserver() {

                        @Override
                        public void onFinished(Object... result) {

                            SLCloudAPIResponse resp;
                            // A first result that is not an SLCloudAPIResponse is treated as a
                            // generic error, so it counts as a failure.
                            if (result[0] instanceof SLCloudAPIResponse) {
                                resp = (SLCloudAPIResponse) result[0];
                            } else {
                                resp = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
                            }
                            hideProgress(resp);
                        }

                        @Override
                        public void onError(String errMsg) {

                            // The error text is wrapped in a failed response so hideProgress can
                            // count it.
                            hideProgress(new SLCloudAPIResponse(false /*success*/, errMsg));
                        }
                    });
        } else {
            mDestDir.copyFile(mAct, file, forcefullyUpdatedFilename,
                    new SLOperationObserver() {

                        @Override
                        public void onFinished(Object... result) {
                            SLCloudAPIResponse resp;
                            if (result[0] instanceof SLCloudAPIResponse) {
                                resp = (SLCloudAPIResponse) result[0];
                            } else {
                                resp = new SLCloudAPIResponse(SLCloudAPIResponse.ERR_GENERIC);
                            }
                            hideProgress(resp);
                        }

                        @Override
                        public void onError(String errMsg) {

                            hideProgress(new SLCloudAPIResponse(false /*success*/, errMsg));
                        }
                    });
        }
    }

    /**
     * Runs on the UI thread, updates the counters, closes the dialog and then processes the next
     * queued file. One item's HMAC failure adds one to each counter. A batch response adds its
     * failure count to the total, and also to the tampered count when its codes include the HMAC
     * error. For example, a folder with failure count 4 and an HMAC code raises both counters by
     * 4.
     */
    private void hideProgress(final SLCloudAPIResponse copyResponse) {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!copyResponse.isSuccess()) {
                    if (copyResponse.getErrorCode() == SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED) {
                        mFailureCount++;
                        mTamperedFailureCount++;
                    } else if (copyResponse.getFailureErrorCode().size() > 0) {
                        if (copyResponse.getFailureErrorCode().contains(SLCloudAPIResponse.ERR_HMAC_VALIDATION_FAILED)) {
                            mTamperedFailureCount = mTamperedFailureCount + copyResponse.getFailureCount();
                        }
                        mFailureCount = mFailureCount + copyResponse.getFailureCount();
                    } else {
                        mFailureCount++;
                    }
                }
                closeProgressDialog();

                validateFileExistAtDestination(copyResponse);
            }
        });
    }

    /**
     * A copy always returns false. A move returns true only if every file's parent matches the
     * destination id: remote files use their model's parent item id, local files use getParent. A
     * remote file with no model makes the result false. An empty list returns true for a move.
     */
    private boolean isSameParent(SLFile dest, List<SLFile> files) {

        if (!mDelete) {
            return false;
        }

        String destId = dest.getId();
        boolean isSameParent = mDelete;

        for (SLFile file : files) {

            // Stops at the first file whose parent differs.
            if (!isSameParent) {
                break;
            }

            if (file.isRemote()) {
                SLBaseFileModel model = file.fileProxy.getBaseItem(file);
                if (null == model) {
                    isSameParent = false;
                } else if (isSameParent) {
                    isSameParent = destId.equals(model.getParentItemId()) && isSameParent;
                }
            } else {
                isSameParent = destId.equals(file.getParent()) && isSameParent;
            }
        }

        return isSameParent;
    }
}
