package com.selnenia.ddpsl.dghelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddpsl.dghelper.activity.ShareFileActivity;
import com.selnenia.ddpsl.files.SLFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides from the SDK's allowed-file list whether to share straight away or first show the user
 * which request files were refused.
 */
public class DGHelperInstance {


    /*  Handle the sdk response
        open a dialog on the screen
     */
    public static void handleResponse(List<SLFile> requestFiles, List<SdkFileDescriptor> allowedFiles, final Context context) {
        final List<SdkFileDescriptor> sdkFileDescriptorList = allowedFiles;

        // if all the files are not allowed to update
        //  show the user with appropriate message
        if (requestFiles != null && requestFiles.size() > 0 && (sdkFileDescriptorList == null ||
                ( sdkFileDescriptorList != null && sdkFileDescriptorList.size() == 0))) {
            // Passing null file names makes the dialog show the general no-permission message
            // instead of a list of names.
            showNoPermissionForShareDailog(null, sdkFileDescriptorList, context);
            return;
        }
        //find not allowed files
        List<SLFile> notAllowedFiles = findNoPermissionFiles(requestFiles, sdkFileDescriptorList);

        // Show the user that these files are not allowed to update
        if (notAllowedFiles != null && notAllowedFiles.size() > 0) {
            showNoPermissionForShareDailog(getFileNames(notAllowedFiles), sdkFileDescriptorList, context);
        } else {
            // All the files are allowed to update
            showShareScreen(sdkFileDescriptorList, context);
        }
    }

    /*
        Find not allowed files in the list of request files
     */
    private static List<SLFile> findNoPermissionFiles(List<SLFile> reqFiles, List<SdkFileDescriptor> allowedFiles) {
        List<SLFile> noPerFiles = new ArrayList<>();

        for (SLFile slFile : reqFiles) {
            boolean isPermited = false;
            for (SdkFileDescriptor sdkFileDescriptor : allowedFiles) {
                // The SDK names a descriptor after its file without ".xen" (FileDescriptorMap).
                if (slFile.getFilename().replaceFirst("\\.xen$", "").equalsIgnoreCase(sdkFileDescriptor.getReadFileName())) {
                    isPermited = true;
                }
            }
            if (!isPermited) {
                noPerFiles.add(slFile);
            }
        }
        return noPerFiles;
    }


    /* File names seprated by ","
        If a file have "," in name ,
        it will break
     */
    private static String getFileNames(List<SLFile> noPerFiles) {
        String fileNames = "";
        for (SLFile slFile : noPerFiles) {
            fileNames += slFile.getName() + ",";
        }
        if (fileNames.length() > 0) {
            // Drops the trailing comma added by the last loop pass.
            return fileNames.substring(0, fileNames.length() - 1);
        }
        return null;
    }

    /*   Show not permitted files to user
        User can cancel the dialog
        or
        Proceed with the remaining files
     */
    private static void showNoPermissionForShareDailog(String fileNames, final List<SdkFileDescriptor> sdkFileDescriptorList, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = "";
        message = context.getResources().getString(R.string.no_permission_for_share);
        if (!TextUtils.isEmpty(fileNames)) {
            message = context.getResources().getString(R.string.no_permission_for_files) + fileNames;
        }
        builder.setTitle(context.getResources().getString(R.string.no_permission_for_below_files));
        if (!TextUtils.isEmpty(fileNames)) {
            // Tapping any listed name acts the same as Proceed.
            builder.setItems(fileNames.split(","), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    showShareScreen(sdkFileDescriptorList, context);
                }
            });
        } else {
            // No file names to list, show the general message instead
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Proceeding shares only the allowed descriptors, never the refused files.
                showShareScreen(sdkFileDescriptorList, context);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
        Show share screen
     */
    private static void showShareScreen(List<SdkFileDescriptor> sdkFileDescriptors, Context context) {
        Intent intent = new Intent(context, ShareFileActivity.class);
        // The cast needs the list to be an ArrayList, or it throws ClassCastException. A null list
        // passes through and reaches ShareFileActivity as a null extra.
        intent.putParcelableArrayListExtra(ShareFileActivity.SDK_FILE_DESCRIPTOR_KEY, (ArrayList<? extends Parcelable>) sdkFileDescriptors);
        context.startActivity(intent);
    }


}
