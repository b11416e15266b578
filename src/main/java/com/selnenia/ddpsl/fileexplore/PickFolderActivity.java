/*
 * Lets the user choose a destination through a CreateFileDialogFragment, then either returns that
 * path to the caller or copies content from a picked URI into it. onPathSelected leads to onOK,
 * which sets the result and finishes. onSingleFileSelection leads to saveFile on a background
 * thread. Both continue only after validateDDPEncryption succeeds; otherwise onActivityResult
 * resumes on request code 121 and uses mPendingUri to tell a pending copy from a plain path pick.
 * Both fields are kept in the saved instance state, so this survives recreation.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.fileexplore.activity.FileSelectionActivity;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.privenex.sdk.IUserCustomActivity.CUSTOM_TYPE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PickFolderActivity extends AppCompatActivity implements
        CreateFileDialogFragment.CreateFileDialogCallback,
        FileSelectionActivity.Callback {
    private static final String TAG = PickFolderActivity.class.getSimpleName();

    /**
     * The chosen path; onOK returns it and saveFile uses it as the target folder.
     */
    private String mPath;
    /**
     * Non-null only while a copy waits for session validation; it is cleared when the copy starts
     * or when a plain path is chosen.
     */
    private Uri mPendingUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values written in onSaveInstanceState after the activity is recreated.
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString("key_path");
            mPendingUri = savedInstanceState.getParcelable("key_pending_uri");
        }
        // Outside debug builds, FLAG_SECURE keeps the window out of screenshots.
        if (!SLConstants.SLDebug) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.file_main);

        String fileName = getIntent().getStringExtra("key_file_path");
        // The extra is an enum ordinal used as an index into values(), so the sender must use the
        // same enum order, and an out-of-range value throws. A missing extra means SAVEAS.
        int cType = getIntent().getIntExtra("key_polaris_action", CUSTOM_TYPE.SAVEAS.ordinal());
        CUSTOM_TYPE customType = CUSTOM_TYPE.values()[cType];

        ((RelativeLayout) findViewById(R.id.offline_notice)).setVisibility(View.GONE);
        CreateFileDialogFragment createFilefragment;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the dialog fragment already exists, so it is reused rather than shown
        // twice; either way the callback is attached again below.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        ft.addToBackStack(null);
        if (prev == null) {
            Bundle bundle = new Bundle();
            ArrayList<SLFile> files = new ArrayList<SLFile>();
            bundle.putSerializable("files", files);
            bundle.putString("fileName", fileName);
            bundle.putBoolean("pdfexport", customType.equals(CUSTOM_TYPE.PDFEXPORT));
            // SAVE and SAVEAS ask the dialog to create a file, while PDFEXPORT sets only the
            // pdfexport flag.
            boolean isCreateFile = customType.equals(CUSTOM_TYPE.SAVE) || customType.equals(CUSTOM_TYPE.SAVEAS);
            bundle.putBoolean("createfile", isCreateFile);
            createFilefragment = CreateFileDialogFragment.newInstance(bundle);
            createFilefragment.show(ft, "dialog");
        } else {
            createFilefragment = (CreateFileDialogFragment) prev;
        }

        createFilefragment.addCallback(this);
    }

    public void onOK() {
        Intent data = new Intent();
        // The caller gets the path both as converted by getRelativePath and as given, plus the
        // file's cloud encryption flag.
        data.putExtra("extra_filename", SLFileMgr.getInstance().getRelativePath(mPath));
        data.putExtra("key_new_file", mPath);
        SLFile file = new SLFile(mPath);
        data.putExtra("key_is_protected", file.isCloudEncryptionON());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onPathSelected(String path, boolean createItem, List<String> selectedFilePath) {
        mPath = path;
        // A null pending URI marks this as a plain path pick, so a later 121 result calls onOK.
        mPendingUri = null;

        if (validateDDPEncryption()) {
            onOK();
        }
    }

    @Override
    public void onSingleFileSelection(FileSelectionActivity.SelectOperation operation, String filePath, Bundle arguments) {
        if (operation.equals(FileSelectionActivity.SelectOperation.SELECT)) {
            mPath = filePath;
            // Stored before validation so onActivityResult can start the copy if validation
            // completes there.
            mPendingUri = (Uri) arguments.getParcelable("image_uri");
            if (validateDDPEncryption()) {
                // The copy runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = (Uri) arguments.getParcelable("image_uri");
                        saveFile(uri);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onMultipleFileSelection(List<SLFile> filePaths, boolean allChecked, Bundle arguments) {

    }

    private void saveFile(Uri uri) {


        // Without read permission on the URI the copy is skipped silently.
        if (checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            String filename = getFileName(uri);
            // The name comes from the provider, so the target must stay within mPath; with mPath
            // "/d/f", a name "../x" resolves to "/d/x" and is rejected.
            String targetPath = mPath + "/" + filename;
            if (!isInsideFolder(mPath, targetPath)) {
                throw new IOException("Invalid file name: " + filename);
            }
            DgFileOutputStream fosstream = new DgFileOutputStream(targetPath);
            bos = new BufferedOutputStream(fosstream, 1024 * 64);

            InputStream instream = getContentResolver().openInputStream(uri);
            if (instream != null) {
                bis = new BufferedInputStream(instream, 1024 * 64);
                final byte[] buffer = new byte[1024 * 64];
                int len;
                // Copies in 64 KB chunks until read returns -1 at end of stream.
                while ((len = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, "Exception while saving file to " + mPath + "  " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Compares canonical paths, which resolves "..". The trailing separator stops a sibling prefix
     * from matching: base "/a/b/" rejects "/a/bc/x", which a bare "/a/b" would accept.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Queries the provider only for content URIs; when that yields no name the fallback below
     * applies, and a null URI gives null.
     */
    private String getFileName(Uri uri) {
        String result = null;
        // For a non-content URI, the last path segment is used as the name.
        if (uri != null && "content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // The provider's display name column is taken as the file name.
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing column or an empty cursor leaves result null for the fallback.
                    if (index >= 0 && cursor.moveToFirst()) {
                        result = cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null && uri != null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }


    @Override
    public void onCanceled() {
        // Cancelling the dialog finishes with RESULT_CANCELED and no data.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_path", mPath);
        outState.putParcelable("key_pending_uri", mPendingUri);
    }

    private boolean validateDDPEncryption() {
        // Request code 121 is the one onActivityResult handles to resume after validation.
        return SdkSession.validateSession(this, 121, AWAuthHelper.getInstance().getAuthProvider()).isSuccess();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 121: {
                if (resultCode == Activity.RESULT_OK) {
                    // A pending URI means content is waiting to be copied; otherwise the path pick
                    // completes through onOK.
                    if (mPendingUri != null) {
                        final Uri uri = mPendingUri;
                        mPendingUri = null;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveFile(uri);
                            }
                        }).start();
                    } else {
                        onOK();
                    }
                } else {
                    // A failed validation finishes without calling setResult, so the caller
                    // receives RESULT_CANCELED.
                    finish();
                }
                break;
            }

        }
    }
}
