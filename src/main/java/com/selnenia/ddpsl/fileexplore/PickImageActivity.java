/*
 * Asks the user where to take an image from and hands the outcome back to the caller. The file
 * manager entry delegates to SLAppLauncher.pickImage and forwards its result unchanged; any other
 * entry opens a system content chooser. A chooser result is resolved to a file path by
 * addMediaFile and filtered by extension. addMediaToDoc then decodes it, places the bitmap in
 * static SdkInterface fields and sets the activity result.
 */
package com.selnenia.ddpsl.fileexplore;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.permission.PermissionCallbackImpl;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.privenex.sdk.SdkInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PickImageActivity extends AppCompatActivity implements
        PermissionCallbackImpl.Callback {
    private static final String TAG = "PickImageActivity";
    private static final int REQ_IMG_FROM_GALLERY = 0;
    private static final int REQ_IMG_FROM_FILE_MANAGER = 1;
    /**
     * Request codes for the content chooser; REQ_IMG_FROM_FILE_MANAGER also serves as the dialog
     * row index of the file manager option.
     */
    private static final int IMG_FROM_GALLERY = 2;
    private static final int IMG_OR_VIDEO_FROM_GALLERY = 3;
    /**
     * Lowercase extensions accepted for image-only picks; the extension is lowercased before
     * lookup, so "JPG" matches.
     */
    private static final Set<String> IMAGE_EXTENSIONS;

    private Activity activity;

    private Intent mData;
    private int mReqCode;


    PermissionHelper mPermissionHelper;


    static {
        IMAGE_EXTENSIONS = new HashSet<String>();
        IMAGE_EXTENSIONS.add("png");
        IMAGE_EXTENSIONS.add("jpg");
        IMAGE_EXTENSIONS.add("jpeg");
        IMAGE_EXTENSIONS.add("gif");
        IMAGE_EXTENSIONS.add("bmp");
    }

    public static boolean isPptxDocument() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SLConstants.SLDebug) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
        }
        activity = this;
        // The helper is built with this activity as its permission callback.
        mPermissionHelper = PermissionHelper.getInstance(new PermissionCallbackImpl(this));
        // The chooser dialog is shown at once; no content view is set.
        showImagePickerAlert();
    }

    public void showImagePickerAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(this.getResources().getString(R.string.add_image_from));
        String[] types = this.getResources().getStringArray(R.array.add_image_from_options);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, types);
        // Cancelling through this button finishes without a result, as does dismissing the dialog
        // with back, handled below.
        builder.setNegativeButton(this.getResources().getString(R.string.add_image_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Row 1 is the file manager; any other row opens the content chooser.
                if (item == REQ_IMG_FROM_FILE_MANAGER)
                    SLAppLauncher.getInstance(activity).pickImage(activity, REQ_IMG_FROM_FILE_MANAGER);
                else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    if (isPptxDocument()) {
                        intent.setType("image/*, video/*");
                        startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.filemanager_select_picture_video)), IMG_OR_VIDEO_FROM_GALLERY);
                    } else {
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.filemanager_select_picture_video)), IMG_FROM_GALLERY);
                    }
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Saved for addMediaFile, which reads these fields instead of taking parameters.
        this.mReqCode = requestCode;
        this.mData = data;
        // Chooser results need write storage permission first; if it is missing, it is requested
        // and the method returns without finishing.
        if ((requestCode == IMG_FROM_GALLERY || requestCode == IMG_OR_VIDEO_FROM_GALLERY) &&
                (resultCode == Activity.RESULT_OK)) {
            if (mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(permission.WRITE_EXTERNAL_STORAGE)) {
                mPermissionHelper.request(permission.WRITE_EXTERNAL_STORAGE);
                return;
            } else {
                // The request code here is never the file manager's, so the final else also calls
                // finish.
                addMediaFile();
            }
        }

        // A file manager result is passed on to the caller as is when it is OK.
        if (requestCode == REQ_IMG_FROM_FILE_MANAGER) {

            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            } else finish();
        } else {
            finish();
        }
    }

    /**
     * Chooses the decoder from the MIME type of the extension: "clip.mp4" maps to "video/mp4" and
     * gets a full-screen thumbnail built from the path, while "a.png" maps to "image/png" and is
     * decoded from the stream.
     */
    private void addMediaToDoc(String strVideoPath) {
        Intent intent = new Intent();
        // With a null path the caller gets RESULT_CANCELED.
        if (strVideoPath == null) {
            setResult(Activity.RESULT_CANCELED, intent);
            return;
        }
        FileInputStream fis = null;
        Bitmap theImage = null;
        String mime = null;
        try {
            fis = new FileInputStream(new File(strVideoPath));
            String extension = FilenameUtils.getExtension(strVideoPath);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null && mime.contains("video")) {
                theImage = ThumbnailUtils.createVideoThumbnail(strVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            } else {
                theImage = BitmapFactory.decodeStream(fis);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG,"Failed to create SLFile due to: "+e.getMessage());
        } catch (Exception ex) {
            Log.e(TAG,"Failed to decode file into bitmap: "+ex.getMessage());
        } finally {
            IOUtils.closeQuietly(fis);
        }

        if (theImage != null) {
            // The bitmap travels through a static field, not the intent; strVideoPath is set only
            // for videos, so an image pick clears a path left by an earlier video.
            SdkInterface.sObject = theImage;
            if (mime != null && mime.contains("video")) {
                SdkInterface.strVideoPath = strVideoPath;
            } else {
                SdkInterface.strVideoPath = null;
            }
            intent.putExtra("extra_filename", strVideoPath);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
    }

    @Override
    public void permissionResponse(String requestCode, String message) {
        boolean permissionGranted = false;
        if (message.equalsIgnoreCase("PERMISSION_GRANTED")) {
            permissionGranted = true;
        } else if (message.equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
            permissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's permission result to the helper.
        if (mPermissionHelper != null) {
            mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles the two content chooser request codes, and each branch finishes the activity. With
     * null data it returns early and leaves finishing to onActivityResult.
     */
    private void addMediaFile() {
        if (null == this.mData) return;
        if (mReqCode == IMG_FROM_GALLERY) {
            Uri selectedImage = mData.getData();
            boolean permissionGranted = mPermissionHelper != null;
            permissionGranted = permissionGranted & mPermissionHelper.isPermissionGranted(permission.WRITE_EXTERNAL_STORAGE);
            if (permissionGranted) {
                // here, we need to get the absolute path of the file selected
                String fileSystemImagePath = ImageFilePath.getPath(this, selectedImage);
                if (null != fileSystemImagePath && !fileSystemImagePath.isEmpty()) {
                    String ext = FilenameUtils.getExtension(fileSystemImagePath);
                    // Only image-only picks are filtered: "photo.JPG" passes as "jpg", while
                    // "doc.pdf" shows a toast and sets no result.
                    if (IMAGE_EXTENSIONS.contains(ext.toLowerCase())) {
                        addMediaToDoc(fileSystemImagePath);
                    } else {
                        Toast.makeText(activity, getString(R.string.select_image_files), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            finish();
        } else if (mReqCode == IMG_OR_VIDEO_FROM_GALLERY) {
            boolean permissionGranted = mPermissionHelper != null;
            permissionGranted = permissionGranted & mPermissionHelper.isPermissionGranted(permission.WRITE_EXTERNAL_STORAGE);
            if (permissionGranted) {
                // here, we need to get the absolute path of the file selected
                String fileSystemImagePath = ImageFilePath.getPath(this, mData.getData());
                if (null != fileSystemImagePath && !fileSystemImagePath.isEmpty()) {
                    addMediaToDoc(fileSystemImagePath);
                }
            }
            finish();
        }
    }
}
