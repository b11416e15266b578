package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * this class provides security methods <br>
 * including setting pin, reset pin, check pin <br>
 */
public class SecurityMgr {
    private static final String TAG = "SecurityMgr";

    private static final Object sKeyLock = new Object();

    private static SharedPreferences sPrefs;

    /**
     * Plaintext key copies are held only briefly; initEncryptionKeys clears both in its finally
     * block.
     */
    private static byte[] sMKInMemory; // MK: master key

    private static byte[] sMK2InMemory;

    private static byte[] sAdvEncKey;

    private static String sEncryptedMK;

    private static String sEncryptedMK2;

    private static SharedPreferences getSharedPreference() {

        if (sPrefs == null) {
            sPrefs = SdkSession.getAppContext().getSharedPreferences("sdksecparent",
                    Context.MODE_PRIVATE);
        }

        return sPrefs;

    }

    /**
     * Initializes or updates encryption keys.
     *
     * @param pin
     *            caller provided pin from the user
     * @param isUpdate
     *            boolean true if the key update operation, false if the key initialization operation
     * @return boolean true if succeed to initialize or update keys, false if fail to update.
     */
    private static boolean initEncryptionKeys(String pin, boolean isUpdate) {
        // Update re-encrypts the existing keys under a key derived from the new pin. Init returns
        // early if a master key is already stored, so an existing key is never overwritten here.
        synchronized (sKeyLock) {
            try {
                // If update then first decrypt MKs into memory.
                if (isUpdate) {
                    sMKInMemory = getMasterKey();
                    if (sMKInMemory == null)
                        return false;
                    sMK2InMemory = getSecondaryMasterKey();
                } else if (sMKInMemory == null && getMasterKey() != null) {
                    if (sMK2InMemory != null) {
                        sEncryptedMK2 = KeyUtils.encrypt(sAdvEncKey, sMK2InMemory);
                        getSharedPreference().edit().putString("EMK2", sEncryptedMK2).commit();
                    }
                    return true; // Master key already exists.
                } else if (sMK2InMemory == null) {
                    sMK2InMemory = KeyUtils.generateEncryptionKey();
                }

                // Falls back to the initial user when nobody is logged in, so the derivation input
                // is never empty.
                String userName = SdkSession.getLoggedInUser();
                sAdvEncKey = KeyUtils.generateAdvancedEncryptionKey(
                        KeyUtils.messageDigest(StringUtils.isEmpty(userName) ? SdkSession
                                .getInitialUser() : userName), KeyUtils.messageDigest(pin),
                        getAdvEncKeySalt());

                // The derived key goes to the keystore, and only the encrypted master key goes to
                // preferences. commit() makes both persist before returning.
                KeystoreUtils.saveKey(SdkSession.getAppContext(), sAdvEncKey);
                sEncryptedMK = KeyUtils.encrypt(sAdvEncKey, sMKInMemory);

                getSharedPreference().edit().putString("EMK", sEncryptedMK).commit();

                // Do not generate and store sEncryptedMK2, if sMK2 is null.
                if (sMK2InMemory == null)
                    return true;

                sEncryptedMK2 = KeyUtils.encrypt(sAdvEncKey, sMK2InMemory);

                getSharedPreference().edit().putString("EMK2", sEncryptedMK2).commit();
                return true;

            } catch (Exception e) {
                AppLogger.debugLog(TAG, e.getMessage());

                AppLogger.log(TAG, "Exception caught : ", e);
            } finally {
                // Clears plaintext keys on every exit, including the early "already exists"
                // return. Call initMasterKey before generateSecurity so a generated key is present
                // here.
                sMKInMemory = null;
                sMK2InMemory = null;
            }

            return false;
        }
    }

    /**
     * This API generates a master key in memory if none exists yet.
     */
    static void initMasterKey() {
        synchronized (sKeyLock) {
            if (getMasterKey() == null) {
                sMKInMemory = KeyUtils.generateEncryptionKey();
            }
        }
    }

    /**
     * This API returns master key.
     *
     * @return byte[]
     */
    static byte[] getMasterKey() {
        // Lookup order: plaintext in memory, then the encrypted copy under the derived key. The
        // derived key comes from memory or the keystore. Returns null when the key, the stored
        // copy or decryption is missing.
        synchronized (sKeyLock) {

            if (sMKInMemory != null)
                return sMKInMemory;
            if (sAdvEncKey == null) {
                try {
                    sAdvEncKey = KeystoreUtils.restoreKey(SdkSession.getAppContext());
                } catch (IOException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
            if (sAdvEncKey != null) {

                if (sEncryptedMK == null) {
                    sEncryptedMK = getSharedPreference().getString("EMK", null);
                }

                if (sEncryptedMK == null)
                    return null;

                String mk = KeyUtils.decryptToBase64(sAdvEncKey, sEncryptedMK);
                if (mk != null)
                    return Base64.decode(mk, 0);
            }

            return null;
        }

    }

    /**
     * Clear all stored keys
     */
    static void removeSecurity() {

        try {
            KeystoreUtils.saveKey(SdkSession.getAppContext(), null);
        } catch (IOException e) {
            AppLogger.debugLog(TAG, e.getMessage());
        }
        // Also removes the salt, so the next derivation uses a fresh one and old pins no longer
        // reproduce the old key.
        getSharedPreference().edit().clear().apply();

        sAdvEncKey = null; // reset advanced encryption key also
        sEncryptedMK = null;
        sEncryptedMK2 = null;
    }

    /**
     * This API returns secondary master key.
     * <p>
     *
     * @return byte[]
     */
    static byte[] getSecondaryMasterKey() {
        synchronized (sKeyLock) {

            if (sMK2InMemory != null)
                return sMK2InMemory;
            if (sAdvEncKey == null) {
                try {
                    sAdvEncKey = KeystoreUtils.restoreKey(SdkSession.getAppContext());
                } catch (IOException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
            if (sAdvEncKey != null) {

                if (sEncryptedMK2 == null) {
                    sEncryptedMK2 = getSharedPreference().getString("EMK2", null);
                }

                if (sEncryptedMK2 == null)
                    return null;

                String mk = com.selnenia.ddgmobilesdk.KeyUtils
                        .decryptToBase64(sAdvEncKey, sEncryptedMK2);

                if (mk != null)
                    return Base64.decode(mk, 0);
            }
            return null;
        }

    }

    /**
     * Generated once and persisted, so the same user and pin always derive the same key until
     * removeSecurity clears it.
     */
    private static byte[] getAdvEncKeySalt() {
        byte[] salt;

        String savedSalt = getSharedPreference().getString("AEKSALT", null);
        if (savedSalt == null) {
            salt = KeyUtils.generateAdvEncKeySalt();
            savedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);

            getSharedPreference().edit().putString("AEKSALT", savedSalt).commit();

        } else {
            salt = Base64.decode(savedSalt, 0);
        }

        return salt;
    }

    /**
     * This API generates security settings.
     * we need this API to pass password to initEncryptionKeys
     *
     * @return false if the keys could not be set up
     */
    public static boolean generateSecurity(String oldPassword) {
        return initEncryptionKeys(oldPassword, false);
    }

    public static synchronized boolean validatePin(String oldPassword) {
        synchronized (sKeyLock) {
            try {
                String userName = SdkSession.getLoggedInUser();
                if (sEncryptedMK == null) {
                    sEncryptedMK = getSharedPreference().getString("EMK", null);
                }
                // Derives a candidate key from the logged-in user (or the initial user, as at
                // setup) and pin, and accepts it only if it decrypts the encrypted master key.
                byte[] advEncKey = KeyUtils.generateAdvancedEncryptionKey(
                        KeyUtils.messageDigest(StringUtils.isEmpty(userName) ? SdkSession
                                .getInitialUser() : userName), KeyUtils.messageDigest(oldPassword),
                        SecurityMgr.getAdvEncKeySalt());
                if (advEncKey != null && // Cannot validate Pin without existing MK.
                        KeyUtils.decryptToBase64(advEncKey, sEncryptedMK) != null) {
                    sAdvEncKey = advEncKey;
                    // Re-checks that the logged-in user did not change during derivation;
                    // otherwise the adopted key is dropped again.
                    if (StringUtils.equals(userName, SdkSession.getLoggedInUser()))
                        return true;
                    sAdvEncKey = null;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }

            return false;
        }
    }

    /**
     * Keeps the salt and the master keys; only their encryption changes.
     */
    public static synchronized boolean resetPin(String newPass) {
        return SecurityMgr.initEncryptionKeys(newPass, true);
    }

    /**
     * Set secondary master key if none exists yet
     *
     * @param mk2Server
     *            secondary master key
     * @return Returns true if done successfully otherwise false.
     */
    static boolean setSecondaryMasterKey(byte[] mk2Server) {
        // Accepts only a 32-byte key (256 / 8) and only when none exists. It is held in memory
        // until the next initEncryptionKeys call persists it.
        if (getSecondaryMasterKey() == null && mk2Server != null && mk2Server.length == 256 / 8) {
            sMK2InMemory = mk2Server;
            return true;
        }
        return false;
    }
}
