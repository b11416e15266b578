package com.selnenia.ddpsl.settings;

import android.content.Context;

import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLConstants;

/**
 * The user's settings that the policy sets: the inactivity timeout in minutes. It is stored in
 * the clear, because the lock timer reads it before the keys are available.
 */
public class SLUserSettings {

    private static final String PREFS = "SLUserSettings";
    private static final String KEY_INACTIVITY_TIMEOUT = "user_inactivity_timeout";

    private static SLUserSettings sInstance;

    public static synchronized SLUserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new SLUserSettings();
        }
        return sInstance;
    }

    public static String getPreferenceName() {
        return PREFS;
    }

    private SLSharedPreferences getPreferences() {
        return new SLSharedPreferences(SecureLifecycleApp.getAppContext(), PREFS, Context.MODE_PRIVATE);
    }

    public int getUserInactivityTimeout() {
        return (int) getPreferences().getLongClear(KEY_INACTIVITY_TIMEOUT,
                SLConstants.DEFAULT_INACTIVITY_TIMEOUT);
    }

    public void setUserInactivityTimeout(int minutes) {
        getPreferences().edit().putLongClear(KEY_INACTIVITY_TIMEOUT, minutes).commit();
    }
}
