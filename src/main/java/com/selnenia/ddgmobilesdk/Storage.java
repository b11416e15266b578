/*
 * Keeps a few SDK-wide settings, an alarm time and a debug SaaS server, in one lazily created
 * preference store named sdk_common.
 */
package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;

/**
 * this class provides common methods to use SharedPreferences <br>
 */
class Storage {

    /* common use preference */
    private static SharedPreferences sPrefs;

    private static SharedPreferences getSharedPreference() {
        if (sPrefs == null) {
            sPrefs = new SdkSharedPreferences("sdk_common");
        }

        return sPrefs;
    }

    /**
     * set alarm time
     */
    static void setAlarmTime(long time) {
        getSharedPreference().edit().putLong("alarmTime", time).commit();
    }

    /**
     * get alarm time
     */
    static long getAlarmTime() {
        // Returns -1 when no alarm time has been stored.
        return getSharedPreference().getLong("alarmTime", -1);
    }

    static void setDebugSaasServer(String server) {
        getSharedPreference().edit().putString("debugSaasServer", server).commit();
    }

    static String getDebugSaasServer() {
        // Returns an empty string when no debug server has been stored.
        return getSharedPreference().getString("debugSaasServer", "");
    }

}
