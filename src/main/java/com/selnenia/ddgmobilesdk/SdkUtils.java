/*
 * Static helpers for the SDK: device and locale identity strings, network and JSON parsing, byte
 * and gzip utilities, file-extension checks, and policy-driven choices of file names and output
 * streams. Most methods read shared state through SdkSession (app context, policy, auth and API
 * providers) and DdgMobilePolicy's NGDS master switch, so they assume the session is set up first.
 * The xen-name helpers feed the NGDS and BFP checks, and these in turn drive
 * predictFileNameForCopy, predictFileNameForNewFile, predictExtensionForZip and
 * openProtectedStreamForZip. The only mutable state is the cached device id.
 */
package com.selnenia.ddgmobilesdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SdkUtils {

    private static final String TAG = "SdkUtils";

    /**
     * Set once by getDeviceSecureId and reused for the rest of the process.
     */
    private static String sDeviceSecureId;

    /**
     * Private so the class is used only through its static methods.
     */
    private SdkUtils() {
    }

    static boolean isEmptyOrNull(String s) {
        return null == s || s.length() == 0;
    }

    static boolean isValidString(String item) {
        return item != null && item.length() > 0;
    }

    /**
     * Besides null, the literal text "null" also maps to "", so callers never show it as a value.
     */
    static String validateString(String value) {
        return value == null || value.equals("null") ? "" : value;
    }

    /**
     * This checks and validates the email format.
     *
     * @param value email to be checked
     * @return true or false
     */
    public static boolean isValidEmail(CharSequence value) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Validate domain name pattern
     *
     * @param value domain name for checking
     * @return boolean validation result
     */
    static boolean isValidDomainName(CharSequence value) {
        return android.util.Patterns.DOMAIN_NAME.matcher(value).matches();
    }

    /**
     * Validate server URL with Pattern.WEB_URL
     *
     * @param value server URL
     * @return boolean validation result
     */
    static boolean isValidServerUrl(String value) {
        return android.util.Patterns.WEB_URL.matcher(value).matches();
    }

    /**
     * Builds a tag in the form language-country, for example "en-US"; with no app context it falls
     * back to Locale.US. A locale with no country gives a trailing dash, such as "en-".
     */
    static String getLocale() {
        Context context = SdkSession.getAppContext();
        Locale locale;

        if (null == context) {
            locale = Locale.US;
            return locale.getLanguage() + "-" + locale.getCountry();
        }

        Configuration config = context.getResources().getConfiguration();
        locale = config.locale;

        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Builds and caches an id shaped as label.platform.MODEL.id, where platform is "Chromebook"
     * when the ARC device-management feature is present, else "Android". Without an app context it
     * becomes MODEL plus a random UUID, and because the value is cached, that id is kept even if a
     * context appears later.
     */
    static String getDeviceSecureId() {
        if (sDeviceSecureId == null) {
            Context context = SdkSession.getAppContext();

            if (context == null) {
                sDeviceSecureId = android.os.Build.MODEL + "." + UUID.randomUUID().toString();
            } else {
                sDeviceSecureId = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() + "."
                        + (context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") ? "Chromebook" : "Android") + ".";

                String deviceImeiStr = null;

                // Before Android M the permission is granted at install time, so the runtime check
                // only runs on M and later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasReadPhoneStatePermission()) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        deviceImeiStr = telephonyManager.getDeviceId();
                    } catch (Throwable e) {
                        // ignore
                    }
                }

                // An id made only of zeros or whitespace, such as "000000000000000", counts as
                // invalid, as does a null one from a missing permission or a thrown call.
                boolean deviceIdValid = null != deviceImeiStr && !deviceImeiStr.replace("0", "").trim().isEmpty();

                // in case if 'deviceImeiStr' is null or empty "android_id" will be used instead.
                deviceImeiStr = deviceIdValid ? deviceImeiStr :
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                sDeviceSecureId += (android.os.Build.MODEL + "." + deviceImeiStr);
            }
        }

        return sDeviceSecureId;
    }

    /**
     * Only called on M or later, where checkSelfPermission exists; it needs a non-null app
     * context.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasReadPhoneStatePermission() {
        Context context = SdkSession.getAppContext();
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Wi-Fi is checked first, then mobile, then whatever network is active, so other transports
     * such as Ethernet still count as connected.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) SdkSession.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiInfo && wifiInfo.isConnected()) return true;

        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null != mobileInfo && mobileInfo.isConnected()) return true;

        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        return null != activeNetInfo && activeNetInfo.isConnected();
    }

    /**
     * Convert json string into map object.
     *
     * @param input json string
     * @return map object
     */
    static Map<String, String> parseJsonAsMap(String input) {
        Map<String, String> result = new HashMap<>();

        try {
            JSONObject json = new JSONObject(input);

            Iterator keyIt = json.keys();

            while (keyIt.hasNext()) {
                String key = (String) keyIt.next();
                result.put(key, json.optString(key));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Falls back to "1.0" when there is no context or the package cannot be found.
     */
    static String getAppVersion() {
        Context context = SdkSession.getAppContext();

        if (context == null) return "1.0";

        PackageInfo pInfo;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0";
        }
        return pInfo.versionName;
    }

    /**
     * For input such as {"code":404,"message":"Not found"} the message becomes "Response: Not
     * found (ErrorCode : 404)". A missing code leaves -1 as the error code, and unparsable JSON
     * leaves both the message and the code empty, though the message is still set to "".
     */
    static void prepareErrorResponseFromJson(Response response, String jsonStr) {
        String msg = "";
        int statusCode = -1;

        try {
            JSONObject obj = new JSONObject(jsonStr);
            String tmpStatus = "";

            try {
                statusCode = obj.optInt("code", statusCode);
                if (null != response) response.setErrorCode(statusCode);
                tmpStatus = statusCode + "";
            } catch (Exception e) {
                // ignore
            }

            msg = String.format("Response: %s (ErrorCode : %s)", validateString(obj.optString("message")), tmpStatus);
        } catch (Throwable e) {
            AppLogger.errorLog(TAG, e.getMessage());
        }

        if (null != response) response.setErrorMessage(msg);
    }

    /**
     * Returns a zero-filled array of length end - start and copies only as many bytes as the
     * source has past start. For example, a 5-byte source with start 2 and end 6 gives 4 bytes,
     * the last of them 0. A negative length gives null.
     */
    static byte[] copyOfRange(byte[] source, int start, int end) {
        byte[] ret;
        int len = end - start;

        if (len < 0) {
            ret = null;
        } else {
            ret = new byte[len];
            System.arraycopy(source, start, ret, 0, Math.min(source.length - start, len));
        }

        return ret;
    }

    /**
     * Returns a compatible file name for path with old XEN extension (.txt.xen, etc). Returns original path if either
     * no extension found or 'extension' is not compatible xen extension.
     *
     * @param path file path
     * @return compatible file name
     */
    public static String getActualFileNameOfXenFile(String path) {
        if (path != null) {
            String extension;
            int index = path.lastIndexOf(".");

            if ((index > -1) && (index == path.length() - 4)) {
                extension = path.substring(index);

                if (FileExt.isXen(extension)) return path.substring(0, index);
            }
        }

        return path;
    }

    /**
     * Extract extension of Xen file.
     *
     * @param path of the file.
     * @return Returns extension only of Xen file without the leading dot, i.e.: "docx".
     */
    public static String getActualExtensionOfXenFile(String path) {
        String original = getActualFileNameOfXenFile(path);
        String extension = "";

        int index = original.lastIndexOf(".");

        if ((index > -1) && (index < original.length() - 1)) {
            extension = original.substring(index + 1);
        }

        return extension;
    }

    static boolean isNgdsCompatibleType(String fileName) {
        if (fileName == null) return false;
        return isNgdsCompatibleExt(getFileExtension(fileName));
    }

    /**
     * Unlike getActualExtensionOfXenFile, this keeps the leading dot, as in ".pdf", and returns
     * null when there is no dot or the dot is last.
     */
    private static String getFileExtension(String fileName) {
        String extension = null;

        int index = fileName.lastIndexOf(".");
        if ((index > -1) && (index < fileName.length() - 1)) {
            extension = fileName.substring(index);
        }

        return extension;
    }

    static boolean isNgdsCompatibleExt(String extension) {
        return (FileExt.isOfficeX(extension) || FileExt.isPdf(extension) || FileExt.isMacro(extension));
    }

    /**
     * The xen extension is removed before the type check, so a wrapped Office or PDF file counts
     * as upgradable only while the NGDS switch allows it.
     */
    static boolean isUpgradableToNgds(String fileName, boolean isPolicyApplied) {
        if (fileName == null || !isNgdsUpgradePolicyActive(isPolicyApplied)) return false;
        String original = getActualFileNameOfXenFile(fileName); // upgradable xen
        return isNgdsUpgradableType(original);
    }

    private static boolean isNgdsUpgradableType(String fileName) {
        return isNgdsCompatibleType(fileName);
    }

    /**
     * True only when policy is applied and the master switch is BOTH or NGDS, so CLOUD_EDITION and
     * other states give false.
     */
    static boolean isNgdsUpgradePolicyActive(boolean isPolicyApplied) {
        if (!isPolicyApplied) return false;

        DdgMobilePolicy.NgdsMasterSwitch masterSwitchState = DdgMobilePolicy.getNgdsMasterSwitch();
        return masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH
                || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.NGDS;
    }

    public static boolean isBfpCompatibleType(String fileName) {
        return isBfpCompatibleExtension(getFileExtension(fileName));
    }

    /**
     * Only the given extension is lowercased, so the policy set is matched in lowercase dotted
     * form, as with ".zip" from predictExtensionForZip. Null extensions and a missing set both
     * give false.
     */
    public static boolean isBfpCompatibleExtension(String extension) {
        if (extension != null) {
            Set<String> bfpExtensions = SdkSession.getSdkSession().getPolicyProvider().getBfpExtensions();

            if (bfpExtensions != null) {
                return bfpExtensions.contains(extension.toLowerCase());
            }
        }

        return false;
    }

    public static boolean isXenFile(String path) {
        if (path != null) {
            int index = path.lastIndexOf(".");

            if ((index > -1) && (index < path.length() - 1)) {
                return FileExt.isXen(path.substring(index));
            }
        }

        return false;
    }

    /**
     * Any xen extension is stripped first, so "a.pdf.xen" counts as a PDF, and the comparison
     * ignores case.
     */
    public static boolean isPdfFile(String path) {
        if (!StringUtils.isNotEmpty(path)) {
            return false;
        }

        String originalPath = getActualFileNameOfXenFile(path);
        int index = originalPath.lastIndexOf(".");
        if (index > -1 && index < originalPath.length() - 1) {
            return ".pdf".equalsIgnoreCase(originalPath.substring(index));
        } else {
            return false;
        }
    }

    /**
     * The stream is closed right away; the answer depends only on whether the wrapper could open
     * the input as a xen container.
     */
    static boolean isPodFile(InputStream is) {
        ZipInputStream zipInputStream = NgdsWrapperHelper.getXenFileAsStream(is);
        IOUtils.closeQuietly(zipInputStream);
        return zipInputStream != null;
    }

    static String extractKeyIdFromPod(InputStream is) {
        try (ZipInputStream zipInputStream = NgdsWrapperHelper.getXenFileAsStream(is)) {
            return zipInputStream != null ? XenFileInputStream.extractKeyId(zipInputStream) : null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Method to gzip-compress an input string.
     *
     * @param input string to be compressed
     * @return empty array if input is empty, otherwise the compressed bytes written so far
     */
    static byte[] gzipData(String input) {
        // Strings are encoded with the platform default charset. Closing the gzip stream in
        // finally writes the gzip trailer before out is read, and after an IOException the bytes
        // written so far are returned.
        if (isEmptyOrNull(input))
            return new byte[]{};

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;

        try {
            gzipOutputStream = new GZIPOutputStream(out);
            InputStream in = new ByteArrayInputStream(input.getBytes());
            IOUtils.copy(in, gzipOutputStream);

        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            IOUtils.closeQuietly(gzipOutputStream);
        }

        return out.toByteArray();
    }

    /**
     * Check if PDF file is protected or not.
     *
     * @param path The path of pdf
     * @return true or false
     */
    static boolean isProtectedPdf(String path, Class inputStreamClass) {
        ReversedLinesFileReader reversedFile = null;
        InputStream is = null;
        String cachedFile = null;
        FileOutputStream fos = null;
        File file = null;
        boolean result = false;
        // read line from bottom of the pdf file
        try {
            // Streams other than a plain FileInputStream hold content that ReversedLinesFileReader
            // cannot read directly, so it is first copied to a temporary .pdf in the NGDS work
            // directory.
            if (null != inputStreamClass && !inputStreamClass.equals(FileInputStream.class)) {
                is = DdgUtils.getInputStream(path, inputStreamClass);
                cachedFile = SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID().toString() + ".pdf";
                file = new File(cachedFile);
                fos = new FileOutputStream(cachedFile);
                IOUtils.copy(is, fos);
                fos.flush();
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
            } else {
                file = new File(path);
            }
            // Reads the file from the end in 512-byte blocks, so only the tail of a large PDF is
            // read.
            reversedFile = new ReversedLinesFileReader(file, 512, "UTF-8");
            String lineFromBottom = reversedFile.readLine();
            // The last line must be %%EOF. The next three lines up are skipped, and the fifth line
            // from the bottom must match a dictionary with a fixed name, a numeric offset and a
            // metadata HMAC value.
            if (lineFromBottom.equalsIgnoreCase("%%EOF")) {
                for (int i = 0; i < 3; i++) {
                    reversedFile.readLine();
                }
                lineFromBottom = reversedFile.readLine();
                Pattern pattern = Pattern.compile("^<</Name \\(DellEntry\\)\\s?/Offset (\\d+)/MetaHmac \\((\\S+)\\)>>");
                Matcher matcher = pattern.matcher(lineFromBottom);
                result = matcher.matches();
                return result;
            }
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            if (null != reversedFile) {
                try {
                    reversedFile.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
            // The temporary copy is removed only when one was made, never the caller's own file.
            if (null != cachedFile) {
                file.delete();
            }
        }
    }

    public static String getCustomSupportDialogText() {
        return SdkSession.getSdkSession().getApiProvider().getCustomSupportDialogText();
    }

    public static String getServerName() {
        return SdkSession.getSdkSession().getAuthProvider().getServerUrl();
    }

    /**
     * Returns the name for a file to be created upon copy of the source file based on set policies and source file name extension.
     */
    public static String predictFileNameForCopy(String sourceFilePath, CipherClass cipher, boolean isPolicyApplied) {
        if (isEmptyOrNull(sourceFilePath)) return "";
        String fileNameWithExtension = new File(sourceFilePath).getName();
        if (!isPolicyApplied) return fileNameWithExtension;
        // The cipher's stream class lets the file be read through its storage mechanism to find
        // its protection state and type.
        BaseFile baseFile = new BaseFile(sourceFilePath, cipher == null ? null : cipher.inputStreamClass);
        baseFile.determineFileType();
        if (baseFile.isProtected()) {
            if (baseFile.isXen) {
                if (isUpgradableToNgds(sourceFilePath, isPolicyApplied)) {
                    return getActualFileNameOfXenFile(fileNameWithExtension);
                }
            }
            return fileNameWithExtension;
        } else {
            DdgMobilePolicy.NgdsMasterSwitch masterSwitchState = DdgMobilePolicy.getNgdsMasterSwitch();
            if (!((masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.NGDS || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH) && (baseFile.isOfficeFile || baseFile.isPdf))) {
                if (!isBfpCompatibleType(sourceFilePath)) {
                    if (masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
                        return fileNameWithExtension + ".xen";
                    }
                }
            }
        }
        return fileNameWithExtension;
    }

    /**
     * Returns the name for a file to be created from scratch based on set policies and extension of it's name
     */
    public static String predictFileNameForNewFile(String newFileName, boolean isPolicyApplied) {
        if (isEmptyOrNull(newFileName)) return "";
        if (!isPolicyApplied) return newFileName;
        DdgMobilePolicy.NgdsMasterSwitch masterSwitchState = DdgMobilePolicy.getNgdsMasterSwitch();
        if ((masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.NGDS || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH) && isNgdsCompatibleType(newFileName)) {
            return newFileName;
        }
        if (isBfpCompatibleType(newFileName)) {
            return newFileName;
        }
        if (masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
            return newFileName + ".xen";
        }
        return newFileName;
    }

    /**
     * Returns extension for creating zip archive (raw or encrypted) according to policy
     * @param isPolicyApplied if policy should be applies or not
     * @return archive file extension
     */
    public static String predictExtensionForZip(boolean isPolicyApplied) {
        if (!isPolicyApplied || isBfpCompatibleExtension(".zip")) {
            return ".zip";
        }

        DdgMobilePolicy.NgdsMasterSwitch masterSwitchState = DdgMobilePolicy.getNgdsMasterSwitch();

        if (masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
            return ".zip.xen";
        }

        return ".zip";
    }

    /**
     * Returns a stream to store zipped content according to policy
     * @param zipFilePath file path for zipped content
     * @param cipherClass data encryption and storage mechanism
     * @param isPolicyApplied if policy should be applied or not
     * @return output stream to write data to chosen container
     * @throws IOException
     */
    public static OutputStream openProtectedStreamForZip(String zipFilePath, Class cipherClass, boolean isPolicyApplied) throws IOException {
        if (!isPolicyApplied) {
            return DdgUtils.getOutputStream(zipFilePath, cipherClass);
        }

        if (isBfpCompatibleExtension(".zip")) {
            return new BfpFileOutputStream(zipFilePath, cipherClass);
        }

        DdgMobilePolicy.NgdsMasterSwitch masterSwitchState = DdgMobilePolicy.getNgdsMasterSwitch();

        if (masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.BOTH ||
                masterSwitchState == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
            return new XenFileOutputStream(zipFilePath, cipherClass, true);
        }

        return DdgUtils.getOutputStream(zipFilePath, cipherClass);
    }
}
