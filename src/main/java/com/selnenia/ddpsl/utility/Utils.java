/*
 * Static helpers for a secure file app: per-host team tokens in one private SLSharedPreferences
 * file, icon choice by file extension, name handling for .xen files and collision-free child names
 * inside an SLFile directory, decrypting SL files to a temp file or byte array through
 * DgFileInputStream, building and collecting content Uris, and fingerprint capability checks. The
 * three token methods and getSMAPreferenceName all use the same preference file name, so a token
 * saved by one is seen or cleared by the others. getNextAvailableChildren returns the requested
 * name when it is free and otherwise hands off to suggestNextName, which probes numbered variants.
 * The fingerprint checks are chained with && in a fixed order (SDK level, hardware, permission,
 * enrolment), so the API 23 calls are skipped on older devices.
 */
package com.selnenia.ddpsl.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Name of the preference file that maps each hostname to its team token; getSMAPreferenceName
     * exposes it so other code can open the same store.
     */
    private static final String SMA_TEAM_ID_PREFERNCE = "sma_team_id_pref";

    public static void saveTeamTokenForHost(Context ctx, String hostname, String teamToken) {
        SharedPreferences.Editor editor = new SLSharedPreferences(ctx, SMA_TEAM_ID_PREFERNCE,
                Context.MODE_PRIVATE).edit();
        // commit() writes synchronously, so the token is stored before this returns; saving again
        // for the same hostname overwrites the earlier token.
        editor.putString(hostname, teamToken).commit();
    }

    public static String getTeamTokenForHost(Context ctx, String hostname) {
        SharedPreferences prefs = new SLSharedPreferences(ctx, SMA_TEAM_ID_PREFERNCE,
                Context.MODE_PRIVATE);
        // Null when no token was saved for this host, or after deleteTeamTokenForAllHosts cleared
        // the store.
        return prefs.getString(hostname, null);
    }

    public static void deleteTeamTokenForAllHosts(Context context) {
        SharedPreferences.Editor editor = new SLSharedPreferences(context, SMA_TEAM_ID_PREFERNCE,
                Context.MODE_PRIVATE).edit();
        // clear() removes every key in this one preference file, which drops the tokens for all
        // hosts but leaves other preference files untouched.
        editor.clear().commit();
    }

    public static final String VAL_PROVISIONING_METHOD_DROPBOX = "DROPBOX";
    public static final String VAL_PROVISIONING_METHOD_BOX = "BOX";
    public static final String VAL_PROVISIONING_METHOD_ONEDRIVE = "ONEDRIVE";
    public static final String VAL_PROVISIONING_METHOD_GOOGLE_DRIVE = "GOOGLE DRIVE";
    /**
     * System feature flag that isChromebook asks the PackageManager about.
     */
    private static final String FEATURE_CHROMEBOOK = "org.chromium.arc.device_management";

    private static final String COUNTRY_US = "United States";
    private static final String COUNTRY_CANADA = "Canada";

    public static final String KEY_REFRESH_TIME = "key_refresh_time";
    public static final String PREF_REFRESH_TIME = "pref_refresh_time";
    public static final String PREF_CLOUD_LOGIN_TIME = "pref_cloud_login_time";
    public static final String KEY_CLOUD_STORAGE_TYPE = "key_cloud_storage_type";
    /**
     * Must match a FileProvider authority declared for the app, or getUriForFile in getUri fails.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.selnenia.securelifecycle.fileprovider";

    /**
     * 60 * 60 * 1000 ms; not final, so any code can reassign it.
     */
    public static long ONE_HOUR_IN_MILLISECONDS = 3600000;
    public static final String ZIP_FILE_EXT = ".zip";
    public static final String KEY_PROVISIONING_METHOD = "PROV_METHOD";
    public static final String KEY_PROVISIONING_ERR_MSG = "ERR_MSG";
    public static final String KEY_PROVISIONING_ROOT_DIR = "PROV_ROOT";
    public static final String KEY_LAUNCH_FROM_SLIDING_MENU = "key_launch_from_sliding_menu";

    /**
     * Starts from the generic icon (locked variant for provisioned files) and swaps it only on an
     * exact, case-sensitive match of the extension without its dot. For example ("docx", true)
     * gives ic_files_doc_light_locked, while ("PDF", false), ("xyz", false) or a null ext give
     * ic_files_other_light.
     */
    public static int getLightResId(String ext, boolean isProvFile) {
        int lightFileTypeResId;
        if (isProvFile) {
            lightFileTypeResId = R.drawable.ic_files_default_light_locked;
        } else {
            lightFileTypeResId = R.drawable.ic_files_other_light;
        }

        if (ext != null) {
            if (ext.equals("cal")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_cal_light_locked : R.drawable.ic_files_cal_light);
            } else if (ext.equals("doc") || ext.equals("docx")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_doc_light_locked : R.drawable.ic_files_doc_light);
            } else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe") || ext.equals("jfif")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_jpg_light_locked : R.drawable.ic_files_jpg_light);
            } else if (ext.equals("mov") || ext.equals("mp4")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_mov_light_locked : R.drawable.ic_files_mov_light);
            } else if (ext.equals("mpp")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_mpp_light_locked : R.drawable.ic_files_mpp_light);
            } else if (ext.equals("pdf")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_pdf_light_locked : R.drawable.ic_files_pdf_light);
            } else if (ext.equals("png")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_png_light_locked : R.drawable.ic_files_png_light);
            } else if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("pps")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_ppt_light_locked : R.drawable.ic_files_ppt_light);
            } else if (ext.equals("rar")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_rar_light_locked : R.drawable.ic_files_rar_light);
            } else if (ext.equals("txt")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_txt_light_locked : R.drawable.ic_files_txt_light);
            } else if (ext.equals("vsd")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_vsd_light_locked : R.drawable.ic_files_vsd_light);
            } else if (ext.equals("xls") || ext.equals("xlsx") || "csv".equals(ext)) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_excel_light_locked
                                : R.drawable.ic_files_excel_light);
            } else if (ext.equals("zip") || ext.equals("zipx")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_zip_light_locked : R.drawable.ic_files_zip_light);
            } else if (ext.equals("mp3")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_mp3_light_locked : R.drawable.ic_files_mp3_light);
            } else if (ext.equals("wav")) {
                lightFileTypeResId =
                        (isProvFile ? R.drawable.ic_files_wav_light_locked : R.drawable.ic_files_wav_light);
            }
        }
        return lightFileTypeResId;
    }

    public static boolean isChromebook(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_CHROMEBOOK);
    }

    /**
     * Uses a default-locale SimpleDateFormat; text after the parsed part is ignored. A bad
     * pattern, null input or unparsable text all return 0, the same value as the epoch instant.
     */
    public static long parseDate(String dateFormat, String nowAsString) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);
            Date date = fmt.parse(nowAsString);
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For .xen names the check runs on the name SdkUtils.getActualFileNameOfXenFile gives back.
     * Matching ignores case: "Archive.ZIP" becomes "archive.zip" and returns true, a bare "zip"
     * returns false, and null returns false.
     */
    public static boolean isZipFile(String dgFileName) {
        if (dgFileName != null) {
            if (SdkUtils.isXenFile(dgFileName)) {
                dgFileName = (SdkUtils.getActualFileNameOfXenFile(dgFileName)).toLowerCase();
            } else {
                dgFileName = dgFileName.toLowerCase();
            }
            if (dgFileName.endsWith(ZIP_FILE_EXT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only the path part: an http URL with path /a/b and query x=1 yields "/a/b". A string
     * that java.net.URL cannot parse, such as one with no protocol, is logged and gives null.
     */
    public static String getPathFromUrl(String url) {
        try {
            URL u = new URL(url);
            return u.getPath();
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

    /**
     * Only str1 is lower-cased, so a match needs str2 already in lower case: ("ABC", "abc") is
     * true but ("abc", "ABC") is false. A null str1 throws; a null str2 gives false.
     */
    public static boolean stringCompare(final String str1, final String str2) {
        String initStr = str1.toLowerCase(Locale.ENGLISH);
        return initStr.equals(str2);
    }

    /**
     * Returns the text after the last match of the splitter, skipping exactly one character past
     * it, so the splitter is treated as one character long. For example ("a.tar.gz", ".") gives
     * "gz", while "file." and "" give null.
     */
    public static String exactPostfix(String dgFileName, String postfixSplitter) {

        if (dgFileName == null || dgFileName.length() < 1 || postfixSplitter == null) {
            return null;
        }

        int splitterPos = dgFileName.lastIndexOf(postfixSplitter);

        // The first test rules out "not found"; the second rules out a splitter in the last
        // position, where substring would return an empty string.
        if (splitterPos > -1 && splitterPos < dgFileName.length() - 1) {
            return dgFileName.substring(splitterPos + 1);
        }

        // Splitter not found, or nothing follows it
        return null;
    }

    /**
     * The isDirectory flag is forwarded as suggestNextName's isSuffixNeeded, so the extension is
     * kept in a suggested name only when it is true. The non-recursive directory search decides
     * whether the name SLFile reports for the child is free.
     */
    public static String getNextAvailableChildren(Context ctx, SLFile parent,
                                                  String fileOrDirectory, boolean isDirectory) {
        SLFile proposedFile = new SLFile(parent, fileOrDirectory);
        String fileName = proposedFile.getName();

        if (parent.searchInDirectory(ctx, fileName, false) == null) {
            return fileName;
        } else {
            return suggestNextName(ctx, parent, fileOrDirectory, isDirectory);
        }
    }

    /**
     * Splits the name into base and extension, then tries base-(1)ext, base-(2)ext and so on,
     * returning the first name the directory search does not find. With "notes.txt" and
     * "notes-(1).txt" taken, the result is "notes-(2).txt" when isSuffixNeeded is true and
     * "notes-(1)" when it is false, since the probe then omits the extension.
     */
    public static String suggestNextName(Context ctx, SLFile parent, String fileOrDirectory,
                                         boolean isSuffixNeeded) {
        String suffix = null;
        String fileName = null;
        String nextAvaibleName = null;


        SLFile proposedFile = new SLFile(parent, fileOrDirectory);
        fileName = proposedFile.getName();


        boolean isXenFile = false;
        if (SdkUtils.isXenFile(fileName)) {
            // For .xen files the base and extension come from the inner name, so the counter lands
            // before the inner extension rather than before ".xen".
            fileName = SdkUtils.getActualFileNameOfXenFile(fileOrDirectory);
            isXenFile = true;
        }
        int lastIndexOfDot = fileName.lastIndexOf(".");

        // lastIndexOf never returns a value at or past the length, so only the "no dot" case takes
        // this branch; the whole name then acts as the base. A leading dot counts: ".hidden" gets
        // base "" and suffix ".hidden", giving "-(1).hidden".
        if (lastIndexOfDot < 0 || lastIndexOfDot >= fileName.length()) {
            suffix = "";
        } else {
            suffix = fileName.substring(lastIndexOfDot);
            fileName = fileName.substring(0, lastIndexOfDot);
            if (isXenFile) {
                // ".xen" is re-added only when the inner name had an extension; an inner name
                // without a dot gets no ".xen" in the suggestion.
                suffix = suffix + ".xen";
            }
        }

        int i = 1;
        String queryAvaibleName = null;
        // At most 1023 candidates are probed, each with its own directory search.
        while (i < 1024) {
            queryAvaibleName = fileName + "-(" + i + ")" + (isSuffixNeeded ? suffix : "");
            if (parent.searchInDirectory(ctx, queryAvaibleName, false) == null) {
                nextAvaibleName = queryAvaibleName;
                break;
            }
            i++;
        }

        return nextAvaibleName.trim();
    }

    /**
     * Get the display file name from Xen File.
     *
     * @return the file name.
     */
    public static String getDisplayNameForXenFile(String slFileName) {
        String dgFileName = SdkUtils.getActualFileNameOfXenFile(slFileName);
        return dgFileName;
    }

    public static Uri getUri(@Nullable File file) {
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return FileProvider.getUriForFile(SecureLifecycleApp.getAppContext(), FILE_PROVIDER_AUTHORITY, file);
            } else {
                return Uri.fromFile(file);
            }
        }

        throw new NullPointerException("file");
    }

    /**
     * Decrypts the specified SL file to temp dir and returns the reference to
     * decrypted temp file. To be called from non-UI thread.
     * <p>
     * NOTE: Don't forget to delete the return file.
     *
     * @param slFilePath SL file to decrypt
     * @return Return decrypted temp file.
     */

    public static File decryptSlFileInTemp(String slFilePath) {
        // The current time in milliseconds is prefixed to the source file's name, so decrypting
        // the same file twice gets different temp names; at time 12345, "report.pdf" becomes
        // "12345report.pdf" in the SLFileMgr temp folder.
        File tmpFile = new File(SLFileMgr.getInstance().getTempFolderPath(), System.currentTimeMillis() + new File(slFilePath).getName());
        // Try-with-resources closes both streams even when the copy throws; on any error the
        // method returns null, and whatever was already written to tmpFile stays on disk.
        try (DgFileInputStream is = new DgFileInputStream(slFilePath);
             FileOutputStream fos = new FileOutputStream(tmpFile)) {
            IOUtils.copy(is, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return tmpFile;
    }

    /**
     * Converts the specified SL file to bytes and returns as byte array. To be
     * called from non-UI thread.
     *
     * @param slFilePath SL file to convert to bytes
     * @return Return byte array.
     */
    public static byte[] getBytesFromSlFile(String slFilePath) {
        // The whole decrypted content is held in memory, so the array is as large as the file; any
        // open or read error returns null instead of partial bytes.
        try (DgFileInputStream is = new DgFileInputStream(slFilePath);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            IOUtils.copy(is, bos);
            bos.flush();
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null intent, otherwise a list that may be empty. When the intent carries
     * ClipData, as with multi-select, only its items are read and getData() is ignored; clip items
     * without a Uri are skipped.
     */
    public static ArrayList<Uri> getUriList(Intent data) {
        ArrayList<Uri> urisInIntent = null;
        if (data != null) {
            urisInIntent = new ArrayList<Uri>();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri iUri = item.getUri();
                    if (iUri != null) {
                        urisInIntent.add(iUri);
                    }
                }
            } else if (data.getData() != null) {
                // Single-item results arrive through getData() only when there is no ClipData.
                urisInIntent.add(data.getData());
            }
        }
        return urisInIntent;
    }

    public static boolean isBiometricPromptEnabled() {
        // BiometricPrompt is available from API 28 (P).
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    public static boolean isSdkVersionSupported() {
        // The fingerprint APIs used below need API 23 (M).
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isHardwareSupported(Context context) {
        FingerprintManagerCompat fingerprintManager =
                FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager =
                FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context) {
        // Checks only the USE_FINGERPRINT permission.
        return (ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.USE_FINGERPRINT) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isFingerPrintSupported(Activity activity) {
        // Full check: the device must support fingerprints and also have at least one enrolled
        // finger.
        return (isSdkVersionSupported() && isHardwareSupported(activity) &&
                isPermissionGranted(activity) && isFingerprintAvailable(activity));
    }

    public static boolean isFingerPrintSupportedDevice(Activity activity) {
        // Same chain without the enrolment step, so it reports device capability even when no
        // finger is enrolled.
        return (isSdkVersionSupported() && isHardwareSupported(activity) &&
                isPermissionGranted(activity));
    }

    public static String getSMAPreferenceName() {
        return SMA_TEAM_ID_PREFERNCE;
    }
}
