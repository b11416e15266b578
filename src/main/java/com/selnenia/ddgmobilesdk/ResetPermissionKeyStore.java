/*
 * Keeps a persisted collection of key ids in the "sdkpef_resetKeys" preferences store, behind a
 * lazily created singleton. Each id is stored as both key and value, so the set of ids is the
 * store's key set.
 */
package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ResetPermissionKeyStore {
    private static volatile ResetPermissionKeyStore sSelfInstance = null;

    private static SharedPreferences sGenKeyPrefs;

    /**
     * The null check is repeated inside the synchronized method, so threads racing past
     * getInstance create only one instance and one store.
     */
    private static synchronized void createSelfInstance() {
        if (sSelfInstance == null) {
            sGenKeyPrefs = new SdkSharedPreferences("sdkpef_resetKeys");
            sSelfInstance = new ResetPermissionKeyStore();
        }
    }

    public static ResetPermissionKeyStore getInstance() {
        if (sSelfInstance == null) {
            createSelfInstance();
        }
        return sSelfInstance;
    }

    public void addKey(String keyId) {
        if (sGenKeyPrefs != null)
            sGenKeyPrefs.edit().putString(keyId, keyId).apply();
    }

    /**
     * Returns the store's key set, or an empty set when no store exists.
     */
    public Set<String> getAllKeys() {
        Set<String> rKeys = new HashSet<String>();
        Map<String, ?> keys = null;
        if (sGenKeyPrefs != null) {
            keys = sGenKeyPrefs.getAll();
            rKeys = keys.keySet();
        }

        return rKeys;
    }

    /**
     * All removals are batched into one editor and applied once; a null set is ignored.
     */
    public void removeKeys(Set<String> keys) {
        if (sGenKeyPrefs != null && keys != null) {
            SharedPreferences.Editor editor = sGenKeyPrefs.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
