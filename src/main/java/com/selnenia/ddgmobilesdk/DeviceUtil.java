/*
 * Decides whether the device counts as rooted, unless policy allows a non-genuine OS. It first
 * looks for a Superuser.apk file, then for an su binary in a fixed list of directories, and then
 * tries to run su itself. Whether su can be run gives the final answer whether or not a binary was
 * found.
 */
package com.selnenia.ddgmobilesdk;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

class DeviceUtil {
    private static String TAG = "DeviceUtil";

    /**
     * Returns the first listed directory holding an su file, or null when none does.
     */
    private static String isRootAvailable() {
        AppLogger.debugLog(TAG, "Checking for Root binary");
        String[] pathsToCheck = new String[] {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/",
                "/system/bin/.ext/",
                "/system/usr/we-need-root/"
        };
        for (String path : pathsToCheck) {
            File f = new File(path + "su");
            if(f.exists()) {
                AppLogger.debugLog(TAG, "Root was found here: " + path);
                return path;
            }
        }
        return null;
    }

    /**
     * Starts su, sends an empty line and then exit, and waits for it to finish.
     */
    private static boolean isAccessGiven() {
        Process process = null;
        DataOutputStream os = null;
        int exitCode = -1;

        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.write("".getBytes());
            os.writeBytes("\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            exitCode = process.waitFor();
        } catch (Exception e) {
            // su could not be run: treat as no root access
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // nothing
                }
            }

            if (process != null) {
                // The process is destroyed even after a normal exit, so no su shell is left
                // running.
                process.destroy();
            }

        }
        // exitCode stays -1 when su cannot be started or the exchange throws, so a run that
        // completes counts as access unless su itself exits with -1.
        return exitCode != -1;
    }

    static boolean isDeviceRooted() {
        // A policy allowing a non-genuine OS skips every check.
        if (DdgMobilePolicy.getNonGenuineOsAllowed()) {
            return false;
        }

        // check for /system/app/Superuser.apk before probing for super user permission
        try {
            File superuserFile = new File("/system/app/Superuser.apk");
            if (superuserFile.exists()) {
                AppLogger.warnLog(TAG, "---- Device is rooted.");
                return true;
            }
        } catch (Throwable t) {
            // ignored: fall through to the remaining checks
        }

        // When an su binary is found the answer rests on running su, and when none is found the
        // same probe still runs below.
        if (isRootAvailable() != null) {
            return isAccessGiven();
        }

        if (isAccessGiven()) {
            AppLogger.warnLog(TAG, "---- Device is rooted.");
            return true;
        }

        AppLogger.debugLog(TAG, "---- Device is not rooted.");
        return false;
    }
}
