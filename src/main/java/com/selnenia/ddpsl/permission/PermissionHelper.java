package com.selnenia.ddpsl.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * This is helper to perform complete activity permission operation.
 */
public class PermissionHelper implements IActivityPermissionResult {

    //Permission Request code
    private static final int REQUEST_PERMISSIONS = 1999;

    //On response, these values are set corresponding to user action
    public static final String RESPONSE_NO_PERMISSION_NEEDED = "NO_PERMISSION_NEEDED";
    /**
     * These strings are passed to onPermissionResult. PermissionCallbackImpl compares them
     * ignoring case.
     */
    public static final String RESPONSE_PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static final String RESPONSE_PERMISSION_DECLINED = "PERMISSION_DECLINED";
    public static final String RESPONSE_PERMISSION_DENIED_PERMANENTLY = "PERMISSION_DENIED_PERMANENTLY";

    //Standard permission supported by Application
    public static final String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String CONTACTS_PERMISSION = Manifest.permission.GET_ACCOUNTS;
    public static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Kept as an Activity because ActivityCompat.requestPermissions needs one.
     */
    private Activity mContext;
    private IPermissionRequester mPermissionRequester;

    /**
     * Throws unless the activity implements IPermissionRequester. Results then go back to the
     * activity itself.
     */
    private PermissionHelper(Activity context){
        mContext = context;
        if(!(mContext instanceof  IPermissionRequester)) {
            throw new IllegalArgumentException("Activity must implement IPermissionRequester");
        }
        mPermissionRequester = (IPermissionRequester)mContext;
    }

    /**
     * Makes a new helper on every call. The request code is a fixed constant, so any helper with
     * the same requester can handle the result.
     */
    public static PermissionHelper getInstance(Activity context){
        return new PermissionHelper(context);
    }

    /**
     * Casts getContext() to Activity. A context that is not an Activity throws ClassCastException
     * here.
     */
    private PermissionHelper(IPermissionRequester callback){
        mContext = (Activity) callback.getContext();
        mPermissionRequester = callback;
    }


    public static PermissionHelper getInstance(IPermissionRequester callback){
        return new PermissionHelper(callback);
    }

    /**
     * Checks whether the permission is currently granted.
     * @param permission
     * @return
     */
    public boolean isPermissionGranted(String permission) {
        if(mContext == null || permission == null) {
            return false;
        }
        return (ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks whether the permission is currently not granted.
     * @param permission
     * @return
     */
    public boolean isPermissionDeclined(String permission) {
        if(mContext == null || permission == null) {
            return false;
        }
        return (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * This method can determine if user has (by checking box for never ask again) or not (by clicking decline button on permission popup).
     * If activity entity provide implementation of ON_RESUME method, it can catch user action by calling following
     * // if permission is declined and isPermissionPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) then activity entityis responsible
     //  to handle by launching corresponding dialog
     * @param permission
     *
     * @return true - if permission is declined by user.
     *          else false.
     */
    public boolean isPermissionPermanentlyDenied(String permission) {
        // shouldShowRequestPermissionRationale is also false before the permission has ever been
        // requested. So true here means a permanent denial only when checked right after a denial.
        if(mContext == null || permission == null) {
            return false;
        }
        //If user choose NEVER ASK AGAIN, then shouldShowRequestPermissionRationale return FALSE (Refer onRequestPermissionsResult).
        boolean isPermissionDeniedPermanently = !ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission);
        return isPermissionDeniedPermanently;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:{
                // Only the first permission and the first grant result are examined. request()
                // always asks for a single permission.
                if(permissions != null && (permissions.length > 0) ){String permission = permissions[0];
                    if (verifyPermissions(grantResults)) {
                        mPermissionRequester.onPermissionResult(permission, RESPONSE_PERMISSION_GRANTED);
                    } else {
                        if(permission == null){
                            return;
                        }
                        if (isPermissionPermanentlyDenied(permission)) {
                            mPermissionRequester.onPermissionResult(permission, RESPONSE_PERMISSION_DENIED_PERMANENTLY);
                        } else {
                            // If the permission is neither permanently denied nor declined, no
                            // callback is made.
                            if (isPermissionDeclined(permission)) {
                                mPermissionRequester.onPermissionResult(permission, RESPONSE_PERMISSION_DECLINED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for this helper's request code and a match with the first entry, ignoring case.
     * permissions must be non-null.
     */
    public boolean containsPermission(int requestCode,String permissions[], String permission) {
        if(permission == null){
            return false;
        }
        if (requestCode == REQUEST_PERMISSIONS && permissions.length > 0) {
            return permission.equalsIgnoreCase(permissions[0]);
        }
        return false;
    }

    /**
     * Enable update based on grantResult of activity permission dialog.
     * @param grantResults
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults == null) {
            return false;
        }
        if(grantResults.length < 1){
            return false;
        }

        // Only the first result counts. Any further results are ignored.
        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public void request(String permission) {
        if(permission == null){
            return;
        }
        // Before API 23 permissions are granted at install time. The requester is told at once
        // that none is needed, without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(mContext, new String[]{permission}, REQUEST_PERMISSIONS);
        } else {
            mPermissionRequester.onPermissionResult(permission, RESPONSE_NO_PERMISSION_NEEDED);
        }
    }

    /**
     * Opens this app's system details page. ACTION_APPLICATION_DETAILS_SETTINGS takes a "package:"
     * URI naming the app.
     */
    public static void openSettingsScreen(Context context){
        if(context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }
}
