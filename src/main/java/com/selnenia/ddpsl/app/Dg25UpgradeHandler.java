/*
 * Decides from the saved app version whether stored data must be upgraded, then carries the
 * upgrade out in two phases tracked by flags in the shared upgrade preferences. updateEvaluated
 * compares the saved version with fixed codes and sets the upgrade, before-PIN, after-PIN and
 * skip-PIN flags plus a from-v20 flag. sweepDataForUpgrade runs one phase on a background thread
 * behind a progress dialog. Before the PIN it upgrades the secured preferences. After it, it sets
 * up security from the stored username and PIN, rewrites every file under the root, empties the
 * cloud folders and clears the security preferences. The outcome reaches the caller through
 * OnUpgradeStatusListener.
 */
package com.selnenia.ddpsl.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Dg25UpgradeHandler extends DGUpgradeBaseHandler {
    /**
     * Receives one call per completed sweep, on the main thread, telling whether every step
     * succeeded.
     */
    public interface OnUpgradeStatusListener {
        void upgradeSuccessful();
        void upgradeFailed();
    }

    /**
     * Subfolder of the file manager's temp folder where rewritten files and backups are staged;
     * its path is kept in sTempDirPath.
     */
    private static final String TEMP_FOLDER = "temp_upgrade";
    /**
     * Keys inside the file from getPreferences; a missing boolean reads as false and a missing
     * string as empty.
     */
    private static final String KEY_UPGRADE_NEEDED = "upgrade_needed";
    private static final String KEY_UPGRADE_FROM_V20 = "from_v20";
    private static final String KEY_UPGRADE_AFTER_PIN = "upg_after_pin";
    private static final String KEY_UPGRADE_BEFORE_PIN = "upg_before_pin";
    private static final String KEY_PIN_SETUP_SKIP = "skip_pin";
    private static final String KEY_STORED_MASTERKEY = "x_master";
    private static final String KEY_STORED_PIN = "x_pin";
    private static final String KEY_STORED_USERNAME = "x_user";
    private static final String KEY_IS_SAAS = "x_saas";
    private static final String KEY_RESTRICTED_PARAM = "x_res_param"; // Will save server url or install url

    /**
     * Reads the saved version code from the default preferences, and with none saved (0) writes
     * nothing. It returns true in every case, which the base class stores as evaluated. Example
     * off prod: 2000000 is below 2120501, so the four upgrade flags become true, but it is above
     * 1920100, so from-v20 stays false. 1920100 makes both true.
     */
    public static boolean updateEvaluated() {
        boolean upgradeNeeded = false;
        boolean isUpgradeV20 = false;
        boolean bRet = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SecureLifecycleApp.getAppContext());
        int lastSavedVersionCode = pref.getInt("version", 0);
        if (lastSavedVersionCode > 0) {
            // On prod both codes are 40: 39 sets both flags, while 40 sets only from-v20, since 40
            // < 40 fails but 40 <= 40 holds.
            if (SLConstants.ProdServer) {
                if (lastSavedVersionCode < VERSION_CODE_v25_PROD) {
                    upgradeNeeded = true;
                }
                if (lastSavedVersionCode <= VERSION_CODE_v20_PROD) {
                    isUpgradeV20 = true;
                }
            } else {
                if (lastSavedVersionCode < VERSION_CODE_v25_RELEASE) {
                    upgradeNeeded = true;
                }
                if (lastSavedVersionCode <= VERSION_CODE_v20_RELEASE) {
                    isUpgradeV20 = true;
                }
            }
            Dg25UpgradeHandler.setUpgradeNeeded(upgradeNeeded);
            Dg25UpgradeHandler.setUpgradeBeforePinNeeded(upgradeNeeded);
            Dg25UpgradeHandler.setUpgradeAfterPinNeeded(upgradeNeeded);
            Dg25UpgradeHandler.setSkipPin(upgradeNeeded);

            Dg25UpgradeHandler.setUpgradeFromV20(isUpgradeV20);
        }

        return bRet;
    }

    public static int VERSION_CODE_v25_PROD = 40;
    public static int VERSION_CODE_v25_RELEASE = 2120501;
    public static int VERSION_CODE_v20_PROD = 40;
    public static int VERSION_CODE_v20_RELEASE = 1920100;

    /**
     * Each setter uses commit, which writes synchronously, so the value is stored before the call
     * returns.
     */
    public static void setUpgradeNeeded(boolean value) {
        getPreferences().edit().putBoolean(KEY_UPGRADE_NEEDED, value).commit();
    }

    public static boolean isUpgradeNeeded() {
        boolean value = getPreferences().getBoolean(KEY_UPGRADE_NEEDED, false);
        return value;
    }

    private static void setUpgradeFromV20(boolean value) {
        getPreferences().edit().putBoolean(KEY_UPGRADE_FROM_V20, value).commit();
    }

    private static boolean isUpgradeFromV20() {
        boolean value = getPreferences().getBoolean(KEY_UPGRADE_FROM_V20, false);
        return value;
    }

    public static void setUpgradeBeforePinNeeded(boolean value) {
        getPreferences().edit().putBoolean(KEY_UPGRADE_BEFORE_PIN, value).commit();
    }

    public static boolean isUpgradeBeforePinNeeded() {
        boolean value = getPreferences().getBoolean(KEY_UPGRADE_BEFORE_PIN, false);
        return value;
    }

    public static void setUpgradeAfterPinNeeded(boolean value) {
        getPreferences().edit().putBoolean(KEY_UPGRADE_AFTER_PIN, value).commit();
    }

    public static boolean isUpgradeAfterPinNeeded() {
        boolean value = getPreferences().getBoolean(KEY_UPGRADE_AFTER_PIN, false);
        return value;
    }

    public static void setSkipPin(boolean value) {
        getPreferences().edit().putBoolean(KEY_PIN_SETUP_SKIP, value).commit();
    }

    public static boolean isSkipPin() {
        boolean value = getPreferences().getBoolean(KEY_PIN_SETUP_SKIP, false);
        return value;
    }

    /**
     * Master key, PIN and username are held here as strings until the after-PIN sweep reads them.
     * That sweep blanks the PIN and the master key once they have been used.
     */
    public static void setMasterKey(String value) {
        getPreferences().edit().putString(KEY_STORED_MASTERKEY, value).commit();
    }

    public static String getMasterKey() {
        String value = getPreferences().getString(KEY_STORED_MASTERKEY, "");
        return value;
    }

    public static void setPin(String value) {
        getPreferences().edit().putString(KEY_STORED_PIN, value).commit();
    }

    public static String getPin() {
        String value = getPreferences().getString(KEY_STORED_PIN, "");
        return value;
    }

    public static void setUsername(String value) {
        getPreferences().edit().putString(KEY_STORED_USERNAME, value).commit();
    }

    public static String getUsername() {
        String value = getPreferences().getString(KEY_STORED_USERNAME, "");
        return value;
    }
    public static void setIsSaas(boolean value) {
        getPreferences().edit().putBoolean(KEY_IS_SAAS, value).commit();
    }

    public static boolean isSaas() {
        return getPreferences().getBoolean(KEY_IS_SAAS, false);
    }

    public static void setServerOrInstallId(String value) {
        getPreferences().edit().putString(KEY_RESTRICTED_PARAM, value).commit();
    }

    public static String getServerOrInstallId() {
        String value = getPreferences().getString(KEY_RESTRICTED_PARAM, "");
        return value;
    }

    /**
     * The activity must be a SecureLifecycleActivity, because onPostExecute casts it. A null
     * activity returns without notifying the listener.
     */
    @SuppressLint("StaticFieldLeak")
    public static void sweepDataForUpgrade(final Activity activity, final boolean beforePinEnter,
                                           final OnUpgradeStatusListener upgradeListener) {
        if (activity == null) {
            return;
        }


        // The dialog cannot be cancelled by back or outside touches, so it stays up until
        // onPostExecute dismisses it.
        final ProgressDialog pd = new ProgressDialog(activity);
        AsyncTask<Void, Void, Boolean> asyncTasks = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                pd.setTitle(activity.getString(R.string.busy_wait_message));
                pd.setMessage(activity.getString(R.string.enhansing_security_msg));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Before the PIN is entered, only the secured preferences are upgraded. Any
                // exception is printed and reported as a failure.
                if (beforePinEnter) {
                    try {
                        SLSecurityMgrInternal.getInstance().upgradeSecuredPrefsV25(isUpgradeFromV20());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {

                    // The after-PIN phase returns false at the first failing step among the
                    // secondary master key and security generation from the stored PIN.
                    SdkSession.initializeSdk(SecureLifecycleApp.getAppContext(), getUsername());
                    try {
                        SDKSecurityHelper.setSecondaryMasterKey();
                    } catch (IllegalStateException e) {
                        return false;
                    }
                    if (!SecurityMgr.generateSecurity(getPin())) {
                        return false;
                    }
                    // The stored PIN is blanked only after security generation succeeded, so a
                    // failed run still has it for another attempt.
                    setPin("");
                    try {
                        // sTempDirPath must be set before the sweep, because sweepFile builds
                        // every staging and backup path from it. A wrapped error from any file
                        // fails the phase, and files already rewritten stay rewritten.
                        File temp = new File(SLFileMgr.getInstance(SecureLifecycleApp.getAppContext()).getTempFolderPath(), TEMP_FOLDER);
                        temp.mkdirs();
                        sTempDirPath = temp.getAbsolutePath();
                        sweepDirectory(SLFileMgr.getInstance().getRootPath());
                    } catch (Throwable t) {
                        return false;
                    }
                    // The master key is blanked only after the whole file sweep succeeded.
                    setMasterKey("");

                    // Each cloud root is handled separately, and deleteCloudDir swallows its own
                    // errors, so none of these calls can fail the phase.
                    deleteCloudDir(SLFileMgr.getInstance().getBoxRootAbsolutePath());
                    deleteCloudDir(SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox business"));
                    deleteCloudDir(SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox personal"));
                    deleteCloudDir(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"));
                    deleteCloudDir(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive business"));
                    deleteCloudDir(SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());

                    // Every key in the DdpslSecurity preferences is cleared as the last step.
                    SLSharedPreferences pref = new SLSharedPreferences(SecureLifecycleApp.getAppContext(), "DdpslSecurity", Context.MODE_PRIVATE);
                    pref.edit().clear().commit();
                }
                // True when every step above finished.
                return true;
            }

            // Deletes the folder recursively and recreates it empty, but only if it existed; a
            // missing folder stays missing.
            private void deleteCloudDir(String rootPath) {
                try {
                    File cloudDir = new File(rootPath);
                    if (cloudDir.exists()) {
                        FileUtils.deleteDirectory(cloudDir);
                        cloudDir.mkdirs();
                    }
                } catch (Throwable t) {}
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The dialog is dismissed only while the activity is still active, but the
                // listener is told the result either way.
                if (((SecureLifecycleActivity) activity).isActvityActive()) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                if (upgradeListener != null) {
                    if (result) {
                        upgradeListener.upgradeSuccessful();
                    } else {
                        upgradeListener.upgradeFailed();
                    }
                }
            }
        };
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        asyncTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Written by the after-PIN phase before sweepDirectory starts; sweepFile reads it for every
     * file.
     */
    private static String sTempDirPath = null;
    /**
     * Walks the tree depth first, handing each plain file to sweepFile and recursing into
     * everything else. A RuntimeException from any file stops the walk and reaches doInBackground.
     */
    private static void sweepDirectory(String path) {
        SLFile root = new SLFile(path);
        root.listFiles();
        for (File file : new SLFile(path).listFiles()) {
            if (file.isFile()) {
                sweepFile(file);
            } else {
                sweepDirectory(file.getAbsolutePath());
            }
        }
    }

    private static void sweepFile(File file) {

        // The staging folder is flat, but each file is moved back into place before the next one
        // starts, so equal names in different folders do not collide.
        File tempfile = new File(sTempDirPath, file.getName());
        BufferedOutputStream os = null;
        InputStream is = null;
        try {
            // Files isXenFile accepts are read as they are, and other files are read through the
            // old cipher only when upgrading from v20. Any remaining file is left untouched.
            // Whatever is read is written to the staging copy through DgFileOutputStream.
            if (SdkUtils.isXenFile(file.getName())) {
                is = new FileInputStream(file);
            } else if (isUpgradeFromV20()) {
                is = new DgFileInputStream(file.getAbsolutePath(), SLSecurityMgrInternal.getInstance(SecureLifecycleApp.getAppContext()).getOldDCipher());
            } else {
                IOUtils.closeQuietly((OutputStream)null);
                IOUtils.closeQuietly((InputStream)null);
                return;
            }
            os = new BufferedOutputStream(new DgFileOutputStream(tempfile));
            IOUtils.copy(is, os);
            os.flush();
        } catch (Throwable t) {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            throw new RuntimeException(t);
        }

        // Streams are closed before the original is moved aside and the temp file moved in, so
        // the temp file is complete and no handles remain open.
        IOUtils.closeQuietly(os);
        IOUtils.closeQuietly(is);
        // Commons IO moveFile refuses an existing destination, so the original is first moved
        // aside as name.orig in the staging folder. The backup is deleted once the rewritten file
        // is in place.
        File backup = new File(sTempDirPath, file.getName() + ".orig");
        try {
            FileUtils.moveFile(file, backup);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            FileUtils.moveFile(tempfile, file);
            backup.delete();
        } catch (IOException e) {
            try {
                // If moving the rewritten file in fails, the original is moved back before
                // rethrowing, so the source path still holds the old content.
                FileUtils.moveFile(backup, file);
            } catch (IOException ignored) {
            }
            throw new RuntimeException(e);
        }
    }
}
