/*
 * Drives the file explorer's user actions: creating documents, folders and photos, renaming,
 * deleting, listing a folder's whole tree across local storage and cloud caches, copying a plain
 * file into a folder through the SDK write path, and building or extracting zip archives. Most
 * actions open a dialog on mAct, run the slow work on the AsyncTask thread pool or a plain thread,
 * then report with a toast and call the registered Callback so the screen reloads its list. Zip
 * creation is a chain over shared fields: onCreateZip stores the selection and parent, zipAlert
 * fixes mZipDestFile, downloadFilesForZip fetches the items, and startCompressing writes the
 * archive. Photo actions may first request storage permission and resume in permissionResponse
 * using the remembered mResId.
 */
package com.selnenia.ddpsl.fileexplore.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.CipherClass;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.PolarisManager;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.BoxFileProxy;
import com.selnenia.ddpsl.fileexplore.DropboxFileProxy;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.FileStructure;
import com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy;
import com.selnenia.ddpsl.fileexplore.MixedFileProxy;
import com.selnenia.ddpsl.fileexplore.OnedriveFileProxy;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.ZipHelper;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLFilesDownloader;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.permission.PermissionCallbackImpl;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.selnenia.ddpsl.utility.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Implements PermissionCallbackImpl.Callback so that a storage permission request made from
 * onNewFile reports back here through permissionResponse. One instance holds the state of its
 * in-flight operations in fields, so a zip or permission flow must finish on the same controller
 * that started it.
 */
public class FileActionsController implements PermissionCallbackImpl.Callback {

    private static final String TAG = "FileActionsController";

    /**
     * Request code handed to SdkSession.validateSession in validateDDPEncryptionForZip, so that a
     * result from the session check can be told apart from the photo requests below.
     */
    public static final int REQUEST_LAUNCH_RE_AUTH_ZIP = 273;
    /**
     * Request codes for startActivityForResult: 0x100 | 1 is 257 for the gallery picker and 0x100
     * | 2 is 258 for the camera, so the activity's result handler can branch on them.
     */
    public static final int REQ_PICK_PHOTO = 0x100 | 1;
    public static final int REQ_TAKE_PHOTO = 0x100 | 2;

    /**
     * Shared by onNewFile and renameFile; the delete and new-folder dialogs build their own local
     * builders instead.
     */
    AlertDialog.Builder builder;

    /**
     * Static, so the path written by onTakePicture stays readable through getCapturedPhotoPath on
     * any controller instance, including a new one built after the camera returns.
     */
    private static String sTakePictureFile;
    /**
     * Set only when a photo action runs; permissionResponse relies on it having been created with
     * this controller as the callback.
     */
    private PermissionHelper mPermissionHelper = null;

    /**
     * Invoked through updateFileList after a rename, a delete, a folder creation or a successful
     * zip, so the listener can refresh its view.
     */
    public interface Callback {
        void onFileActionComplete();
    }

    SecureLifecycleActivity mAct;
    SLFileMgr mFileMgr = null;
    private Callback mCallback;
    /**
     * Holds the last dialog built by showAlertDialog; hideAlert does not use this field but finds
     * the fragment again by its tag.
     */
    CMAlertDialogFragment mAlertDialogFragment = null;
    /**
     * Together with mZipDestFile and mParentDirectory this carries the zip request from
     * onCreateZip to zipAlert and on to startCompressing; each new onCreateZip call overwrites
     * them.
     */
    private List<SLFile> mSelectedFiles = null;
    private SLFile mZipDestFile = null;
    /**
     * Remembers which action started the current flow, so that permissionResponse knows whether to
     * resume taking or picking a photo; -1 until onNewFile is called.
     */
    private int mResId = -1;
    private String mParentDirectory;

    /**
     * Resumes a photo action only when the response is PERMISSION_GRANTED or NO_PERMISSION_NEEDED,
     * compared without regard to case; any other response leaves the action dropped with no
     * message. Document, spreadsheet and presentation actions never request permission, so only
     * the two photo branches are needed here.
     */
    @Override
    public void permissionResponse(String name, String response) {
        if (response.equalsIgnoreCase("PERMISSION_GRANTED") || response
                .equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
            if (mResId == R.id.take_photo_action) {
                onTakePicture();
            } else if (mResId == R.id.add_photo_action || mResId == R.string.photo) {
                onPickPicture();
            }
        }
    }
    /**
     * Registers a FileStructure observer with the SLFileMgr singleton on every construction, so
     * each controller created adds one more observer to that shared manager.
     */
    public FileActionsController(SecureLifecycleActivity v) {
        mAct = v;
        mFileMgr = SLFileMgr.getInstance();
        mFileMgr.addObserver(FileStructure.getObserver(mAct));
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Dispatches a "new" action by resource id: folder goes to createNewFolder, the three office
     * types map to docx, xlsx or pptx, and the two photo ids go through the permission check. A
     * suspended tenant stops every action before any of this with an alert whose OK button only
     * closes it.
     */
    public void onNewFile(int resId, final String path) {
        mResId = resId;
        if (SdkSession.isTenantSuspended()) {
            builder = new AlertDialog.Builder(mAct);
            builder.setTitle(R.string.error_title)
                    .setMessage(R.string.error_tenant_suspended)
                    .setPositiveButton(R.string.cm_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
            return;
        }
        // Any resId not matched below leaves extension null, so unknown actions return quietly
        // without creating anything.
        if (resId == R.string.folder) {
            createNewFolder(path);
            return;
        }
        else {
            String extension = null;
            if (resId == R.string.document) {
                extension = "docx";
            } else if (resId == R.string.spreadsheet) {
                extension = "xlsx";
            } else if (resId == R.string.presentation) {
                extension = "pptx";
            } else if (resId == R.id.add_photo_action || resId == R.string.photo) {
                // The same helper is stored both in the activity's static sPermissionHelper and in
                // this controller, so both refer to one PermissionHelper instance.
                SecureLifecycleActivity.sPermissionHelper = mPermissionHelper = PermissionHelper.getInstance(new PermissionCallbackImpl(mAct, this));
                // When the helper is null the check is skipped and the picker starts directly;
                // when permission is missing the request is made and the flow continues later in
                // permissionResponse using mResId.
                if (mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPermissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    onPickPicture();
                }
                return;
            } else if (resId == R.id.take_photo_action) {
                SecureLifecycleActivity.sPermissionHelper = mPermissionHelper = PermissionHelper.getInstance(new PermissionCallbackImpl(mAct, this));
                if (mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPermissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    onTakePicture();
                }
                return;
            }

            if (extension == null)
                return;

            // The parent folder's encryption state decides both the file name prefix in
            // getNewFileName and the encryption flag passed to PolarisManager.
            SLFile parent = new SLFile(path);
            String filepath = getNewFileName(parent, path, extension);

            // Pairs the parent's cloud encryption flag with the DDPManager cipher, so the new
            // document is created with the same protection as its folder and then opened through
            // the explorer's open-file callback.
            PolarisManager.Config config = new PolarisManager.Config(parent.isCloudEncryptionON(), DDPManager.getInstance().getDgCipher());
            PolarisManager sPolarisManager = PolarisManager.getInstance();
            sPolarisManager.newFile(mAct, FileExploreMain.getOpenFileCallback(null, mAct), filepath, config);
        }
    }

    /**
     * Builds the full path of a new office document; the base name comes from a string resource
     * and switches to the protected name only when the folder is both authenticated and has cloud
     * encryption on.
     */
    private String getNewFileName(SLFile parent, String path, String extension) {
        String name = mAct.getString(R.string.new_document);

        // if folder is protected add 'Protected...' to the new file name
        boolean encrypted = parent.isAuthenticated(mAct.getApplicationContext(), false) && parent.isCloudEncryptionON();
        if (encrypted)
            name = mAct.getString(R.string.protected_document);

        // Adds a separator only when needed: "/r/Docs" and "/r/Docs/" with extension "docx" both
        // give "/r/Docs/" followed by the resource name and ".docx".
        return path + (path.endsWith("/") ? "" : "/") + name + "." + extension;
    }

    /**
     * Opens a chooser for any image type with EXTRA_ALLOW_MULTIPLE set, so the result under
     * REQ_PICK_PHOTO may carry several images.
     */
    private void onPickPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mAct.startActivityForResult(
                Intent.createChooser(intent,
                        mAct.getResources().getString(R.string.filemanager_select_picture_video)),
                REQ_PICK_PHOTO);
    }

    /**
     * Creates an empty temp file named from the current time in the app's external pictures
     * directory and passes its URI as EXTRA_OUTPUT, so the camera writes the photo there. The path
     * is saved in sTakePictureFile before launch so it can be read back when the result arrives.
     * On IOException the camera is not launched and only a log entry is written.
     */
    private void onTakePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File outFile = File.createTempFile(Util.getCurrentTime(), ".jpeg",
                    mAct.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            sTakePictureFile = outFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getUri(outFile));
            mAct.startActivityForResult(intent, REQ_TAKE_PHOTO);
        } catch (IOException e) {
            Log.e(TAG, "Failed to take picture: " + e.getMessage());
        }
    }

    /**
     * Returns the path from the most recent onTakePicture, or null if no capture has been started
     * in this process.
     */
    public String getCapturedPhotoPath() {
        return sTakePictureFile;
    }

    /**
     * Shows a rename dialog where only the base name is editable and the extension is shown beside
     * it in a fixed label. On confirm the typed name is validated, the extension is added back,
     * duplicates or restricted names are offered a suggested name, and proceedForRenaming does the
     * work. A null file is logged and ignored.
     */
    public void renameFile(final SLFile sourceFile) {

        if (sourceFile == null) {
            Log.e(TAG, "Can't rename file, because the file object is null");
            return;
        }

        this.builder = new AlertDialog.Builder(new ContextThemeWrapper(mAct, android.R.style.Theme_Holo_Light_Dialog));
        LayoutInflater layoutInflater = LayoutInflater.from(mAct);
        final View view = layoutInflater.inflate(R.layout.edittext_dlg, null);
        final EditText input = (EditText) view.findViewById(R.id.file_edt_dialog);
        final TextView fext_view = (TextView) view.findViewById(R.id.file_ext_text);
        // For a file whose isXen() is true, the inner name from SdkUtils is used so that the user
        // edits that name rather than the stored one.
        final String actual_full_name = sourceFile.isXen()
                ? SdkUtils.getActualFileNameOfXenFile(sourceFile.getFilename()) : sourceFile.getFilename();
        final boolean isXenFile = SdkUtils.isXenFile(Utils.getDisplayNameForXenFile(sourceFile.getFilename()));
        // Folders always get -1, so their whole name is editable and no extension is split off.
        // For a file "report.v2.docx" the last dot gives base "report.v2" and extension ".docx".
        final int dotIndex = sourceFile.isFileObject() ? actual_full_name.lastIndexOf(".") : -1;
        final String file_ext = dotIndex != -1 ? actual_full_name.substring(dotIndex) : "";
        final String base_name = dotIndex != -1 ? actual_full_name.substring(0, dotIndex) : actual_full_name;
        // The ".xen" suffix is kept in fext so it is added back to whatever the user types;
        // "report.docx" with isXen() true gives fext ".docx.xen".
        final String fext = sourceFile.isXen() ? file_ext + ".xen" : file_ext;

        input.setText(base_name);
        input.setSelection(input.getText().length()); // Move cursor to end of text

        // isXenFile is judged from the display name, separately from sourceFile.isXen(), and picks
        // which extension the label shows. When there is no extension to show, the label is hidden
        // and the input is stretched to fill the row.
        if (isXenFile && !fext.isEmpty())
            fext_view.setText(fext);
        else if (!isXenFile && !file_ext.isEmpty())
            fext_view.setText(file_ext);
        else {
            fext_view.setVisibility(View.GONE);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        builder.setTitle(mAct.getResources().getString(R.string.file_title_rename_file))
                .setMessage(mAct.getResources()
                        .getString(R.string.file_message_rename_file, isXenFile ? sourceFile.getFilename() : actual_full_name))
                .setView(view)
                .setPositiveButton(mAct.getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is trimmed first, so input of only spaces counts as empty and
                        // gets the empty-name toast.
                        String newFileFullName = input.getText().toString().trim();

                        if(newFileFullName != null && newFileFullName.length() >= 1 ){
                            // Any of the characters / : * ? < > | or a double quote in the name
                            // stops the rename with an error alert; the dialog has already closed
                            // by then.
                            Matcher m = Pattern.compile("[/:*?<>|\"]")
                                    .matcher(newFileFullName);
                            if(m.find()){
                                String custmmsg = mAct.getString(R.string.file_folder_name_warning);
                                mAct.showAlert(null , R.string.error,
                                        custmmsg, TAG, false);
                                return;
                            }

                        } else {
                            showMessage(mAct.getResources().getString(R.string.file_rename_empty));
                            return;
                        }

                        // The stored extension is always appended: typing "notes" with fext ".txt"
                        // gives "notes.txt", and typing "notes.txt" gives "notes.txt.txt".
                        newFileFullName = newFileFullName + fext;

                        // The comparison is exact and case-sensitive, so renaming "Notes.txt" to
                        // "notes.txt" is treated as a change and goes ahead.
                        if(sourceFile.getFilename().compareTo(newFileFullName) == 0){
                            showMessage(mAct.getResources().getString(R.string.file_rename_nochange, newFileFullName));
                            return;
                        }

                        // Without a parent no sibling check is possible, so the rename stops with
                        // only a log entry.
                        final SLFile parent = sourceFile.getSLParent();
                        if(parent == null) {
                            Log.e(TAG, "Can't rename , because the parent directory is null");
                            return;
                        }
                        final boolean isFile = sourceFile.isFileObject();
                        // Restricted names are checked only for folders placed directly under the
                        // root; files and deeper folders skip this check.
                        final boolean isRestricted = !isFile && parent.isRoot()
                                && SLFileMgr.isRestrictedFileName(newFileFullName, mAct);

                        // Restricted names get a suggestion from suggestNextName and other names
                        // from getNextAvailableChildren; when the suggestion differs from the
                        // typed name, a confirm dialog offers it. OK renames to the suggestion,
                        // cancel drops the rename. The title and message are for a duplicate file,
                        // a restricted folder or a duplicate folder, in that order of checks.
                        final String suggestedName = isRestricted ? Utils.suggestNextName(mAct, parent, newFileFullName, isFile)
                                : Utils.getNextAvailableChildren(mAct, parent, newFileFullName, isFile);
                        if (!newFileFullName.equals(suggestedName)) {
                            mAct.showAlert(new CMAlertDialogFragment.CMDialogListener() {
                                               @Override
                                               public void onOkDialog(CMAlertDialogFragment fragment, String dialogTag, String buttonTag) {
                                                   mAct.hideAlert();
                                                   proceedForRenaming(sourceFile, suggestedName);
                                               }
                                               @Override
                                               public void onCancelDialog(CMAlertDialogFragment fragment, String dialogTag, String buttonTag) {
                                                   mAct.hideAlert();
                                               }
                                           }, isFile ? R.string.duplicate_filename_title : isRestricted ? R.string.restricted_folder_title : R.string.duplicate_folder_title,
                                    isFile ? mAct.getString(R.string.duplicate_filename_message, newFileFullName, suggestedName) :
                                            isRestricted ? mAct.getString(R.string.duplicate_restricted_folder_message, newFileFullName, suggestedName) :
                                                    mAct.getString(R.string.duplicate_folder_message, newFileFullName, suggestedName), TAG, true);
                                return;
                        }

                        proceedForRenaming(sourceFile, newFileFullName);
                    }
                })
                .setNegativeButton(mAct.getResources().getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        // The soft input mode is set after show(), on the shown dialog's window, so the keyboard
        // opens with the name field.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * Runs sourceFile.renameFile on the thread pool and toasts the message string it returns. A
     * blocking progress dialog is shown only for remote items; local renames show none. The list
     * is refreshed through the Callback whatever the result.
     */
    private void proceedForRenaming(final SLFile sourceFile, final String newFileFullName) {
        final ProgressDialog progressDialog = new ProgressDialog(mAct);
        if (sourceFile.isRemote()) {
            progressDialog.setTitle(mAct.getString(R.string.download_wait_title));
            if (sourceFile.isFileObject()) {
                progressDialog.setMessage(mAct.getString(R.string.box_renaming_file_message));
            }
            else
                progressDialog.setMessage(mAct.getString(R.string.box_renaming_folder_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return sourceFile.renameFile(mAct, newFileFullName);
            }

            @Override
            protected void onPostExecute(String result) {
                showMessage(result);
                // For a local rename the dialog was never shown, so isShowing is false and dismiss
                // is skipped.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // update ui (list of
                // files)
                updateFileList();

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Null or empty messages are dropped, so callers can pass a possibly empty result string
     * straight through. The application context keeps the toast independent of the activity.
     */
    private void showMessage(String msg) {
        if (msg != null && msg.length() >= 1) {
            Toast toast = Toast.makeText(mAct.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Collects every descendant of parent from local storage and from the cached item lists of
     * Box, Dropbox, OneDrive and Google Drive. At the root every source is scanned and every
     * cached item of each authenticated service is added; below the root only the source that
     * parent belongs to is scanned and items are kept by path prefix. A null parent gives an empty
     * list; the result is sorted with SLFile.comparator.
     */
    public List<SLFile> getAllFilesFromFileMgr(Context context, SLFile parent) {
        List<SLFile> fileList = new ArrayList<>();

        if(parent == null)
            return fileList;

        boolean isRoot = parent.isRoot();
        // The trailing slash makes the Dropbox prefix test match only true descendants: "/r/A/"
        // matches "/r/A/x" but not "/r/AB/x".
        String currentPath = parent.getAbsolutePath() + "/";

        // Start - Get SLFiles representing files from local filesystem
        if (isRoot || !parent.isRemote()) {
            // Local items come from a preorder walk of parent; this branch runs for the root and
            // for any parent that is not remote.
            fileList.addAll(Util.preorderTraversal(parent));
        }
        // End - Get SLFiles representing files from local filesystem

        // Start - Get SLFiles representing files from Box cloud service
        if (isRoot || parent.isBoxFile()) {
            if (BoxService.isAuthenticated(context, false)) {
                List<SLBaseFileModel> boxFiles = BoxService
                        .getAllCachedItems();
                // last subfolder till cloud
                String remoteParent = isRoot ? "0" : parent.isCloudRoot() ? "0"
                        : parent.getId();

                // find path of the remote folder for which we are listing
                // files
                if (!isRoot && !parent.isCloudRoot()) {
                    for (SLBaseFileModel sl : boxFiles) {
                        if (sl.getItemId().equals(remoteParent)) {
                            remoteParent = sl.getAbsolutePathTillRoot();
                            break;
                        }
                    }
                }

                if (remoteParent != null) {
                    for (SLBaseFileModel sl : boxFiles) {
                        String filepath = sl.getAbsolutePathTillRoot();

                        // Appending "/" keeps siblings out: with remoteParent "A/B", "A/B/c" is
                        // kept but "A/B2/c" is not, and the folder "A/B" itself is not added.
                        if (isRoot || filepath.startsWith(remoteParent + "/")) {
                            fileList.add(BoxFileProxy.createSLFileObject(sl));
                        }
                    }
                }
            }
        }
        // End - Get SLFiles representing files from Box Cloud Service

        // Start - Get SLFiles representing files from Dropbox Cloud service
        if (isRoot || parent.isDropboxFile()) {
            // list of files from both the accounts
            String[] accountTypes = new String[]{"dropbox personal", "dropbox business"};
            String currentAccount = isRoot ? "" : parent.getFirstDirUnderRoot();
            for (String accountType : accountTypes) {
                // only if we are in root or we are working within same account type
                if ((isRoot || currentAccount.equals(accountType)) && DropboxService.isAuthenticated(context, accountType, false)) {
                    List<SLBaseFileModel> dropboxFiles = DropboxService.getAllCachedItems(accountType);
                    for (SLBaseFileModel sl : dropboxFiles) {
                        // Dropbox items are matched on their full local-style path, built per
                        // account type, against currentPath rather than by item id.
                        String filepath = DropboxFileProxy.getFullPathForDropboxEntry(accountType, sl);

                        if (isRoot || filepath.startsWith(currentPath)) {
                            fileList.add(DropboxFileProxy.createSLFileObject(sl, filepath));
                        }
                    }
                }
            }
        }
        // End - Get SLFiles representing files from Dropbox Cloud service

        // Start - Get SLFiles representing files from OneDrive Cloud service
        if (isRoot || parent.isOnedriveFile()) {
            // Each authenticated OneDrive type is scanned; the parent id is translated to a path
            // in the same way as for Box, with "root" as the top id.
            String types[] = { "onedrive", "onedrive business" };
            for (String type : types) {
                if (OneDriveService.isAuthenticated(context, type, false)) {
                    List<SLBaseFileModel> onedriveItems = OneDriveService.getAllCachedItems(type);
                    String currentParent = isRoot ? "root" : parent.isCloudRoot() ? "root"
                            : parent.getId();

                    // find the full path for folder for which we are listing
                    // files
                    if (!isRoot && !parent.isCloudRoot()) {
                        for (SLBaseFileModel sl : onedriveItems) {
                            if (sl.getItemId().equals(currentParent)) {
                                currentParent = sl.getAbsolutePathTillRoot();
                                break;
                            }
                        }
                    }

                    if (currentParent != null) {
                        for (SLBaseFileModel sl : onedriveItems) {
                            String filepath = sl.getAbsolutePathTillRoot();

                            if (isRoot || filepath.startsWith(currentParent + "/")) {
                                fileList.add(OnedriveFileProxy.createSLFileObject(sl, type));
                            }
                        }
                    }
                }
            }
        }
        // End - Get SLFiles representing files from OneDrive Cloud service

        // Start - Get SLFiles representing files from Google Drive service
        if (isRoot || parent.isGoogleDriveFile()) {
            if (GoogleDriveService.isAuthenticated(context, false)) {
                List<SLBaseFileModel> gdriveFiles = GoogleDriveService.getAllCachedItems();
                // last subfolder till cloud
                String remoteParent = isRoot ? "root" : parent.isCloudRoot() ? "root" : parent.getId();

                // find path of the remote folder for which we are listing
                // files
                if (!isRoot && !parent.isCloudRoot()) {
                    for (SLBaseFileModel sl : gdriveFiles) {
                        if (sl.getItemId().equals(remoteParent)) {
                            remoteParent = sl.getAbsolutePathTillRoot();
                            break;
                        }
                    }
                }

                if (remoteParent != null) {
                    for (SLBaseFileModel sl : gdriveFiles) {
                        String filepath = sl.getAbsolutePathTillRoot();
                        if (isRoot || filepath.startsWith(remoteParent + "/")) {
                            fileList.add(GoogleDriveFileProxy.createSLFileObject(sl));
                        }
                    }
                }
            }
        }
        // End - Get SLFiles representing files from Google Drive service

        // sort the list of files before showing to UI
        Collections.sort(fileList, SLFile.comparator);
        return fileList;
    }


    /**
     * Returns a bare SLFile for the root path with no children loaded; getRootWithChildren builds
     * the full tree through FileStructure instead.
     */
    public SLFile getRoot() {
        return new SLFile(SLFileMgr.getInstance(mAct.getApplicationContext()).getRootPath());
    }

    public SLFile getRootWithChildren() {
        return FileStructure.getFileStructure(Util.getRootDirectory(mAct.getApplicationContext()));
    }

    /**
     * Writes the plain source file through SdkFileManager.writeTempFile with a non-paired
     * DgFileOutputStream cipher, encrypting only if the destination folder has cloud encryption
     * on, then moves the temp result into dstPath under a name no sibling uses. Returns the new
     * file, or null on an empty source, an unsuccessful response or an IOException.
     */
    public File copyUnencryptedFile(String srcPath, String dstPath, String newFileName) {

        String dest = null;
        // dest is used only for the emptiness check and the log message; the final name is chosen
        // later from the temp file.
        if (dstPath.endsWith(File.separator))
            dest = dstPath + newFileName;
        else
            dest = dstPath + File.separator + newFileName;

        if (srcPath == null || srcPath.length() < 1) {
            Log.e(TAG, "Failed to copy file, source file is empty");
            return null;
        }

        if(dest == null || dest.length() < 1) {
            Log.e(TAG, "Failed to copy file, destination filename is empty");
            return null;
        }

        try {
            CipherClass mDgCipher = new CipherClass(null, DgFileOutputStream.class);
            mDgCipher.setPairedCipher(false);

            SLFile slFileDestFolder = new SLFile(dstPath);
            Response response = SdkFileManager.writeTempFile(srcPath, null, mDgCipher,
                    slFileDestFolder.isCloudEncryptionON(), new SdkFileManager.WriteFileCallback() {

                        @Override
                        public boolean continueInvalidAuthentication() {
                            return true;
                        }

                        @Override
                        public boolean checkHmac() {
                            return false;
                        }
                    });

            if (response.isSuccess()) {
                SdkFileDescriptor sdkFileDescriptor = ((SdkFileDescriptor) response.getResponseData());
                SLFile slFileTempFile = new SLFile(sdkFileDescriptor.getWriteFilePath());

                // The source name inside the temp file's name is replaced with newFileName, so
                // anything the SDK added around it is kept: a temp name "a.jpg" plus a suffix
                // becomes "b.jpg" plus the same suffix when copying "a.jpg" as "b.jpg". With no
                // new name the temp name is used as is.
                if (newFileName != null && !newFileName.isEmpty()) {
                    newFileName = slFileTempFile.getFilename()
                            .replace(new File(srcPath).getName(), newFileName);
                } else {
                    newFileName = slFileTempFile.getFilename();
                }
                // Picks a free name in the destination so an existing file is never overwritten by
                // the move.
                newFileName = Utils.getNextAvailableChildren(mAct, slFileDestFolder, newFileName, true);
                SLFile slFileDestFile = new SLFile(slFileDestFolder, newFileName);
                // The descriptor is closed and the temp file deleted even when the move throws;
                // that IOException then reaches the outer catch and the method returns null. After
                // a successful move deleteQuietly finds nothing to remove.
                try {
                    FileUtils.moveFile(slFileTempFile, slFileDestFile);
                } finally {
                    sdkFileDescriptor.close();
                    FileUtils.deleteQuietly(slFileTempFile);
                }
                return slFileDestFile;
            }

        } catch (IOException e) {
            Log.d(TAG, "Exception in copying from " + srcPath + " to " + dest + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Asks for confirmation with the item count, then on OK deletes the whole list through
     * MixedFileProxy.deleteFiles on the thread pool behind a blocking progress dialog. A single
     * success flag covers the whole batch. Null or empty lists return before any dialog.
     */
    public void onDeleteFile(final List<SLFile> filesToDelete) {
        if (filesToDelete == null || filesToDelete.size() < 1)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mAct,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(mAct.getResources().getString(
                R.string.file_delete_title));

        builder.setMessage(getDeletionString(filesToDelete))
                .setPositiveButton(
                        mAct.getResources().getString(R.string.filemanager_settings_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                final ProgressDialog progressDialog = new ProgressDialog(mAct);
                                progressDialog.setTitle(mAct.getString(R.string.download_wait_title));
                                progressDialog.setMessage(mAct.getString(R.string.folder_and_file_deleting_message));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();

                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {

                                        return MixedFileProxy.deleteFiles(mAct, filesToDelete);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        // The toast depends on the mix: 2 files and 1 folder give
                                        // the combined message, folders only give the folder
                                        // message, files only the file message.
                                        int folderCount = 0;
                                        int fileCount = 0;
                                        for (SLFile file : filesToDelete) {
                                            if (file.isFileObject())
                                                fileCount++;
                                            else
                                                folderCount++;
                                        }
                                        // The progress dialog is dismissed only while the activity
                                        // is still active.
                                        if (progressDialog != null && progressDialog.isShowing() && mAct.isActvityActive())
                                            progressDialog.dismiss();

                                        // show Toast
                                        if (fileCount > 0 && folderCount > 0) {
                                            showMessage(mAct.getResources()
                                                    .getString(
                                                            success ? R.string.folder_and_file_delete_complete
                                                                    : R.string.folder_and_file_delete_failure));
                                        } else if (folderCount > 0) {
                                            showMessage(mAct.getResources()
                                                    .getString(
                                                            success ? R.string.folder_delete_folder_complete
                                                                    : R.string.folder_delete_folder_failure));
                                        } else if (fileCount > 0) {
                                            showMessage(mAct.getResources()
                                                    .getString(
                                                            success ? R.string.file_delete_file_complete
                                                                    : R.string.file_delete_file_failure));
                                        }

                                        // update ui (list of files)
                                        updateFileList();

                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                .setNegativeButton(
                        mAct.getResources().getString(R.string.file_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

    }

    /**
     * Passes the count as a string argument and picks the plural resource for more than one item;
     * an empty or null list gives the unknown-error text, which onDeleteFile never reaches because
     * it returns first.
     */
    private String getDeletionString(List<SLFile> filesToDelete) {

        if (filesToDelete == null || filesToDelete.size() < 1)
            return mAct.getResources().getString(R.string.unknown_error);

        return mAct.getResources()
                .getString(
                        filesToDelete.size() > 1 ? R.string.file_delete_multiple_message
                                : R.string.file_delete_message,
                        "" + filesToDelete.size());
    }


    /**
     * Asks for a folder name in the shared edit-text layout with the extension label hidden, then
     * creates it on the thread pool. A null path means the manager's root. Checks run in this
     * order: empty name, forbidden characters, restricted root name, existing name.
     */
    public void createNewFolder(String path) {
        final String root = path == null ? SLFileMgr.getInstance().getRootPath() : path;

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mAct,
                android.R.style.Theme_Holo_Light_Dialog));
        LayoutInflater layoutInflater = LayoutInflater.from(mAct);
        final View view = layoutInflater.inflate(R.layout.edittext_dlg, null);
        final EditText input = (EditText) view.findViewById(R.id.file_edt_dialog);
        final TextView fext_view = (TextView) view.findViewById(R.id.file_ext_text);

        input.setHint(R.string.file_hint_new_folder);
        fext_view.setVisibility(View.GONE);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        builder.setTitle(mAct.getResources().getString(R.string.file_title_new_folder))
                .setView(view)
                .setPositiveButton(mAct.getResources().getString(R.string.file_create), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String newFolderName = input.getText().toString().trim();
                        // The matcher, restricted flag and duplicate search are all computed
                        // before the empty-name check. The duplicate search is skipped for
                        // restricted names, since those are refused anyway.
                        Matcher m = Pattern.compile("[/:*?<>|\"]").matcher(newFolderName);
                        final SLFile parent = new SLFile(root);
                        final boolean isRestrictedName = parent.isRoot() && SLFileMgr.isRestrictedFileName(newFolderName, mAct);
                        boolean duplicate = !isRestrictedName && parent.searchInDirectory(mAct, newFolderName, false) != null;
                        if(newFolderName != null && newFolderName.length() >= 1){

                            if(m.find()){
                                String custmmsg = mAct.getString(R.string.file_folder_name_warning);
                                mAct.showAlert(null,R.string.error,
                                        custmmsg,TAG,false);
                                return;
                            }

                            if (isRestrictedName) {
                                showMessage(mAct.getResources().getString(R.string.restricted_folder_name));
                                return;
                            }

                            if(duplicate){
                                // The duplicate toast shows the name as passed through
                                // getActualFileNameOfXenFile.
                                showMessage(mAct.getResources().getString(R.string.file_folder_duplicate, SdkUtils.getActualFileNameOfXenFile(newFolderName)));
                                return;
                            }

                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    // createFolder returns a message string, which onPostExecute
                                    // toasts before refreshing the list.
                                    return parent.createFolder(mAct, newFolderName);

                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    showMessage(result);
                                    // update ui (list of files)
                                    updateFileList();
                                }

                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {
                            showMessage(mAct.getResources().getString(R.string.file_folder_name_empty));
                        }

                    }
                })
                .setNegativeButton(mAct.getResources().getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The single place that notifies the listener; with no Callback set, actions still run but the
     * list is not refreshed.
     */
    private void updateFileList() {
        if(mCallback != null){
            mCallback.onFileActionComplete();
        }
    }

    /**
     * Creates the destination folder next to the archive, or in the temp area for remote archives,
     * then extracts through performUnzip. Success is passed on as a fresh success response, and an
     * inner result that is not a success reaches the caller's observer not at all. Every failure
     * is reported with the same decryption-key-failed text.
     */
    public void unzip(final SLFile zipFile, final SLOperationObserver observer) {
        final SLFile unzippedFolder = getUnZipDirectory(zipFile);
        if (unzippedFolder == null) {
            if(observer != null)
                observer.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
            return;
        }

        performUnzip(zipFile, unzippedFolder, new SLOperationObserver() {
            @Override
            public void onFinished(Object... results) {
                SLCloudAPIResponse result = (SLCloudAPIResponse)results[0];
                if(result.isSuccess() && observer != null) {
                    observer.onFinished(new SLCloudAPIResponse(true, null));
                }
            }
            @Override
            public void onError(String error) {
                if(observer != null) {
                    observer.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                }
            }
        });
    }

    /**
     * Derives the folder name from the archive path without its last extension and makes it unique
     * among the archive's siblings: "/r/docs/archive.zip" gives "archive", or the next free
     * variant if that exists. Local archives get the folder made directly beside them; remote ones
     * get a same-named folder in the manager's temp path, emptied first. Returns null when
     * deletion or mkdirs fails.
     */
    private SLFile getUnZipDirectory(SLFile zipFile) {
        SLFile destinationFolderTemp = null;
        // unzip file name
        String actual_full_name = SdkUtils.getActualFileNameOfXenFile(zipFile
                .getAbsolutePath());
        String zipFileWithoutExt = actual_full_name.substring(0,
                actual_full_name.lastIndexOf('.'));

        String folderName = Utils.getNextAvailableChildren(mAct,
                zipFile.getSLParent(), new SLFile(zipFileWithoutExt)
                        .getFilename(), false);

        SLFile destinationFolder = new SLFile(zipFile.getSLParent(),
                folderName);

        // unzip dest is remote
        if (destinationFolder.isRemote()) {
            destinationFolderTemp = new SLFile(SLFileMgr.getInstance()
                    .getTempFolderPath()
                    + File.separator
                    + folderName);

            // A leftover temp folder with this name is removed first so that mkdirs can succeed,
            // since mkdirs returns false for a directory that already exists.
            if (destinationFolderTemp.exists()) {
                try {
                    FileUtils.deleteDirectory(destinationFolderTemp);
                } catch (IOException e) {
                    Log.e(TAG,
                            "Exception while deleting "
                                    + destinationFolderTemp
                                    .getAbsolutePath()
                                    + e.getMessage());
                    Log.d(TAG,
                            "Exception caught : ",
                            e);
                    return null;
                }
            }
            if (destinationFolderTemp.mkdirs())
                return destinationFolderTemp;
            else
                return null;
        } else {
            // unzip dest is local
            if (destinationFolder.mkdirs()) {
                return destinationFolder;
            } else
                return null;
        }
    }

    /**
     * Extracts zipFile into a staging folder and then copies it next to the archive. The
     * destination itself must already exist, because getUnZipDirectory creates it.
     */
    private void performUnzip(final SLFile zipFile, final SLFile destinationFolder, final SLOperationObserver operationObserver) {

        // Runs on a plain thread, so every observer call below arrives off the UI thread and the
        // caller must switch threads before touching views.
        Thread unZipThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ZipInputStream zipInputStream = null;
                InputStream fis = null;

                try {

                    String zipFileName = zipFile.getAbsolutePath();
                    zipFile.isXen();
                    // 16 * 1024 is 16384 bytes; the same size is used for the buffered stream and
                    // for each copy read.
                    int BUFFER = 16 * 1024;
                    byte[] data = new byte[BUFFER];

                    // Stages into temp/<random UUID>/<destination name>, so two extractions never
                    // share a folder and the copied tree carries the destination folder's name.
                    final SLFile destinationFolderTempFinal = new SLFile(SLFileMgr
                            .getInstance().getTempFolderPath()
                            + "/"
                            + UUID.randomUUID().toString(), destinationFolder.getName());
                    FileUtils.forceMkdir(destinationFolderTempFinal);

                    // The archive is read through DDPManager, so the bytes are decrypted first if
                    // needed; a null stream is reported as an error before anything is extracted.
                    fis = DDPManager.getInstance().readFileAsStream(zipFileName);
                    if (fis == null) {
                        operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                        return;
                    }

                    zipInputStream = new ZipInputStream(new BufferedInputStream(fis, data.length));

                    if (zipInputStream.available() != 1) {
                        // Not a valid zip file.
                        Log.d(Util.class.getSimpleName(), "Not a valid zip file");
                        if (operationObserver != null) {
                            operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                        }
                        return;
                    }

                    ZipEntry zipEntry = null;
                    boolean isEmptyZip = true;
                    // The trailing separator stops a sibling folder from passing the prefix test:
                    // with root ".../archive/", an entry resolving to ".../archive2/x" is skipped.
                    // Canonical paths resolve ".." segments before the check.
                    String destinationRoot = destinationFolderTempFinal.getCanonicalPath() + File.separator;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        isEmptyZip = false;
                        String temp = zipEntry.getName();
                        // Zip names use "/" and so does File.separator on Android, so a directory
                        // entry "dir/" becomes "dir".
                        if(temp.endsWith(File.separator)){
                            temp = temp.substring(0,temp.lastIndexOf(File.separator));
                        }
                        File unzippedFile = new File(destinationFolderTempFinal.getAbsolutePath()
                                        + File.separator + temp);
                        // skip entries that would land outside the extraction folder
                        if (!unzippedFile.getCanonicalPath().startsWith(destinationRoot)) {
                            Log.d(Util.class.getSimpleName(), "Skipping zip entry outside the destination folder");
                            continue;
                        }
                        // A directory that cannot be created ends the whole extraction with an
                        // error and no copy.
                        if (zipEntry.isDirectory()) {
                            File unziFolder = new File(
                                    unzippedFile.getAbsolutePath());
                            if (!unziFolder.exists()) {
                                boolean mkdir = unziFolder.mkdirs();
                                if (!mkdir) {
                                    // failure
                                    Log.d(Util.class.getSimpleName(), "Problem creating Folder");
                                    if (operationObserver != null) {
                                        operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                                    }
                                    return;
                                }
                            }

                        } else {
                            // Parent folders are created for each file, since archives can list
                            // files without separate directory entries. Bytes are written through
                            // DgFileOutputStream; read returns -1 at the end of the entry, which
                            // ends the loop.
                            DgFileOutputStream fos = null;
                            try {
                                FileUtils.forceMkdir(unzippedFile
                                        .getParentFile());
                                fos = new DgFileOutputStream(
                                        unzippedFile
                                                .getAbsolutePath());
                                int count;
                                while ((count = zipInputStream.read(data)) > 0) {
                                    fos.write(data, 0, count);
                                }
                            } finally {
                                IOUtils.closeQuietly(fos);
                                try {
                                    zipInputStream.closeEntry();
                                } catch (IOException e) {

                                }
                            }
                        }

                    }
                    // The staged tree is copied into the archive's parent, and the temp copy
                    // is deleted on both success and failure. The observer is told only after the
                    // delete.
                    if (!isEmptyZip) {
                        // copyFile receives the staged folder as its source; the folder made by
                        // getUnZipDirectory is not written by this method.
                        zipFile
                                .getSLParent()
                                .copyFile(
                                        null,
                                        destinationFolderTempFinal,
                                        null,
                                        new SLOperationObserver() {
                                            @Override
                                            public void onFinished(
                                                    Object... o) {
                                                FileUtils
                                                        .deleteQuietly(destinationFolderTempFinal);
                                                if (operationObserver != null)
                                                    operationObserver.onFinished(new SLCloudAPIResponse(true, null));
                                            }

                                            @Override
                                            public void onError(
                                                    String s) {
                                                FileUtils
                                                        .deleteQuietly(destinationFolderTempFinal);
                                                if (operationObserver != null)
                                                    operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                                            }
                                        });

                    } else {
                        // An archive with no entries leaves the destination folder in place and is
                        // still reported as an error.
                        FileUtils.forceMkdir(destinationFolder);
                        if (operationObserver != null)
                            operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while unzipping file " + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                    operationObserver.onError(SecureLifecycleApp.getAppContext().getString(R.string.filemanager_decryption_key_failed));
                } finally {

                    // closeQuietly accepts null, so this runs safely when the method returned
                    // before either stream was opened.
                    IOUtils.closeQuietly(zipInputStream);
                    IOUtils.closeQuietly(fis);

                }
            }
        });

        unZipThread.start();

    }

    /**
     * Stores the selection and parent folder for zipAlert, then opens the name dialog. The default
     * name is the resource text, except for a single selected file, whose display name without its
     * last extension is offered: "report.final.docx" gives "report.final".
     */
    public void onCreateZip(List<SLFile> selectedFiles, String parentDirectory) {
        mSelectedFiles = selectedFiles;
        mParentDirectory = parentDirectory;

        String fileName = mAct.getResources().getString(R.string.filemanager_default_zip_file_name);

        if(mSelectedFiles.size() == 1 && mSelectedFiles.get(0).isFileObject() ) {
            String actualName = Utils.getDisplayNameForXenFile(mSelectedFiles.get(0).getFilename());
            fileName = actualName.contains(".") ? actualName.substring(0, actualName.lastIndexOf(".")) : actualName;
        }
        showAlertDialog(zipAlert, R.string.filemanager_zip_title,
                mAct.getResources().getString(R.string.filemanager_zip_message), true, fileName,
                mAct.getResources().getString(R.string.filemanager_zip_hint_message), "", null);
    }

    /**
     * On OK an empty name shows a toast and leaves the dialog open; a name whose zip already
     * exists shows a toast and also leaves it open. Otherwise the dialog is hidden, mZipDestFile
     * is set, and the download starts only if the session check passes.
     */
    CMAlertDialogFragment.CMDialogListener zipAlert = new CMAlertDialogFragment.CMDialogListener() {
        @Override
        public void onOkDialog(CMAlertDialogFragment fragment, String s, String onclickUniqueID) {
            String zipName = null;
            if (fragment != null) {
                Dialog dialog = fragment.getDialog();
                EditText editText = (EditText) dialog.findViewById(R.id.sl_alert_edit_text);
                zipName = editText.getText().toString().trim();

                if (zipName == null || zipName.isEmpty()) {
                    Toast.makeText(mAct, mAct.getResources().getString(R.string.field_validation), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            SLFile parentSlFile = new SLFile(mParentDirectory);

            // The archive's extension depends on whether the parent folder has cloud encryption
            // on, so the existence check and the destination use the same full name.
            String zipExtension = SdkUtils.predictExtensionForZip(parentSlFile.isCloudEncryptionON());
            String fullZipName = zipName + zipExtension;

            SLFile file = parentSlFile.searchInDirectory(mAct, fullZipName, false);

            if (file != null) {
                showMessage(mAct.getResources().getString(R.string.filemanager_zip_name_already_exist));
                return;
            }

            hideAlert();

            mZipDestFile = new SLFile(parentSlFile.getAbsolutePath(), fullZipName);

            if (validateDDPEncryptionForZip()) {
                downloadFilesForZip(mSelectedFiles);
            }
        }

        @Override
        public void onCancelDialog(CMAlertDialogFragment fragment, String s, String s1) {
            hideAlert();
        }
    };

    /**
     * Hands a copy of the list to the mixed downloader so remote items are fetched before
     * compressing. If the download starts, a blocking dialog is shown and startCompressing runs on
     * the UI thread after onFinished, unless cancelled. If nothing was started, compression begins
     * at once with no dialog passed in. A null list does nothing.
     */
    public void downloadFilesForZip(List<SLFile> files) {

        if (files == null)
            return;

        final ProgressDialog progressDialog = new ProgressDialog(mAct);
        final List<SLFile> filesToDownload = new ArrayList<SLFile>(files);
        final SLFilesDownloader multipleFilesDownloader = new MixedFileProxy.Downloader(mAct);
        boolean started = multipleFilesDownloader
                .downloadFilesAsync(filesToDownload, true, new SLOperationObserver() {
                    @Override
                    public void onFinished(Object... results) {
                        if (multipleFilesDownloader.isCancelled())
                            return;
                        mAct.runOnUiThread(new Runnable() {
                            public void run() {
                                startCompressing(mAct, filesToDownload, progressDialog);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // On a download error only the progress dialog is closed; no compression
                        // runs and no message is shown.
                        mAct.runOnUiThread(new Runnable() {
                            public void run() {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                if (multipleFilesDownloader.isCancelled())
                                    return;
                            }
                        });
                    }
                });
        if (!started) {
            // download not started, compress right away
            startCompressing(mAct, filesToDownload, null);
        } else {
            // show message that once all files are downloaded compressing will start
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(mAct.getString(R.string.download_wait_title));
            progressDialog.setMessage(mAct.getString(R.string.box_downloading_will_zip));
            progressDialog.show();
        }
    }

    /**
     * Zips the files into mZipDestFile on the thread pool. A progress dialog already showing from
     * the download is reused with a new message; otherwise a fresh blocking one is shown. An
     * IOException or a null destination gives the failure toast.
     */
    private void startCompressing(final Activity activity, final List<SLFile> filesToDownload, ProgressDialog progressDialog) {
        final ProgressDialog finalProgressDialog = progressDialog == null ? new ProgressDialog(activity) : progressDialog;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                if (finalProgressDialog.isShowing()) {
                    // since we have already shown message earlier that once all files are downloaded compressing will start
                    finalProgressDialog.setMessage(activity.getString(R.string.filemanager_zip_wait_msg));
                } else {
                    finalProgressDialog.setTitle(activity.getString(R.string.download_wait_title));
                    finalProgressDialog.setMessage(activity.getString(R.string.filemanager_zip_wait_msg));
                    finalProgressDialog.setIndeterminate(true);
                    finalProgressDialog.setCancelable(false);
                    finalProgressDialog.setCanceledOnTouchOutside(false);
                    finalProgressDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Reads the shared field at run time, so the destination is whatever zipAlert
                    // last set on this controller.
                    if (mZipDestFile != null) {
                        ZipHelper.zip(mAct, filesToDownload, mZipDestFile);
                    } else {
                        return false;
                    }

                } catch (IOException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {

                // Activities that are not SecureLifecycleActivity are treated as active; for
                // others, the dialog, toast and refresh are all skipped once the activity is no
                // longer active.
                boolean isActive = true;
                if (SecureLifecycleActivity.class.isInstance(activity)) {
                    isActive = ((SecureLifecycleActivity) activity).isActvityActive();
                }
                if (isActive) {
                    if (finalProgressDialog != null && finalProgressDialog.isShowing())
                        finalProgressDialog.dismiss();

                    showMessage(activity.getString(success ? R.string.zip_complete : R.string.zip_failure));
                    if (success) {
                        // update ui (list of files)
                        updateFileList();
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only when SdkSession accepts the session for the current auth provider;
     * REQUEST_LAUNCH_RE_AUTH_ZIP is the request code it receives.
     */
    private boolean validateDDPEncryptionForZip() {
        return SdkSession.validateSession(mAct, REQUEST_LAUNCH_RE_AUTH_ZIP, AWAuthHelper.getInstance().getAuthProvider()).isSuccess();
    }

    public void emailSelectedFiles(List<SLFile> selectedFiles) {
    }

    /**
     * Builds a CMAlertDialogFragment with fixed create and cancel buttons and ".zip" passed
     * alongside the edit text, then adds it with commitAllowingStateLoss so it still commits after
     * the activity state is saved. With an empty checkBoxLabel, as onCreateZip passes, the tag is
     * the class's canonical name, which is the tag hideAlert searches for. Failures are only
     * logged.
     */
    public void showAlertDialog(CMAlertDialogFragment.CMDialogListener listener, int dialogTitle,
                                String dialogMsg, boolean showEditText,
                                String editTxt, String editHint, String dialogTag,
                                String checkBoxLabel) {

        FragmentManager mFragmentmanager = mAct.getFragmentManager();
        FragmentTransaction mFragTransaction = mFragmentmanager
                .beginTransaction();

        int okStringResourceId = R.string.create;
        int cancelStringResourceId = R.string.cancel;
        mAlertDialogFragment = CMAlertDialogFragment
                .newInstance(listener, dialogTitle, dialogMsg, showEditText, editTxt, ".zip", editHint, dialogTag, okStringResourceId,
                        cancelStringResourceId);

        try {
            mFragTransaction.add(0, mAlertDialogFragment, TextUtils
                    .isEmpty(checkBoxLabel) ? CMAlertDialogFragment.class
                    .getCanonicalName() : dialogTag);
            mFragTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            Log.e(TAG, "Exception while showing alert in FragmentTransaction "
                    + e.getMessage());
            Log.d(TAG, "Exception caught : ",
                    e);
        }
    }

    /**
     * Posts to the UI thread, finds the dialog by the canonical-name tag and removes it; a dialog
     * added under a dialogTag is not found here and stays.
     */
    public void hideAlert() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = mAct.getFragmentManager();
                Fragment fragment = fm
                        .findFragmentByTag(CMAlertDialogFragment.class
                                .getCanonicalName());
                if (fragment != null) {
                    try {
                        FragmentTransaction mFragTransaction = fm
                                .beginTransaction();
                        mFragTransaction.remove(fragment);
                        mFragTransaction.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while hiding alert in FragmentTransaction " + e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }
            }

        });

    }

}
