/*
 * Presents a folder browser for choosing a file or destination folder, filling a list from SLFile
 * listings loaded on a background AsyncTask and filtered by the launch mode. The launching
 * intent's action picks the mode: a file pick (optionally limited to images or images and videos),
 * a folder pick, or an in-app move/copy/select/save that reads its settings from a Bundle built by
 * prepareBundle. A Leaf chain tracks the folders the user has opened; tapping a folder pushes onto
 * it, and the caret pops it and lists the new last folder. A tapped file is downloaded if needed
 * and returned as an activity result. The select and cancel buttons report through a static
 * Callback that every exit path clears.
 */
package com.selnenia.ddpsl.fileexplore.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.fileexplore.Leaf;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.filter.SLCompositeORFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLFolderFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLImageFileFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLVideoFileFilter;
import com.selnenia.ddpsl.fileexplore.model.GoogleDriveMapping;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.privenex.sdk.SdkInterface;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that shows the picker; the view, filter and task fields below are shared by onCreate,
 * the list listeners and the fetch task.
 */
public class FileSelectionActivity extends SecureLifecycleActivity {

    /**
     * Argument list, passed in Bundle in
     * #prepareBundle
     */
    public static final String ARG_TYPE = "type";
    /**
     * Read straight from the intent extras in onCreate, not from the Bundle stored under
     * BUNDLE_KEY, so callers must put it on the intent itself.
     */
    public static final String ARG_START_PATH = "startPath";
    public static final String ARG_MODE = "mode";
    public static final String ARG_OPERATION = "operation";
    public static final String ARG_FILES = "files";
    public static final String ARG_IMAGE_URI = "image_uri";

    /**
     * Intent extra key under which the Bundle from prepareBundle must be placed; without it an
     * in-app launch finishes at once.
     */
    public static final String BUNDLE_KEY = "data_bundle";
    /**
     * Saved-state key for mFilePathToRetain, so rotation or process recreation reopens the folder
     * that was being shown.
     */
    private static final String RESTORE_FOLDER = "FOLDER_SELECTED";
    private static final String LOG_TAG = FileSelectionActivity.class.getSimpleName();


    /**
     * The activity runs without an action bar; the header text view shows the title instead.
     */
    @Override
    public void setupActionBar() {
        hideActionBar();
    }

    /**
     * onCanceled is called by the cancel button and by back; onSingleFileSelection is called by
     * the select button in single mode with the operation, the path of the last opened folder and
     * the request Bundle.
     */
    public interface Callback {
        void onCanceled();

        void onSingleFileSelection(SelectOperation operation, String selectedFilePath,
                                   Bundle requestData
        );

        void onMultipleFileSelection(List<SLFile> selectedFiles,
                                     boolean shouldDownloadBaseDocs, Bundle data
        );
    }

    /**
     * Static, so it must be set before the activity starts and is shared by every instance;
     * finishSelf and onBackPressed clear it so a finished picker does not keep it.
     */
    private static Callback mCallback;

    public static void setCallback(Callback callback) {
        mCallback = callback;
    }

    public enum SelectionType {
        FILES,
        FOLDERS,
        ANY
    }

    public enum SelectOperation {
        MOVE,
        COPY,
        SELECT,
        SAVE // Used not for files but for a "Save to..." destination
    }

    public enum SelectionMode {
        SINGLE,
        MULTIPLE
    }

    private LinearLayout mCaretHolder;
    private ProgressBar mLoadingIcon;
    private ListView mFoldersList;
    private TextView mEmptyAlertView;
    private TextView mHeaderText;
    private Button mSelectButton;
    private FileSelectionAdapter mFolderAdapter;
    /**
     * These defaults stay in force for the pick-file and pick-folder actions, which only change
     * the selection type.
     */
    private SelectionType mSelectionType = SelectionType.FOLDERS;
    private SelectOperation mSelectOperation = SelectOperation.SELECT;
    private SelectionMode mSelectionMode = SelectionMode.SINGLE;

    private List<String> mFiles;
    private String mStartPath;
    private Bundle mData;

    /**
     * True for every move, and for a copy unless a remote attachment lacks a Google Drive mime
     * mapping; it confines browsing and the caret to the drive of the first selected file.
     */
    private boolean mRestrictExternalDrive;
    /**
     * Set when a move includes any local file; the adapter then greys out remote rows so local
     * files cannot be moved into cloud folders.
     */
    private boolean mRestrictLocalToRemoteMove;

    private SLCompositeORFilter mFilter = new SLCompositeORFilter();
    private FetchFileStructureTask mGetFileTask = null;
    /**
     * Path of the folder being shown, written on every navigation and saved in
     * onSaveInstanceState.
     */
    private String mFilePathToRetain = null;
    private Leaf mRootLeaf;
    /**
     * True between onStart and onStop; background callbacks check it before touching dialogs or
     * finishing.
     */
    private boolean mIsRunning = false;
    private boolean mImageFilterOn = false;
    private boolean mImageOrVideoFilterOn = false;
    private ProgressDialog mDialog= null;
    /**
     * Folder whose listing arrived while stopped; onStart lists it again and clears this field.
     */
    private SLFile mFolderToReload = null;

    /**
     * Builds the in-app launch arguments; the caller places the result under BUNDLE_KEY. The start
     * path is not part of it and travels as a separate intent extra.
     */
    public static Bundle prepareBundle(final ArrayList<String> files,
                                       final SelectionType selectionType,
                                       final SelectionMode selectionMode,
                                       final SelectOperation selectOperation,
                                       final Uri imageUri) {

        Bundle data = new Bundle();
        data.putSerializable(ARG_FILES, files);
        data.putSerializable(ARG_TYPE, selectionType);
        data.putSerializable(ARG_MODE, selectionMode);
        data.putSerializable(ARG_OPERATION, selectOperation);
        data.putParcelable(ARG_IMAGE_URI, imageUri);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_file_folder_selection);
        // Stretches the window to the full screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        boolean manageUI = false;

        Intent intent = getIntent();
        mData = intent.getBundleExtra(BUNDLE_KEY);
        String action = intent.getAction();

        // Resets the composite filter so only the filters added for this launch apply.
        mFilter.clear();

        // External file pick: only files are offered, and the extras decide whether a media filter
        // is added.
        if ("com.selnenia.ddpsl.action.PICK_FILE".equals(action)) {
            mSelectionType = SelectionType.FILES;
            /**
             * Check if filter other then default is set.
             * In this case filter out all files, which are
             * not part of the pic file type.
             */
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("imageOnly", false)) {
                    mImageFilterOn = true;
                    // The folder filter is added beside the media filter so folders still appear
                    // and can be opened while other files are hidden.
                    mFilter.addFileFilter(new SLFolderFilter());
                    SLImageFileFilter imageFileFilter = new SLImageFileFilter();
                    // exclude TIFF images
                    imageFileFilter.removeFileType(FileType.TIFF);
                    mFilter.addFileFilter(imageFileFilter);
                } else if (bundle.getBoolean("image_or_video", false)) {
                    mImageOrVideoFilterOn = true;
                    mFilter.addFileFilter(new SLFolderFilter());
                    SLImageFileFilter imageFileFilter = new SLImageFileFilter();
                    // exclude TIFF images
                    imageFileFilter.removeFileType(FileType.TIFF);
                    mFilter.addFileFilter(imageFileFilter);

                    SLVideoFileFilter videoFileFilter = new SLVideoFileFilter();
                    mFilter.addFileFilter(videoFileFilter);
                }
            }

        } else if ("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER".equals(action)) {
            mSelectionType = SelectionType.FOLDERS;
        } else {
            // Launched from the app and data, type, mode, and operation will be present from mData
            manageUI = true;

            // An in-app launch cannot run without its Bundle, so the activity closes before any
            // view is set up.
            if (mData == null) {
                finishSelf();
                return;
            }

            // Unchecked cast; prepareBundle stores an ArrayList<String> here.
            mFiles = (List<String>) mData.getSerializable(ARG_FILES);
            mSelectionType = (SelectionType) mData.getSerializable(ARG_TYPE);
            mSelectionMode = (SelectionMode) mData.getSerializable(ARG_MODE);
            mSelectOperation = (SelectOperation) mData.getSerializable(ARG_OPERATION);

            Bundle extras = intent.getExtras();
            if (extras != null) {
                mStartPath = extras.getString(ARG_START_PATH, "");
            }
        }

        // Move and copy need mFiles; they are only set on the in-app path, which reads it from the
        // Bundle.
        if (mSelectOperation == SelectOperation.MOVE) {
            mRestrictExternalDrive = true;

            // A local file in the selection restricts moving into remote folders
            for (String filePath : mFiles) {
                SLFile slFile = new SLFile(filePath);
                if (!slFile.isRemote()) {
                    mRestrictLocalToRemoteMove = true;
                    break;
                }
            }
        } else if (mSelectOperation == SelectOperation.COPY) {
            // Stay on the source drive unless a remote attachment has no Google Drive mime type mapping
            for (String filePath : mFiles) {
                SLFile slFile = new SLFile(filePath);
                if ((slFile.isRemote()) && (slFile.fileProxy.getItem() != null)) {
                    String mimetype = slFile.fileProxy.getItem().getMimeType();
                    if (!GoogleDriveMapping.sMimeTypeMappingToExt.containsKey(mimetype)) {
                        mRestrictExternalDrive = false;
                        break;
                    }
                }
                // Runs for each file that did not break the loop. For example, [local file, remote
                // unmapped attachment] sets true and then false, ending false; an empty list
                // leaves the field at false.
                mRestrictExternalDrive = true;
            }
        }

        // Adds the folder-only filter for folder selection, on top of any media filters added
        // above.
        setFilters();

        mEmptyAlertView = (TextView) findViewById(R.id.empty_folder_alert);
        mFoldersList = (ListView) findViewById(R.id.foldersList);
        // Multiple mode lets the list keep several checked rows; single mode keeps one.
        mFoldersList.setChoiceMode(mSelectionMode == SelectionMode.MULTIPLE ?
                                   ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        mLoadingIcon   = (ProgressBar)findViewById(R.id.loading);
        mHeaderText    = (TextView)findViewById(R.id.headerText);
        mCaretHolder   = (LinearLayout)findViewById(R.id.caret_holder);
        mSelectButton  = (Button) findViewById(R.id.positive_btn_alert);

        // Starts empty; FetchFileStructureTask fills it through clearAndUpdateData.
        mFolderAdapter = new FileSelectionAdapter(this, new ArrayList<SLFile>());
        mFoldersList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FileSelectionAdapter.ViewHolder holder = (FileSelectionAdapter.ViewHolder)view.getTag();
                navigate(holder);
            }
        });

        mRootLeaf = new Leaf();

        // On recreation the saved folder becomes the root leaf, so the earlier navigation chain is
        // not rebuilt and back-navigation goes through parents from here.
        if (savedInstanceState != null) {
            mFilePathToRetain = savedInstanceState.getString(RESTORE_FOLDER);

            //important for future "mRootLeaf.getLastLeaf().getLeafFileAbsolutePath()" calls
            SLFile currentFolder = new SLFile(mFilePathToRetain);
            mRootLeaf.setFile(currentFolder);
            updateResults(currentFolder, true);
        } else {
            SLFile startFolder;

            if (mRestrictExternalDrive) {
                // Requires at least one selected file; its drive root is the start folder when no
                // start path was given.
                SLFile slFile = new SLFile(mFiles.get(0));

                // Without a start path, open the root of the first selected file's drive
                startFolder = new SLFile((mStartPath != null && !mStartPath.isEmpty()) ?
                        mStartPath : Util
                        .getRootPath(slFile)
                );
            } else {
                // Unrestricted browsing starts at the given path, or at the root reported by
                // SLFileMgr.
                startFolder = new SLFile((mStartPath != null && !mStartPath.isEmpty()) ?
                        mStartPath : SLFileMgr
                        .getInstance()
                        .getRootPath()
                );
            }

            mRootLeaf.setFile(startFolder);
            mFilePathToRetain = startFolder.getAbsolutePath();
            updateResults(startFolder, true);
        }

        // The caret moves one level up, either by dropping the last pushed leaf or, once only the
        // root leaf remains, by replacing the root's file with its parent.
        mCaretHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false the root leaf has no child left, so the parent folder is
                // computed; a remote source stops at the cloud root, any other stops at the drive
                // root.
                boolean isDeepPath = mRootLeaf.removeLastLeaf();
                Leaf lastLeaf = mRootLeaf.getLastLeaf();

                if (!isDeepPath) {
                    final SLFile file = lastLeaf.getFile();
                    if (mRestrictExternalDrive) {
                        SLFile firstFile = new SLFile(mFiles.get(0));

                        if (firstFile.isRemote()) {
                            // Remote sources stop at the cloud root
                            if (!file.isCloudRoot()) {
                                mRootLeaf.setFile(file.getSLParent());
                            }
                        } else {
                            if (!file.isRoot()) {
                                mRootLeaf.setFile(file.getSLParent());
                            }
                        }
                    } else {
                        if (!file.isRoot()) {
                            mRootLeaf.setFile(file.getSLParent());
                        }
                    }
                }

                // The folder is listed from cached data (offline) because moving up does not
                // refresh from the server.
                mFilePathToRetain = lastLeaf.getLeafFileAbsolutePath();
                updateResults(lastLeaf.getFile(), false);
            }
        });

        // Files go straight to onFilenameClicked; folders are opened and pushed onto the leaf
        // chain through navigate.
        mFoldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileSelectionAdapter.ViewHolder tag = (FileSelectionAdapter.ViewHolder) view.getTag();
                if (tag.file.isFileObject()) {
                    onFilenameClicked(tag.file);
                } else
                    navigate(tag);
            }
        });

        // Buttons are only wired for in-app launches; the select label names the operation, for
        // example "MOVE" for a move.
        if (manageUI) {
            String okText = getString(R.string.file_select);
            if(mSelectOperation == SelectOperation.MOVE) {
                okText = getString(R.string.file_title_move);
            } else if(mSelectOperation == SelectOperation.COPY) {
                okText = getString(R.string.file_title_copy);
            }

            mSelectButton.setText(okText.toUpperCase());

            Button cancelBtn = (Button) findViewById(R.id.negative_btn_alert);
            cancelBtn.setText(getString(R.string.cancel_btn_text_alert).toUpperCase());
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onCanceled();
                    }
                    finishSelf();
                }
            });

            mSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();

                    // In multiple mode the result intent carries no filename and no callback is
                    // made.
                    if (mSelectionMode.equals(SelectionMode.SINGLE)) {

                        String selectedFile = mRootLeaf.getLastLeaf().getLeafFileAbsolutePath();
                        i.putExtra("extra_filename", selectedFile);

                        if (mCallback != null) {
                            mCallback.onSingleFileSelection(mSelectOperation, selectedFile, mData);
                        }
                    }

                    // RESULT_OK is set even when the callback already received the selection, so
                    // callers can use either.
                    setResult(Activity.RESULT_OK, i);
                    finishSelf();
                }
            });
        } else {
            // Buttons are only shown when launched from within the app
            findViewById(R.id.btn_layout_alert).setVisibility(View.GONE);
        }

        mFoldersList.setAdapter(mFolderAdapter);
    }

    /**
     * @param pathString is the string we have entered in a library path
     * @param testString is the string we are testing i.e. a string from the
     *                   selected file list
     *                   <p>
     *                   The idea is to verify if users try to move a folder into a
     *                   sub-folder (i.e. a folder which is at the current path,
     *                   a folder which is subfolder of base current path or
     *                   a folder which is subfolder of test string).
     * @return boolean depending on if the check is passed or failed.
     */
    private boolean checkIfSubPath(String pathString, String testString) {

        // Worked cases with testString "/a/b": pathString "/a" matches the parent, "/a/b" matches
        // itself and "/a/b/c" leaves "/c", starting with a slash, so all three return true;
        // "/a/bc" leaves "c" and returns false. testString must contain a slash, since substring
        // with index -1 throws.
        int lastIndexOfSlash = testString.lastIndexOf("/");
        String currentPath = testString.substring(0, lastIndexOfSlash);
        boolean isCurrentFolder = pathString.equals(currentPath);
        boolean isInSelectedFolder = false;
        boolean isInSelectedFolderSubPath = false;

        if(pathString.equals(testString)) {
            isInSelectedFolder = true;
        }
        else if(pathString.contains(testString)) {
            // Every occurrence of testString is removed, and the remainder must start with a slash
            // for pathString to count as a sub-path.
            String newPath = pathString.replace(testString, "");
            int path = newPath.indexOf("/");
            if(path == 0) {
                isInSelectedFolderSubPath = true;
            }
        }

        return (isCurrentFolder || isInSelectedFolder || isInSelectedFolderSubPath);
    }

    /**
     * Set the appropriate filters on fileslist, based on selectiontype.
     */
    private void setFilters() {

        // Keeps only entries accepted by the folder filter when folders are being chosen.
        if (mSelectionType == SelectionType.FOLDERS) {
            mFilter.addFileFilter(new SLFolderFilter());
        }

    }

    /**
     * Lists the tapped folder with a server refresh, then pushes it as the new last leaf; its
     * actual path is what gets saved for restore.
     */
    public void navigate(FileSelectionAdapter.ViewHolder tag) {
        SLFile selectedFolder = tag.file;
        mFilePathToRetain = selectedFolder.getActualFilePath();
        updateResults(selectedFolder, true);
        mRootLeaf.addLeaf(selectedFolder);
    }
    /**
     * Shown while a tapped file is downloaded; it is dismissed by the download observer only while
     * the activity is running.
     */
    public void setDialog()
    {
        mDialog = new ProgressDialog(this);
        mDialog.setTitle(getString(R.string.box_downloading_file_title));
        mDialog.setMessage(getString(R.string.box_downloading_will_attach));
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    /**
     * Returns the file's path relative to the SLFileMgr root. In media modes the result starts as
     * cancelled and becomes OK only once the file is usable, so a failed decode still finishes
     * with a cancel.
     */
    protected void onOK(final SLFile file) {
        Intent result = new Intent();
        SLFileMgr sm = SLFileMgr.getInstance();
        String relativePath = sm.getRelativePath(file.getActualFilePath());
        result.putExtra("extra_filename", relativePath);
        if (mImageFilterOn || mImageOrVideoFilterOn) {
            setResult(Activity.RESULT_CANCELED, result);
            BufferedInputStream is = null;
            try {
                // Encrypted images are decoded in a background task that sets the result and
                // finishes on its own. This method returns without calling finishSelf.
                if (file.isXen() && !new SLVideoFileFilter().isProperFile(file)) {
                    // Encrypted images go to a background decode, which sets the result and
                    // finishes on success.
                    insertFileAfterKeyValidation(file, FileSelectionActivity.this, result);
                    return;
                }
                if (mImageFilterOn) {
                    is = new BufferedInputStream(new DgFileInputStream(file.getActualFilePath()));
                    // The decoded bitmap is handed over through the static SdkInterface.sObject
                    // field; a null decode leaves the result cancelled.
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    if (bm != null) {
                        SdkInterface.sObject = bm;
                        setResult(Activity.RESULT_OK, result);
                    }
                } else {
                    // In the image-or-video mode a video is returned by path only, without
                    // decoding.
                    setResult(Activity.RESULT_OK, result);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "BitmapFactory failed for insert image in file edit "
                        + e.getMessage());
            } catch (Throwable t) {
                // Throwable is caught as well, so errors such as running out of memory during
                // decoding are logged and the activity still finishes with a cancel.
                Log.e(LOG_TAG, "BitmapFactory failed for insert image in file edit", t);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } else {
            setResult(Activity.RESULT_OK, result);
        }
        finishSelf();
    }
    
    /**
     * Handles a clicked file, downloading it first if it is not available yet.
     * @return true if the file exists and was handled
     * or else false
     * */
    private boolean onFilenameClicked(final SLFile file) {

        // Folders are not handled here; the list listener sends them to navigate instead.
        if (!file.isFileObject()) return false;

        // A file not yet on the device is downloaded first; the observer returns it through onOK
        // when the download finishes, so this call reports false.
        if (!file.fileExists()) {
            setDialog();

            file.downloadFile(this, true, new SLOperationObserver() {

                @Override
                public void onFinished(Object... data) {
                    if(mIsRunning){
                        // The dialog is only dismissed while running, since a stopped activity may
                        // no longer have it attached to a window.
                        mDialog.dismiss();
                    }
                    onOK(file);
                }

                @Override
                public void onError(final String errorMsg) {
                    // Error handling is posted to the UI thread before touching the dialog or
                    // showing a toast.
                    FileSelectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mIsRunning){
                                mDialog.dismiss();
                            }
                            Util.showToast(errorMsg, FileSelectionActivity.this);
                        }
                    });
                }
            });

            return false;
        } else {
            onOK(file);
        }

        return true;
    }
    
    /**
     * Marks the activity running and lists again any folder whose result was dropped while
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        mIsRunning = true;
        if (mFolderToReload != null) {
            // The field is cleared before updateResults so a further drop can store the folder
            // again.
            SLFile folder = mFolderToReload;
            mFolderToReload = null;
            updateResults(folder, false);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // From here on, finished listings are stored in mFolderToReload instead of being shown.
        mIsRunning = false;
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(RESTORE_FOLDER, mFilePathToRetain);
    }
    
    /**
     * Lists one folder off the UI thread; mForwardNavigation chooses a server refresh over the
     * cached children. Results are filtered with the activity's filter before being handed to the
     * adapter.
     */
    public class FetchFileStructureTask extends AsyncTask<String, Void, List<SLFile>> {
        private SLFile mCurrentFile;
        private boolean mForwardNavigation = false;
        
        public FetchFileStructureTask(SLFile mFile, boolean mForwardNavigation) {
           mCurrentFile = mFile;
           this.mForwardNavigation = mForwardNavigation;
        }
        
        /**
         * Returns true when the task has already finished, otherwise whatever cancel(true) reports
         * for a pending or running task.
         */
        public boolean cancelTask() {
            if (getStatus().equals(Status.RUNNING) ||
                getStatus().equals(Status.PENDING)) {
                return cancel(true);
             } else {
                 return true;
             }
        }
        
        @Override
        protected List<SLFile> doInBackground(String... params) {
            List<SLFile> result = null;

            // An offline or unauthenticated remote folder yields an empty list, which shows the
            // empty-folder notice instead of the failure toast.
            if (mCurrentFile.isRemote()) {
                if (!SLAppState.isOnline() || !mCurrentFile.isAuthenticated(FileSelectionActivity.this, false)) {
                    return new ArrayList<SLFile>();
                }
            }

            // Local copy of the flag so a OneDrive client re-initialisation can switch this run to
            // the offline listing.
            boolean navigation = mForwardNavigation;

            // Re-initialize the OneDrive client when required; the list is then built offline
            if (navigation && mCurrentFile.isOnedriveFile()) {
                String cloudFolderName = mCurrentFile.getFirstDirUnderRoot();
                if (OneDriveService.isClientReInitRequired(FileSelectionActivity.this, cloudFolderName)) {
                    OneDriveService.initializeClient(FileSelectionActivity.this, cloudFolderName);
                    navigation = false;
                }
            }

            if (navigation) {//go down or refresh
                result = mCurrentFile.updateChildren(FileSelectionActivity.this, true);
            } else {//go up
                result = mCurrentFile.updateChildrenOffline(FileSelectionActivity.this);
            }
            
            // With no filters every child is kept; otherwise only those that mFilter.isProperFile
            // accepts.
            if(result != null && !mFilter.isEmpty()) {
                List<SLFile> filteredResult = new ArrayList<SLFile>();
                for(SLFile fileObject : result) {
                    if(mFilter.isProperFile(fileObject)) {
                        filteredResult.add(fileObject);
                    }
                }
                
                result = filteredResult;
            }
            
            // At the root, remote entries are passed through Util.removeRemoteIfLoggedOff before
            // display.
            if (mCurrentFile.isRoot()) {
                result = Util.removeRemoteIfLoggedOff(result, FileSelectionActivity.this);
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(List<SLFile> files) {
            // A result arriving after onStop is dropped, and the folder is listed again in onStart.
            if(!mIsRunning) {
                mFolderToReload = mCurrentFile;
                return;
            }

            // A null listing is a retrieval failure: a toast is shown and the folder is displayed
            // as empty.
            if(files == null) {
                Toast.makeText(FileSelectionActivity.this,
                        getString(R.string.failed_folder_retrieval),
                        Toast.LENGTH_SHORT).show();
                files = new ArrayList<SLFile>();
            }

            // Sorted with SLFile.comparator before display; hiding the spinner also recomputes the
            // select button state.
            Collections.sort(files, SLFile.comparator);
            handleProgressAndListVisibility(false);
            mFolderAdapter.clearAndUpdateData(files);

            // An empty result replaces the list with the empty-folder notice.
            if(files.size() == 0) {
                mEmptyAlertView.setVisibility(View.VISIBLE);
                mFoldersList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only single folder selection is checked: the select button is disabled when the current
     * folder is a selected item, its parent, or inside it, so a folder cannot be moved or copied
     * into itself.
     */
    private boolean checkForValidPath() {
        boolean result = true;

        if(mSelectionType == SelectionType.FOLDERS &&
                mSelectionMode.equals(SelectionMode.SINGLE)) {
            String path = mRootLeaf.getLastLeaf().getLeafFileAbsolutePath();
            if (mFiles != null && mFiles.size() > 0) {
                for (int idx = 0; idx < mFiles.size(); idx++) {
                    if (checkIfSubPath(path, mFiles.get(idx))) {
                        result = false;
                        break;
                    }
                }
            }
        }

        setSelectionButtonState(result);

        return result;
    }

    /**
     * A disabled button is also drawn at half opacity.
     */
    private void setSelectionButtonState(boolean enable) {
        if (enable) {
            mSelectButton.setEnabled(true);
            mSelectButton.setAlpha(1.0f);
        } else {
            mSelectButton.setEnabled(false);
            mSelectButton.setAlpha(0.5f);
        }
    }

    /**
     * Updates file dialog on provided path.
     *
     * @param mFile path to be updated.
     */
    private void updateResults(SLFile mFile, boolean bForwardNavigation) {
        // Cancels the previous listing first, so a slower earlier result cannot fill the list for
        // the wrong folder.
        checkAndCancelAsyncTask();
        setTitle(mFile);
        handleProgressAndListVisibility(true);

        // THREAD_POOL_EXECUTOR lets the listing run in parallel rather than queue behind other
        // AsyncTasks on the serial executor.
        mGetFileTask = new FetchFileStructureTask(mFile, bForwardNavigation);
        mGetFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        // A remote move/copy source uses its own rule for showing the caret
        if (mRestrictExternalDrive && new SLFile(mFiles.get(0)).fileProxy.isRemote()) {
            // For other sources the caret is hidden or shown from the absolute path by
            // Util.hideUnhideViewOnRoot.
            Util.hideUnhideViewOnMove(mFile, mCaretHolder);
        } else {
            Util.hideUnhideViewOnRoot(mFile.getAbsolutePath(), mCaretHolder);
        }

        // Make sure user does not select their current path for move and/or copy
        checkForValidPath();
    }
    
    /**
     * The header depends on the operation; at the root it shows a prompt or the app name instead
     * of a folder name, and SAVE wraps the title in a "save to" sentence.
     */
    private void setTitle(SLFile file) {
        if (mSelectOperation == SelectOperation.MOVE || mSelectOperation == SelectOperation.COPY) {
            String operation = getString((mSelectOperation == SelectOperation.MOVE) ?
                    R.string.file_title_move :
                    R.string.file_title_copy);
            String title = file.isRoot() ?
                    getString(R.string.filemanager_move_copy_select_text, operation) :
                    Util.getFolderNameForUI(file, this);

            mHeaderText.setText(title);
        } else if (mSelectOperation == SelectOperation.SAVE) {
            String title = file.isRoot() ?
                    getString(R.string.app_name_file) :
                    Util.getFolderNameForUI(file, this);

            mHeaderText.setText(getString(R.string.saveto_destination_text, title));
        } else if (mSelectOperation == SelectOperation.SELECT) {
            String title = file.isRoot() ?
                    getString(R.string.app_name_file) :
                    Util.getFolderNameForUI(file, this);
            mHeaderText.setText(title);
        }
    }

    /**
     * While loading, the empty notice and list are hidden and the select button is disabled; after
     * loading, the list is shown and the button state comes from checkForValidPath.
     */
    public void handleProgressAndListVisibility(boolean showProgress) {
        if (showProgress) {
            mEmptyAlertView.setVisibility(View.GONE);
            mLoadingIcon.setVisibility(View.VISIBLE);
            mFoldersList.setVisibility(View.GONE);
            setSelectionButtonState(false);
        } else {
            mLoadingIcon.setVisibility(View.GONE);
            mFoldersList.setVisibility(View.VISIBLE);

            checkForValidPath();
        }
    }
    
    /**
     * The field is only cleared when cancellation succeeds or the task has already finished;
     * updateResults replaces it right after either way.
     */
    public void checkAndCancelAsyncTask() {
        if ((mGetFileTask != null) && mGetFileTask.cancelTask())
            mGetFileTask = null;
    }

    /**
     * Adapter for the listing rows; each row's ViewHolder carries its SLFile so the click listener
     * can tell files from folders.
     */
    private class FileSelectionAdapter extends ArrayAdapter<SLFile> {

        private Context mContext;

        public FileSelectionAdapter(Context context, List<SLFile> objects) {
            super(context, R.layout.file_folder_select_listitem, objects);
            this.mContext = context;

        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder holder;

            // Rows are inflated once and reused; the ViewHolder stored in the tag saves repeated
            // view lookups.
            if(row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.file_folder_select_listitem, parent, false);

                holder = new ViewHolder();
                holder.folderName      = (TextView) row.findViewById(R.id.folder_name);
                holder.fileFolderIcon  = (ImageView)row.findViewById(R.id.file_folder_icon);
                holder.mTextViewExt    = (TextView)row.findViewById(R.id.file_item_ext);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            SLFile file = getItem(position);

            // Marking a row clickable makes the row consume its own taps, so the list's item click
            // listener does not fire for greyed remote entries while offline or during a
            // local-to-remote move.
            if(file.isRemote() && (!SLAppState.isOnline() || mRestrictLocalToRemoteMove)) {
                row.setClickable(true);
                row.setBackgroundColor(Color.LTGRAY);
            } else {
                row.setClickable(false);
                row.setBackgroundColor(Color.WHITE);
            }

            // Icon and text colour come from the file's FileType; holder.file is updated on every
            // bind so a reused row points at its current item.
            holder.fileFolderIcon.setImageResource(file.getFileType().getDefaultIcon());
            holder.file = file;
            holder.folderName.setText(Util.getFolderNameForUI(holder.file, mContext));
            holder.folderName.setTextColor(
                    mContext.getResources().getColor(file.getFileType().getTextColor()));

            String vlmDateStr = file.getDecorativeViewedModifiedDate(
                    mContext.getString(R.string.date_pattern)
            );

            // An empty date string, such as for a file never viewed or modified, leaves the
            // subtitle blank.
            if (vlmDateStr.isEmpty()) {
                // First time viewed, no last modified and no last viewed
                holder.mTextViewExt.setText("");
            } else {
                holder.mTextViewExt.setText(
                        mContext.getString(R.string.file_last_viewed_modified, vlmDateStr)
                );
            }

            return row;
        }

        /**
         * Replaces the whole list with a new listing.
         */
        public void clearAndUpdateData(List<SLFile> files) {
            clear();
            addAll(files);
        }        

        /**
         * Row views plus the bound SLFile, read by the list click listener through the row's tag.
         */
        public class ViewHolder {
            ImageView fileFolderIcon;
            TextView  folderName;
            public SLFile file;
            TextView mTextViewExt;
        }
    }

    /**
     * Back finishes through the superclass, then reports a cancel.
     */
    @Override
    public void onBackPressed() {
        // Leaving with back reports a cancel and clears the static callback.
        super.onBackPressed();
        if(mCallback != null) {
            mCallback.onCanceled();
        }
        mCallback = null;
    }

    /**
     * Decrypts and decodes an encrypted image on a background task behind a non-cancelable dialog;
     * on success it sets the given intent as the OK result and finishes.
     */
    private void insertFileAfterKeyValidation(final SLFile file, final Context context, final Intent intent)
    {
        final ProgressDialog dialog = new ProgressDialog(context);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                dialog.setTitle(context.getString(R.string.download_wait_title));
                dialog.setMessage(context.getString(R.string.filemanager_decrypting_file));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {

                // Any exception from reading or decoding returns null, which is reported as a
                // decryption failure.
                try {
                    Response response = SdkFileManager.readFile(file.getActualFilePath());
                    if (response.isSuccess()) {
                        SdkFileDescriptor fileDescriptor = (SdkFileDescriptor) response.getResponseData();
                        InputStream in = fileDescriptor.getInputStream();
                        try {
                            return BitmapFactory.decodeStream(in);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    }
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The dialog is dismissed first so it is gone whether or not the result is used.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A decode that finishes after onStop is dropped; the activity stays open with its
                // cancelled result.
                if (mIsRunning) {
                    if(bitmap != null) {
                        SdkInterface.sObject = bitmap;
                        setResult(Activity.RESULT_OK, intent);
                        finishSelf();
                    } else {
                        Util.showToast(context.getString(R.string.filemanager_decryption_failed), context);
                    }
                }
            }
        }.execute();
    }

    /**
     * Every programmatic exit goes through here so the static callback is cleared before the
     * activity finishes.
     */
    private void finishSelf(){
        mCallback = null;
        finish();
    }
}
