package com.selnenia.ddgmobilesdk;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * This class keeps utility methods related to SHA-256 hashing and AES encryption
 */
class KeyUtils {

    private static final String TAG = "KeyUtils";
    /**
     * IV length in bytes, equal to the AES block size. encrypt writes exactly this many bytes in
     * front of the cipher text and both decrypt methods read exactly this many back, so all three
     * must agree.
     */
    private static int ivSize = 16;

    /**
     * Hashes given String using SHA-256 algorithm
     *
     * @return the Base64 representation of the given String hash using SHA-256
     */
    static String messageDigest(String text) {
        // Null or empty text returns null instead of a hash of an empty string.
        if (text == null || text.length() < 1) {
            return null;
        } else {
            MessageDigest digest;

            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to create digest instance: " + e.getMessage());
                return null;
            }
            digest.reset();

            byte[] data = null;
            try {
                data = digest.digest(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
            // SHA-256 gives 32 bytes, which NO_WRAP Base64 turns into one 44-character line.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    /**
     * Encrypts the given clear text using given key and AES in CBC mode
     *
     * @param keyByteArray byte array of the key
     * @param textToEncrypt clear text to be encrypted
     * @return Base64 of the random IV followed by the encrypted clear text
     */
    static String encrypt(byte[] keyByteArray, byte[] textToEncrypt) {

        // Null or empty key or text returns null. Every caught crypto failure below also ends in
        // null, so callers only ever see a string or null.
        if (keyByteArray == null || textToEncrypt == null) {
            return null;
        } else if (keyByteArray.length < 1 || textToEncrypt.length < 1) {
            return null;
        } else {
            try {
                // A new random IV on each call means encrypting the same text twice gives
                // different output.
                byte[] ivBytes = generateRandom(ivSize);
                // The key length picks the AES variant (16, 24 or 32 bytes). Any other length
                // makes init throw InvalidKeyException, which ends in null.
                SecretKeySpec key = new SecretKeySpec(keyByteArray, "AES");
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                Cipher cipher = null;
                try {
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
                byte[] encBytes = cipher.doFinal(textToEncrypt);
                // Output layout is IV, then cipher text. With PKCS5 padding a 5-byte text becomes
                // 16 bytes of cipher text, so data is 32 bytes, or 44 Base64 characters. A 16-byte
                // text pads to 32 bytes.
                byte[] data = new byte[ivSize + encBytes.length];
                System.arraycopy(ivBytes, 0, data, 0, ivSize);
                System.arraycopy(encBytes, 0, data, ivSize, encBytes.length);
                return Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (NoSuchPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (IllegalBlockSizeException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (BadPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return null;
    }

    /**
     * Takes the same key and input layout as decrypt, but returns the clear bytes Base64-encoded
     * instead of as UTF-8 text, so binary content comes back unchanged. Null or empty input, or
     * any caught crypto failure, returns null.
     */
    static String decryptToBase64(byte[] keyByteArray, String textToDecrypt) {

        if (keyByteArray == null || textToDecrypt == null) {
            return null;
        } else if (keyByteArray.length < 1 || textToDecrypt.length() < 1) {
            return null;
        } else {

            try {
                byte[] ivBytes = new byte[ivSize];
                byte[] encBytes = Base64.decode(textToDecrypt, Base64.NO_WRAP);
                SecretKeySpec key = new SecretKeySpec(keyByteArray, "AES");
                // The first 16 decoded bytes are the IV and the rest is the cipher text. doFinal
                // needs that rest to be a non-empty multiple of 16 bytes.
                System.arraycopy(encBytes, 0, ivBytes, 0, ivBytes.length);
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                byte[] ivData = new byte[encBytes.length - ivSize];
                System.arraycopy(encBytes, ivSize, ivData, 0, ivData.length);
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key, iv);
                    // A wrong key or altered data typically surfaces here as BadPaddingException,
                    // which is logged and returns null.
                    byte[] decrypted = cipher.doFinal(ivData);
                    return Base64.encodeToString(decrypted, Base64.NO_WRAP);
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (NoSuchPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (BadPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (IllegalBlockSizeException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
            return null;
        }

    }

    /**
     * Decrypts the given cipher text using given key and AES in CBC mode
     *
     * @param keyByteArray  byte array of the key
     * @param textToDecrypt Base64 of the IV followed by the cipher text
     * @return the decrypted clear text
     */
    static String decrypt(byte[] keyByteArray, String textToDecrypt) {

        if (keyByteArray == null || textToDecrypt == null) {
            return null;
        } else if (keyByteArray.length < 1 || textToDecrypt.length() < 1) {
            return null;
        } else {
            try {
                byte[] ivBytes = new byte[ivSize];
                byte[] encBytes = Base64.decode(textToDecrypt, Base64.NO_WRAP);
                // Splits the decoded input into the leading 16-byte IV and the trailing cipher
                // text, the same layout that encrypt writes.
                System.arraycopy(encBytes, 0, ivBytes, 0, ivBytes.length);
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                byte[] ivData = new byte[encBytes.length - ivSize];
                System.arraycopy(encBytes, ivSize, ivData, 0, ivData.length);

                SecretKeySpec key = new SecretKeySpec(keyByteArray, "AES");
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key, iv);
                    byte[] decrypted = cipher.doFinal(ivData);
                    // The clear bytes are read as UTF-8, so text must have been UTF-8 encoded
                    // before it was passed to encrypt.
                    return new String(decrypted, "UTF-8");
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (NoSuchPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (BadPaddingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (IllegalBlockSizeException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return null;
    }

    /**
     * Generates the symmetric AES key from the supplied password in advanced encryption mode
     *
     * @param password   The password string
     * @param salt       The salt string
     * @param keySalt    The salt used for the PBKDF2 key derivation
     * @return The symmetric AES key generated from the supplied password
     */
    static byte[] generateAdvancedEncryptionKey(final String password, final String salt,
                                                final byte[] keySalt) {

        byte[] key = null;

        // Concatenate the password and salt values
        String saltAndPass = password + salt;

        // The PBKDF2 password is the 44-character Base64 SHA-256 of password followed by salt. If
        // both strings are empty, messageDigest returns null, getBytes below throws, and the
        // method returns null.
        String passSalt = messageDigest(saltAndPass);

        try {
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            // PBKDF2 with HMAC-SHA256, keySalt as salt and 80000 iterations. Changing any input,
            // including the iteration count, derives a different key and leaves earlier cipher
            // text unreadable.
            gen.init(passSalt.getBytes("UTF-8"), keySalt, 80000);

            final int symmetricKeyLength = 256;
            // The length is in bits: 256 bits gives a 32-byte AES-256 key.
            KeyParameter keyParams = (KeyParameter) gen.generateDerivedParameters(
                    symmetricKeyLength);
            key = keyParams.getKey();
        } catch (final Exception ex) {
            AppLogger.log(TAG, ex.getMessage(), ex);
        }

        return key;
    }

    /**
     * This method generates an encryption key to be
     * used as a file password.
     *
     * @return An encryption key.
     */
    static byte[] generateEncryptionKey() {
        // The value is a byte count: 32 bytes is 256 bits.
        final int numBits = 32; //32 bytes, for AES-256
        return generateRandom(numBits);
    }

    /**
     * This method generates a symmetric key salt value used to generate a symmetric key for AES
     * encryption using the advanced encryption method.
     *
     * @return The generated symmetric key salt value.
     */
    static byte[] generateAdvEncKeySalt() {
        // A byte count: 16 bytes, or 128 bits, of PBKDF2 salt.
        final int numBits = 16;
        return generateRandom(numBits);
    }

    /**
     * This method generates cryptographically strong random bytes
     *
     * @param numBytes The number of random bytes to generate
     * @return An array containing the randomly generated bytes
     */
    private static byte[] generateRandom(final int numBytes) {
        byte[] randomByteArray = new byte[numBytes];
        // A new SecureRandom instance is created on every call, and nothing is kept between calls.
        SecureRandom secRand = new SecureRandom();
        secRand.nextBytes(randomByteArray);

        return randomByteArray;
    }

}
