/*
 * Small static helpers for Android runtime permissions: checking a grant, reading a request
 * result, detecting a permanent denial and opening the app's settings page. A null argument gives
 * false, or returns early in openSettingsScreen.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

class PermissionHelper {

    public interface PermissionResponseCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public static boolean isPermissionGranted(String permission) {
        if (permission == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(SdkSession.getAppContext(),
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first entry is examined, so this fits requests for a single permission; an empty
     * array counts as not granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }
        return (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Declined with no rationale to show is treated as permanent. This also holds before the first
     * request, when no rationale is offered yet.
     */
    public static boolean isPermissionPermanentlyDenied(String permission, Activity hostActivity) {
        if (hostActivity == null || permission == null) {
            return false;
        }
        return isPermissionDeclined(permission, hostActivity)
                && !ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, permission);
    }

    public static boolean isPermissionDeclined(String permission, Activity activity) {
        if (activity == null || permission == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static void openSettingsScreen(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the details screen at this app's own entry.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

}
