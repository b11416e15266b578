/*
 * Wraps a private Android SharedPreferences file so that every value written passes through
 * KeyUtils.encrypt with the SecurityMgr master key, while keys are stored as given. The typed
 * getters and putters turn numbers and booleans into text and go through getString and putString,
 * so the underlying file holds only strings and string sets. The master key must be available
 * before any read or write. SdkSession.getAppContext must be set before construction.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class SdkSharedPreferences implements SharedPreferences {


    /**
     * The raw preferences file. Keys are not encrypted, so contains, remove and listener callbacks
     * see the same keys callers pass in.
     */
    SharedPreferences mSharedPreferences;

    public SdkSharedPreferences(String sharedMemoryName) {
        // MODE_PRIVATE limits the file to the calling app. A null app context here throws
        // NullPointerException.
        mSharedPreferences = SdkSession.getAppContext().getSharedPreferences(sharedMemoryName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    @Override
    public SLEditor edit() {
        return new SLEditor();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Booleans are stored as text. For example, putBoolean(k, true) writes encrypt("true"),
        // and this reads it back through decrypt and parseBoolean.
        String value = getString(key, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        // If the stored text is not a decimal integer, parseInt throws NumberFormatException
        // instead of returning the default.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        String value = getString(key, null);
        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        // Only a missing key yields the default; an existing value is always decrypted.
        String encryptedValue = mSharedPreferences.getString(key, null);
        return encryptedValue != null ? decrypt(encryptedValue) : defaultValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        Set<String> encryptedValueSet = mSharedPreferences.getStringSet(key, defaultValues);
        if (encryptedValueSet == null)
            return defaultValues;

        Iterator<String> iter = encryptedValueSet.iterator();
        HashSet<String> decryptedValueSet = new HashSet<>();
        // Decrypts each element into a new set, so callers never get the stored set instance.
        while (iter.hasNext())
            decryptedValueSet.add(decrypt(iter.next()));

        return decryptedValueSet;
    }

    private String encrypt(String value) {
        return KeyUtils.encrypt(SecurityMgr.getMasterKey(), value.getBytes());
    }

    private String decrypt(String value) {
        return KeyUtils.decrypt(SecurityMgr.getMasterKey(), value);
    }

    @Override
    public void
    registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void
    unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, ?> encryptedMap = mSharedPreferences.getAll();
        Map<String, String> encrypteableMap = new HashMap<>();

        // Each value is reduced to toString before decrypting, so every value in the returned map
        // is a String.
        for (Map.Entry<String, ?> entry : encryptedMap.entrySet())
            encrypteableMap.put(entry.getKey(), decrypt(entry.getValue().toString()));

        return encrypteableMap;
    }

    class SLEditor implements Editor {

        /**
         * Each edit() call gets its own underlying editor, and nothing is written until commit or
         * apply.
         */
        private Editor editor = mSharedPreferences.edit();

        public SLEditor() {
        }

        @Override
        public void apply() {
            editor.apply();
        }

        @Override
        public SLEditor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public SLEditor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public SLEditor putFloat(String key, float value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public SLEditor putInt(String key, int value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public SLEditor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public SLEditor putString(String key, String value) {
            // Every typed put ends here, so each value is encrypted once before it is staged.
            editor.putString(key, encrypt(value));
            return this;
        }

        @Override
        public SLEditor putStringSet(String key, Set<String> values) {
            HashSet<String> encryptedValues = new HashSet<>();
            // A null set throws NullPointerException here, before anything is staged.
            for (String value : values)
                encryptedValues.add(encrypt(value));

            editor.putStringSet(key, encryptedValues);
            return this;
        }

        @Override
        public SLEditor remove(String key) {
            editor.remove(key);
            return this;
        }
    }
}
