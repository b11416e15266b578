/*
 * Collects helpers for the browser screens: date arithmetic, dp and sp conversion, soft-keyboard
 * control, firewall lookup by host, orientation locking, rewriting URLs through an SMA host, SMA
 * error messages and a cookie-based timeout check. The only state they share is the http_auth_pref
 * preferences file, which the credential methods write, read and clear, and the lazily built
 * instance that getTimeInSec needs.
 */
package com.selnenia.ddpsl.web.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLFirewallConfig;
import com.selnenia.ddpsl.settings.SLFirewallUtility;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.web.sma.ISMAResultListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class Utils {

    /**
     * Keys in this file are host:realm and values are username:password, e.g. host h and realm R
     * give the key h:R.
     */
    private static final String HTTP_AUTH_PREF = "http_auth_pref";
    private final static String TAG = "Utils";
    private static Utils myObj;

    private Utils() {
    }

    /**
     * The long cast must come before the multiplications: 30 days is 2,592,000,000 ms, past the
     * int maximum of 2,147,483,647. Whole 24-hour blocks are subtracted, and a negative count
     * gives a future date.
     */
    public static Date getDate(int days) {
        Date date = new Date();
        date.setTime(date.getTime() - (long) days * 24 * 60 * 60 * 1000);
        return date;
    }

    /**
     * Time: epoch seconds
     * @param time1
     * @param time2
     * @return true if both time1 and time2 fall on a same day in the device's local time zone
     */
    public static boolean isDateEqual(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        // Seconds are widened to milliseconds in long arithmetic. Day boundaries follow the
        // default time zone, so 23:59 and 00:01 of the next day differ although they are two
        // minutes apart.
        cal1.setTimeInMillis(time1 * 1000L);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2 * 1000L);
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * @return returns the current time in seconds
     * time passed is Seconds since January 1, 1970 GMT
     */
    public long getTimeInSec() {
        // This is an instance method, so callers go through getInstance; the integer division
        // drops the milliseconds.
        Time now = new Time();
        now.setToNow();
        return now.toMillis(false) / 1000;
    }

    public static Utils getInstance() {
        if (myObj == null)
            myObj = new Utils();
        return myObj;
    }

    /**
     * Converts a dip value to pixels.
     */
    public static float dipToPx(Resources resources, int dip) {
        // E.g. 16 dip on a display of density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    /**
     * @return dpi
     */
    @SuppressWarnings("deprecation")
    public static float pxToDip(Activity context, Resources resources, int pixel) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // densityDpi / 160 is the dp scale; at 480 dpi it is 3, so 300 px gives 100 dp.
        return pixel / (metrics.densityDpi / 160f);
    }

    @SuppressWarnings("deprecation")
    public static float pxToSp(Activity context, Resources resources, int pixels) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // scaledDensity includes the user's font scale; at 3.3, 33 px gives 10 sp.
        return pixels / metrics.scaledDensity;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The fragment must be attached and have a root view, since getActivity() and getView() are
     * dereferenced. Focus is cleared on whichever view holds it in the activity.
     */
    public static void hideKeyboardFromFragment(Fragment fragment, View view) {
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View mView = fragment.getActivity().getCurrentFocus();
        if (mView != null) {
            mView.clearFocus();
        }
        imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Requires an attached fragment with a root view, which is the view the keyboard is requested
     * for.
     */
    public static void showKeyboardOnFragment(Fragment fragment, View view) {
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(fragment.getView(), 0);
    }

    /**
     * Returns the firewall configuration for the URL's host, or for the URL itself when it has no host.
     */
    public static SLFirewallConfig checkForUrlBehindFirewall(String originalUrl, Context context) {
        SLFirewallUtility slFU = new SLFirewallUtility();
        // A string without a scheme, such as h/path, parses with no host, so the whole input
        // becomes the lookup key.
        String host = Uri.parse(originalUrl).getHost();
        host = (host == null) ? originalUrl : host;
        SLFirewallConfig slfwConfig = slFU.firewallForHost(host);

        return slfwConfig;
    }


    /**
     * remove www if present in the dns url fore ex: www.google.com,
     * this will convert it to google.com
     */
    public static String getUriHost(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null && host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    public static void saveHttpAuthUsernamePassword(final Context context, final String host, final String realm, final String username, final String password) {
        SLSharedPreferences httpAuthPrefs = new SLSharedPreferences(context, HTTP_AUTH_PREF, Context.MODE_PRIVATE);
        httpAuthPrefs.edit().putString(host + ":" + realm, username + ":" + password).commit();
    }

    public static String[] getHttpAuthUsernamePassword(final Context context, final String host, final String realm) {
        SLSharedPreferences httpAuthPrefs = new SLSharedPreferences(context, HTTP_AUTH_PREF, Context.MODE_PRIVATE);
        String storedCredentials = httpAuthPrefs.getString(host + ":" + realm, null);
        if (storedCredentials != null) {
            // The limit of two keeps any colon inside the password, and an empty password gives an
            // empty second element. The method returns null when nothing was saved for this host and realm.
            String[] src = storedCredentials.split(":", 2);
            return src;
        }
        return null;
    }

    public static void clearAuthPref(final Context context) {
        SLSharedPreferences httpAuthPrefs = new SLSharedPreferences(context, HTTP_AUTH_PREF, Context.MODE_PRIVATE);
        // Removes every stored host and realm pair at once.
        httpAuthPrefs.edit().clear().commit();
    }


    /**
     * Helper method to lock the device to current orientation.
     */
    public static void lockCurrentOrientation(Activity activity) {

        // The same rotation means portrait on some displays and landscape on others, so the size
        // is compared too. E.g. width greater than height at ROTATION_270 gives reverse landscape,
        // and width not greater at ROTATION_90 gives reverse portrait.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The default covers the two plain landscape cases, wide at ROTATION_0 and wide at
        // ROTATION_90.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (width > height) {
                if (rotation != Surface.ROTATION_0) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                orientation = rotation == Surface.ROTATION_0
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (width > height) {
            if (rotation != Surface.ROTATION_90) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            orientation = rotation == Surface.ROTATION_90
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(orientation);
    }

    public static void unLockOrientation(Activity activity) {
        // Hands orientation back to the sensor, undoing lockCurrentOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Convert the URL to be routed via SMA server
     */
    public static String convertUrlToSMAUrl(final String originalUrl, final String smaHost) {
        // The result starts as the input, so input that URL cannot parse is returned unchanged, as
        // is any parsed scheme other than http or https.
        String sma4teamFormat = originalUrl;
        URL url;
        try {
            url = new URL(originalUrl);
        } catch (MalformedURLException e) {
            Log.d(TAG, originalUrl + " is malformed. " + e.getMessage());
            Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
            return sma4teamFormat;
        }

        String targetHost = url.getHost();
        // A URL already on the SMA host is returned as it is, so it is never wrapped twice.
        if (smaHost.equals(targetHost))
            return originalUrl;

        // The query and the fragment go along with the path.
        String path = url.getFile() + (url.getRef() != null ? "#" + url.getRef() : "");
        if (originalUrl.startsWith("http:")) {
            sma4teamFormat = "https://" + smaHost + "/go/" + targetHost + path;
        } else if (originalUrl.startsWith("https:")) {
            sma4teamFormat = "https://" + smaHost + "/go/" + targetHost + "~ssl" + path;
        }

        return sma4teamFormat;
    }

    /**
     * Get the error string resource id for the SMA errorCode, or -1 for an unknown code
     */
    public static int getSMAErrorStringId(int errorCode) {
        // The eight ISMAResultListener codes map to messages; any other code gives -1.
        int resId = -1;
        switch (errorCode) {
            case ISMAResultListener.GENERIC_ERROR:
                resId = R.string.webbrowser_sma_generic_error;
                break;
            case ISMAResultListener.NETWORK_ERROR:
                resId = R.string.webbrowser_sma_network_error;
                break;
            case ISMAResultListener.REQUEST_NOT_VALID:
                resId = R.string.webbrowser_sma_request_not_valid_error;
                break;
            case ISMAResultListener.SERVER_RESPONSE_INVALID:
                resId = R.string.webbrowser_sma_server_response_invalid_error;
                break;
            case ISMAResultListener.INSUFFICIENT_INFORMATION:
                resId = R.string.webbrowser_sma_insufficient_information_error;
                break;
            case ISMAResultListener.CERTIFICATE_INVALID:
                resId = R.string.webbrowser_sma_certificate_invalid_error;
                break;
            case ISMAResultListener.BAD_CREDENTIALS:
                resId = R.string.webbrowser_sma_credentials_invalid_error;
                break;
            case ISMAResultListener.LICENSE_LIMIT_REACHED:
                resId = R.string.webbrowser_sma_license_limit_reached_error;
                break;
            default:
                resId = -1;
        }
        return resId;
    }

    /**
     * Return true if SMA server for teamID needs to be considered down, based on the
     * "EXTRAWEB_TIMED_OUT" cookie
     */
    public static boolean isTeamIDTimedOut(String teamID) {
        boolean isTeamIDTimedOut = false;

        // The cookie lookup uses https plus the team id as the URL, so cookies stored for that
        // host decide the result.
        String teamUrl = "https://" + teamID;
        CookieManager cm = CookieManager.getInstance();
        String cook = cm.getCookie(teamUrl);
        if (cook != null && cook.contains("EXTRAWEB_TIMED_OUT")) {
            // Cookie pairs are split on semicolons and the first one containing the name is used;
            // e.g. a=1; EXTRAWEB_TIMED_OUT=true yields true.
            String[] cookieVals = cook.split(";");
            String timedOutValue = null;
            for (int i = 0; i < cookieVals.length; i++) {
                if (cookieVals[i].contains("EXTRAWEB_TIMED_OUT")) {
                    timedOutValue = cookieVals[i];
                    break;
                }
            }

            if (timedOutValue != null) {
                String[] nameAndValue = timedOutValue.split("=");
                // A missing value gives false, and parseBoolean accepts only true in any letter
                // case, so =TRUE counts but =yes or =1 does not.
                isTeamIDTimedOut = nameAndValue.length > 1 && Boolean.parseBoolean(nameAndValue[1]);
            }

        }
        return isTeamIDTimedOut;
    }
}
