/*
 * Builds AES/CBC/PKCS5 ciphers keyed by SecurityMgr.getSecondaryMasterKey() with one shared IV,
 * one cipher for encryption and one for decryption. Each call returns a freshly initialized
 * Cipher, because a Cipher carries state between update calls. On any failure the reason is logged
 * and null is returned, so callers must check. Data written through getECipher reads back only
 * through getDCipher under the same master key.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class FileSecurityMgr {
    private final static String TAG = FileSecurityMgr.class.getSimpleName();
    /**
     * Shared by both ciphers; decryption works only with the same IV that encryption used.
     */
    protected final static byte[] IV = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
    protected static final IvParameterSpec IVPS = new IvParameterSpec(IV);


    static Cipher getECipher() {
        byte[] key = SecurityMgr.getSecondaryMasterKey();
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key,
                    "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IVPS);
            return cipher;
        } catch (Exception e) {
            Log.i(TAG, "Fails to create encryption algo " + e.getMessage());
        }
        return null;
    }

    static Cipher getDCipher() {
        byte[] key = SecurityMgr.getSecondaryMasterKey();
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key,
                    "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IVPS);
            return cipher;
        } catch (Exception e) {
            Log.i(TAG, "Fails to create decrption algo " + e.getMessage());
        }
        return null;
    }
}
