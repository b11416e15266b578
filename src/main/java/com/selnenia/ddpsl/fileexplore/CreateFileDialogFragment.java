/*
 * Builds the dialog where the user names a file and picks a destination folder, then reports the
 * resulting full path to registered callbacks. The bundle from newInstance supplies the source
 * file name, file list and flags, which onCreateDialog reads to fill the name field, extension
 * label, icon and default folder. The folder button launches FileSelectionActivity, and
 * onActivityResult stores the chosen folder in mFinalPath, which then overrides the default
 * mPathTemp. The select button validates the name and checks for duplicates before calling each
 * callback's onPathSelected. onSaveInstanceState and onCreateDialog together keep the typed name
 * and chosen folder across recreation.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.activity.FileSelectionActivity;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateFileDialogFragment extends DialogFragment {
    private static final String STATE_FILENAME = "filename_entered";
    private static final String STATE_FILE_DEST = "file_dest_selected";
    private static final int REQUEST_PATH = 1;

    private String mFileName;
    /**
     * Stays null until a folder comes back from FileSelectionActivity, and every use falls back to
     * mPathTemp while it is null.
     */
    private String mFinalPath = null;
    /**
     * Default destination folder, derived from the source file's parent in onCreateDialog and then
     * replaced by a picked folder.
     */
    private String mPathTemp;
    /**
     * Holds the extension with its leading dot, or is empty, once setIcon has run; it is appended
     * to the typed name on save.
     */
    private String mExtension;
    private EditText mFileNameEntry;
    private Button mChooseFolder;
    private ImageView mFileIcon;
    private TextView mFileExt;
    private boolean mIsPdfExport;
    /**
     * Passed unchanged to every onPathSelected call.
     */
    private List<String> mFiles;
    private boolean mCreateNewFile;

    /**
     * Every listener here is notified on cancel and on a valid selection.
     */
    private final List<CreateFileDialogCallback> mCallbacks = new ArrayList<CreateFileDialogCallback>();

    public interface CreateFileDialogCallback {
        void onPathSelected(String path, boolean mIsMove, List<String> mFiles);

        void onCanceled();
    }

    public void addCallback(CreateFileDialogCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(CreateFileDialogCallback callback) {
        mCallbacks.remove(callback);
    }

    static CreateFileDialogFragment newInstance(Bundle bundle) {
        CreateFileDialogFragment frag = new CreateFileDialogFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PATH:
                // Re-enables the button that was disabled when the picker was launched, whatever
                // the result.
                mChooseFolder.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    String selectedFolder = data.getStringExtra("extra_filename");
                    if (selectedFolder != null) {
                        mFinalPath = selectedFolder;
                        mPathTemp = mFinalPath;
                        mChooseFolder.setText(Util.getFolderNameForUI(new SLFile(mFinalPath), getActivity()));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert;
        AlertDialog dialog;
        String title;
        // Reads the arguments again on each dialog creation, so the fields are also rebuilt after
        // recreation.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            mFiles = (ArrayList<String>) bundle.getSerializable("files");
            mFileName = bundle.getString("fileName");
            mIsPdfExport = bundle.getBoolean("pdfexport", false);
            mCreateNewFile = bundle.getBoolean("createfile", false);
        }
        title = getString(R.string.alert_pick_destination_text);

        Context wrapperContext = new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);

        alert = new AlertDialog.Builder(wrapperContext).setTitle(title)
                .setPositiveButton(getString(R.string.select_btn_text_alert), null)
                .setNegativeButton(getString(R.string.cancel_btn_text_alert),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                for (CreateFileDialogCallback callback : mCallbacks) {
                                    callback.onCanceled();
                                }
                            }
                        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.savefile, null);
        mFileExt = (TextView) view.findViewById(R.id.fileextension);
        mFileIcon = (ImageView) view.findViewById(R.id.fileicon);
        mFileNameEntry = (EditText) view.findViewById(R.id.inputFileName);
        mChooseFolder = (Button) view.findViewById(R.id.choosefolder);

        // Must run before the name field is filled, because it sets mShowLock, which picks how the
        // name is cut below.
        setIcon(mFileName);

        SLFile currentFile = new SLFile(mFileName);
        mPathTemp = currentFile.getParent();

        String fileOutsidePath = currentFile.getName();
        // For cloud files, the last segment of the parent path is replaced by the parent folder id
        // the matching service returns. If that id is the root id, the segment is dropped instead.
        // Example: parent "/a/Docs" with a non-root id becomes "/a/" followed by that id.
        if (currentFile.isBoxFile() || currentFile.isGoogleDriveFile() || currentFile.isOnedriveFile()) {
            String parentFolderName = mPathTemp.substring((mPathTemp.lastIndexOf("/") + 1), mPathTemp.length());
            String parentFolderId;
            if (currentFile.isBoxFile()) {
                parentFolderId = BoxService.getParentId(getActivity(), parentFolderName);
            } else if (currentFile.isGoogleDriveFile()) {
                parentFolderId = GoogleDriveService.getParentId(parentFolderName);
            } else {
                parentFolderId = OneDriveService.getParentId(currentFile.getFirstDirUnderRoot(), parentFolderName);
            }
            String boxRootId = "0";
            String googleRootId = "root";
            // The root id is compared with "0" for Box files and with "root" for Google Drive and
            // OneDrive files.
            boolean isParentRoot = parentFolderId.equals(currentFile.isBoxFile() ? boxRootId : googleRootId);

            if (isParentRoot) {
                mPathTemp = mPathTemp.substring(0, mPathTemp.lastIndexOf("/"));
            } else {
                mPathTemp = mPathTemp.substring(0, mPathTemp.lastIndexOf("/") + 1);
                mPathTemp = mPathTemp.concat(parentFolderId);
            }
        }

        // On a first show the field is prefilled from the source name; on recreation the saved
        // text and folder are used instead.
        if (null == savedInstanceState) {

            if (!mShowLock) {
                // Strips the last extension; for "report.docx" the field shows "report", and a
                // name with no dot is kept whole.
                int end = fileOutsidePath.lastIndexOf(".");
                if (end == -1)
                    end = fileOutsidePath.length();
                mFileNameEntry.setText(fileOutsidePath.substring(0, end));
            } else {
                // Locked files are cut at the position Util.getIndexFromEnd returns. If that is
                // -1, the cut falls back to the last dot.
                int end = Util.getIndexFromEnd(fileOutsidePath, '.', 2);
                if (end == -1)
                    end = fileOutsidePath.lastIndexOf(".");
                mFileNameEntry.setText(fileOutsidePath.substring(0, end));
            }
            mChooseFolder.setText(Util.getFolderNameForUI(new SLFile(mPathTemp), getActivity()));
        } else {
            mFileNameEntry.setText(savedInstanceState.getString(STATE_FILENAME, ""));
            mFinalPath = savedInstanceState.getString(STATE_FILE_DEST, null);
            mChooseFolder.setText(Util.getFolderNameForUI(new SLFile(mFinalPath == null ? mPathTemp : mFinalPath),
                    getActivity()));
        }

        // Places the cursor after the prefilled text.
        mFileNameEntry.setSelection(mFileNameEntry.getText().length());

        mChooseFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that repeated taps can't launch several pickers before a result
                // returns.
                mChooseFolder.setEnabled(false);
                Bundle fileExplorerData = FileSelectionActivity.prepareBundle(
                        new ArrayList<String>(), FileSelectionActivity.SelectionType.FOLDERS,
                        FileSelectionActivity.SelectionMode.SINGLE,
                        FileSelectionActivity.SelectOperation.SAVE, null);

                Intent intent = new Intent(getActivity(), FileSelectionActivity.class);
                intent.putExtra("data_bundle", fileExplorerData);
                intent.putExtra("startPath", mPathTemp);
                startActivityForResult(intent, REQUEST_PATH);
            }
        });

        alert.setView(view);

        // make sure the user can't hit create without performing validation on the
        // entered data

        dialog = alert.create();
        // The dialog is shown before its positive button is fetched, since the button view is only
        // available after the dialog is shown. Because the button's listener is replaced below,
        // clicking it no longer dismisses the dialog on its own, and a failed check leaves the
        // dialog open.
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                String preTrimmed = mFileNameEntry.getText().toString();
                String trimmed = preTrimmed.trim();

                // Forbidden characters are searched in the untrimmed text, so "a/b" is rejected
                // even though trimming wouldn't change it.
                String regex = "[/:*%?<>|\"]";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(preTrimmed);

                if (trimmed == null || trimmed.length() < 1) {
                    Toast.makeText(getActivity(), getString(R.string.field_validation), Toast.LENGTH_SHORT)
                            .show();

                } else if (matcher.find()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.file_folder_name_warning), Toast
                                    .LENGTH_SHORT).show();
                } else {
                    // With mExtension ".pdf" and input " notes ", fileName becomes "notes.pdf".
                    String fileName = trimmed + mExtension;
                    SLFile filePathDest = new SLFile((mFinalPath == null) ? mPathTemp : mFinalPath);

                    String saveName = SdkUtils.getActualFileNameOfXenFile(fileName);
                    // Locked files get ".xen" appended; other names are passed to
                    // predictFileNameForNewFile together with the destination's cloud-encryption
                    // flag.
                    if (mShowLock) {
                        saveName += ".xen";
                    } else {
                        saveName = SdkUtils.predictFileNameForNewFile(saveName, filePathDest.isCloudEncryptionON());
                    }
                    String newName = Utils.getNextAvailableChildren(getActivity(), filePathDest, saveName, true);
                    // A different name back from getNextAvailableChildren means saveName is taken
                    // in the destination. The field is refilled with the suggested name minus its
                    // extension, and the method returns without notifying anyone.
                    if (!newName.equals(saveName)) {
                        Toast.makeText(getActivity(),
                                getString(R.string.file_folder_duplicate, fileName),
                                Toast.LENGTH_SHORT).show();

                        int lastIndexOfDot = SdkUtils.getActualFileNameOfXenFile(newName).lastIndexOf(".");
                        newName = newName.substring(0, lastIndexOfDot);
                        newName = newName.trim();
                        mFileNameEntry.setText(newName);
                        return;
                    }

                    // A failure while hiding the keyboard is ignored so that the callbacks still
                    // run.
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mFileNameEntry.getWindowToken(), 0);
                    } catch (Throwable e) { }

                    String filePath = (mFinalPath == null)?mPathTemp:mFinalPath;
                    // The reported path uses fileName, not the adjusted saveName.
                    String newFile = filePath + "/" + fileName;
                    for (CreateFileDialogCallback callback : mCallbacks) {
                        callback.onPathSelected(newFile, false, mFiles);
                    }
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        // Back presses and outside taps don't close the dialog; it closes through the cancel
        // button, which also notifies the callbacks.
        setCancelable(false);
        
        return dialog;
    }

    // Shows the extension and the matching icon for the given file name.
    private void setIcon(String fileName) {
        // The extension comes from the PDF-export flag first, then from the locked-file check,
        // then from the text after the last dot. A trailing dot or a missing dot gives an empty
        // extension. The icon is looked up before the dot is prepended.
        mShowLock = SdkUtils.isXenFile(fileName);
        if (mIsPdfExport) {
            mExtension = "pdf";
        } else if (mShowLock) {
            mExtension = SdkUtils.getActualExtensionOfXenFile(fileName);
        } else {
            int pos = fileName.lastIndexOf(".");
            mExtension = pos > -1 && pos < fileName.length() - 1
                    ? fileName.substring(pos + 1)
                    : "";
        }
        mFileIcon.setImageResource(Utils.getLightResId(mExtension, mShowLock));
        if (mExtension.length() > 0)
            mExtension = "." + mExtension;
        mFileExt.setText(mExtension);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the typed text and a picked folder are saved; everything else is rebuilt from the
        // arguments.
        outState.putString(STATE_FILENAME, mFileNameEntry.getText().toString());
        outState.putString(STATE_FILE_DEST, mFinalPath);
        super.onSaveInstanceState(outState);
    }

    // keeps a retained dialog from being dismissed when its view is destroyed
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private boolean mShowLock = false;
}
