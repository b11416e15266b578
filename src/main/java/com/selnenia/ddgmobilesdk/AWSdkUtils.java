/*
 * Static helpers: a private SharedPreferences file named after the class holds the server URL and
 * boolean flags, plus JSON-to-map parsing and string checks. The preferences are opened on first
 * use through SdkSession's app context, which must be available by then. All writes use commit,
 * which writes to disk synchronously before returning.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class AWSdkUtils {
    private static final String TAG = AWSdkUtils.class.getSimpleName();
    private static SharedPreferences sPref = null;

    private static SharedPreferences getSharedPref() {
        if (sPref == null) {
            sPref = SdkSession.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }
        return sPref;
    }

    public static void saveDDPServerUrl(String ddpServerUrl) {
        // Called from the initializer's onPostExecute, so this synchronous write runs on the main
        // thread.
        getSharedPref().edit().putString("AW_DDP_SERVER_URL", ddpServerUrl).commit();
    }

    public static String getDDPServerUrl() {
        return getSharedPref().getString("AW_DDP_SERVER_URL", null);
    }

    public static boolean isDdpServerUrlAvailable() {
        return !TextUtils.isEmpty(AWSdkUtils.getDDPServerUrl());
    }

    /**
     * Each value is read with optString, so numbers, booleans and nested objects become their
     * string forms. Invalid or null input is logged and yields an empty map.
     */
    public static HashMap<String, String> parseJsonAsMap(String jsonInfo) {
        HashMap<String, String> keyValueMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonInfo);
            Iterator<String> keyItr = jsonObject.keys();
            while (keyItr.hasNext()) {
                String key = keyItr.next();
                String value = jsonObject.optString(key);
                keyValueMap.put(key, value);
            }
        } catch (Throwable tr) {
            Log.d(TAG, tr.getMessage());
            Log.d(TAG, "Exception caught : ", tr);
        }

        return keyValueMap;
    }

    public static boolean isEmptyOrNull(String val) {
        return (null == val || val.length() == 0);
    }

    public static boolean isValidEmail(CharSequence target) {
        // target must be non-null for the matcher. isCredentialsAvailable makes sure of this by
        // checking for empty or null first.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void saveBoolForKey(boolean value, String key) {
        getSharedPref().edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolForKey(String key) {
        // A key that was never saved reads as false.
        return getSharedPref().getBoolean(key, false);
    }
}
