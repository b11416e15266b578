/*
 * Runs the stored-data upgrade check at most once per preferences state. evaluateUpdate returns at
 * once when the evaluated flag is already true. Otherwise it wipes the private DGUpdateHandler
 * preferences and asks Dg25UpgradeHandler to decide, then stores that answer as the flag.
 * Subclasses read and write the same file through getPreferences.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnenia.ddpsl.SecureLifecycleApp;

public class DGUpgradeBaseHandler {

    //preference specific needs
    private final static String SHARED_PREF_KEY = "DGUpdateHandler";
    private static final String PREF_KEY_UPGRADE_EVALUATED = "upgrade_evaluated";
    private static final String KEY_UPGRADE_EVALUATED_25 = "upgrade_25_evaluated";

    protected static SharedPreferences getPreferences() {
           return SecureLifecycleApp.getAppContext().getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    public static void evaluateUpdate() {
        if (isUpgradeEvaluated()) {
            return;
        }

        // The wipe runs before updateEvaluated, so the flags it writes survive and only keys from
        // earlier runs are lost.
        removeOldKeys();
        setUpgradeEvaluated(Dg25UpgradeHandler.updateEvaluated());
    }

    private static void removeOldKeys() {
        getPreferences().edit().clear().commit();
    }


    private static void setUpgradeEvaluated(boolean value) {
        getPreferences().edit().putBoolean(KEY_UPGRADE_EVALUATED_25, value).commit();
    }

    private static boolean isUpgradeEvaluated() {
        boolean value = getPreferences().getBoolean(KEY_UPGRADE_EVALUATED_25, false);
        return value;
    }
}
