/*
 * Rate-limits key access requests per key id by storing the time of the last request in the
 * sdkpref_keyAccess preferences. canRequestKeyAccess only reads that time, so
 * addKeyRequestedTimestamp must be called separately to record a new request.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

class KeyAccessChecker {

    private static SharedPreferences sPrefs;

    private static SharedPreferences getSharedPreference() {
        if (sPrefs == null) {
            sPrefs = new SdkSharedPreferences("sdkpref_keyAccess");
        }
        return sPrefs;
    }

    static Response canRequestKeyAccess(Context context, String keyId, long nowInMillisecs) {

        final long oldValueInMillisecs = getSharedPreference().getLong(keyId, 0);
        // The cooldown is 300,000 ms in debug builds and 172,800,000 ms (two days) otherwise; this
        // int product fits without overflow.
        final long coolDownInMillisec = SdkSession.isDebugCompileMode()
                ? 1000 * 60 * 5     // 5 minutes for debug mode
                : 1000 * 60 * 60 * 24 * 2;

        // A stored value of 0, which is the default for a key id never recorded, always allows the
        // request.
        if ((oldValueInMillisecs == 0) ||
                nowInMillisecs - oldValueInMillisecs >= coolDownInMillisec) {
            return new Response(true, null);
        }
        // Within the cooldown, error 50034 carries the time of the next allowed request, formatted
        // in the default locale and time zone. For example, a request one day after the last one
        // in a release build reports the last time plus two days.
        final Response response = new Response(50034);
        response.setResponseData(getDateInString(oldValueInMillisecs + coolDownInMillisec));
        return response;
    }

    static void addKeyRequestedTimestamp(Context context, String keyId, long currentTimeMillis) {
        getSharedPreference().edit().putLong(keyId, currentTimeMillis).apply();
    }

    private static String getDateInString(final long dateMillis) {
        if (dateMillis != 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            return format.format(new Date(dateMillis));
        }
        return "";
    }
}
