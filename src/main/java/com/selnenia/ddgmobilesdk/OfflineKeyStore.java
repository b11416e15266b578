package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide store of generated key IDs, keyed by work ID, waiting to be escrowed.
 */
class OfflineKeyStore {
    private static volatile OfflineKeyStore sSelfInstance;
    private static SharedPreferences sGenKeyPrefs;

    /**
     * The synchronized null check means only the first caller creates the instance and its
     * preferences.
     */
    private static synchronized void createSelfInstance() {
        if (sSelfInstance == null) {
            sGenKeyPrefs = new SdkSharedPreferences("sdkpref_genKeys");
            sSelfInstance = new OfflineKeyStore();
        }
    }

    public static OfflineKeyStore getInstance() {
        if (sSelfInstance == null) {
            createSelfInstance();
        }
        return sSelfInstance;
    }

    public void saveGeneratedKey(String workId, String key) {
        // save a key to shared preference using the work-id of that operation as key and the
        // key-id for the generated key as value
        // Todo : Encrypt using Ingress key as key and IV.
        if (null != sGenKeyPrefs) {
            sGenKeyPrefs.edit().putString(workId, key).apply();
        }
    }

    public Map<String, String> getAllGeneratedKeys() {
        Map<String, String> allKeys = new HashMap<>();
        if (null != sGenKeyPrefs) {
            // Todo : Decrypt using Ingress key and IV.
            Map<String, ?> values = sGenKeyPrefs.getAll();
            // This unchecked cast holds only while every stored value is a String.
            // saveGeneratedKey stores nothing else.
            allKeys = (Map<String, String>) values;
        }
        return allKeys;
    }

    public boolean hasKeysToEscrow() {
        boolean keysPresent = false;
        if (null != sGenKeyPrefs) {
            Map<String, ?> allKeys = sGenKeyPrefs.getAll();
            if (allKeys.size() > 0) {
                keysPresent = true;
            }
        }
        return keysPresent;
    }

    /**
     * Entries are removed by preference key, which is the work ID given to saveGeneratedKey. All
     * removals take effect in a single apply.
     */
    public void removeKeysToEscrow(List<String> keysToRemove) {
        if (null != sGenKeyPrefs) {
            SharedPreferences.Editor editor = sGenKeyPrefs.edit();
            for (String keyId : keysToRemove) {
                editor.remove(keyId);
            }
            editor.apply();
        }
    }
}
