/*
 * Provides static AES helpers built on the JCA. messageDigest hashes text to Base64 SHA-256, and
 * generateAdvancedEncryptionKey feeds two such hashes into PBKDF2 to get a 256-bit key. encrypt
 * uses that key for AES/CBC with a fresh random IV, storing Base64 of the IV followed by the
 * cipher text. decrypt and decryptToBase64 split that layout back apart, while the v20 methods
 * read an older layout that has no IV. The methods share only the constants. Crypto exceptions are
 * logged and turned into a null return rather than thrown.
 */
package com.selnenia.ddpsl.security;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyUtils
{

    /**
     * Used as the key type for every SecretKeySpec, and in the v2.0 methods also as the whole
     * Cipher transformation, so no mode or IV is named there and the provider's defaults apply.
     */
    private static final String KEYSPEC_ALGO           = "AES";
    private static final String EncryptionAlgo         = "AES/CBC/PKCS5Padding";
    /**
     * Matches the 16-byte AES block. encrypt writes exactly this many IV bytes at the front, and
     * the CBC decrypt paths cut exactly this many off, so changing it makes earlier stored cipher
     * texts unreadable.
     */
    private static int          ivSize                 = 16;
    private static final String TAG                    = "EncryptionUtil";
    private static final String DigestAlgo = "SHA-256";

    /**
     * Hashes the UTF-8 bytes of the text with SHA-256 and returns the 32-byte digest as Base64
     * without line breaks, which is always 44 characters (ceil(32/3) * 4). A null or empty input
     * returns null.
     */
    public static String messageDigest(String textToHash)
    {
        if ((textToHash == null) || (textToHash.length() < 1))
        {
            return null;
        }
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance(DigestAlgo);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Failed to create digest instance: " + e.getMessage());
            return null;
        }
        md.reset();
        byte[] buffer = null;
        byte[] digest = null;
        try
        {
            // UTF-8 is named explicitly so the same text gives the same digest whatever the
            // device's default charset.
            buffer = textToHash.getBytes("UTF-8");
            md.update(buffer);
            digest = md.digest();
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        // encode the digest as Base64
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Each call draws 16 new bytes from a new SecureRandom, so two encryptions of the same data
     * with the same key give different output.
     */
    private static byte[] generateIV()
    {
        byte[] iv = new byte[ivSize];
        SecureRandom randomGenerator = new SecureRandom();
        randomGenerator.nextBytes(iv);
        return iv;
    }

    /**
     * Generate cipher (AES) text using key and source
     *
     * @param keyBytes   key bytes, 16, 24 or 32 bytes long
     * @param sourceData source for encryption
     * @return Base64 of the IV followed by the cipher text, or null on failure
     */
    public static String encrypt(byte[] keyBytes, byte[] sourceData)
    {
        // A null or empty key or source returns null before any cipher work. Key length is not
        // checked here; a length AES rejects surfaces as the logged InvalidKeyException.
        if ((keyBytes == null) || (sourceData == null) || (keyBytes.length < 1) || (sourceData.length < 1))
        {
            return null;
        }

        try
        {
            // Generate IV - each encryption call has a different iv
            byte[] iv = generateIV();

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, KEYSPEC_ALGO);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = null;
            try
            {
                cipher = Cipher.getInstance(EncryptionAlgo);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                e.printStackTrace();
            }
            // PKCS5 padding always adds 1 to 16 bytes, so the cipher text is the next multiple of
            // 16 above the input length. A 20-byte input gives 32 bytes, and a 16-byte input also
            // gives 32 because a full padding block is added.
            byte[] encrypted = cipher.doFinal(sourceData);

            // The layout is IV then cipher text. With 32 cipher bytes that is 48 bytes, which
            // Base64 turns into 64 characters. Both CBC decrypt methods depend on the IV coming
            // first.
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        // Reached only after one of the crypto exceptions above has been logged.
        return null;
    }

    /**
     * Decrypt cipher (AES) text using key bytes and return the plain bytes as Base64.
     *
     * @param keyBytes  key bytes, 16, 24 or 32 bytes long
     * @param cipherEnc Base64 of the IV followed by the cipher (AES) text
     */
    public static String decryptToBase64(byte[] keyBytes, String cipherEnc)
    {
        // Same IV-prefixed input as decrypt, but the plain bytes are returned as Base64, so binary
        // data that is not valid UTF-8 comes back unchanged.
        if ((keyBytes == null) || (cipherEnc == null) || (keyBytes.length < 1) || (cipherEnc.length() < 1))
        {
            return null;
        }

        try
        {
            byte[] iv = new byte[ivSize];
            // The decoded input must hold at least 16 bytes. With fewer, the arraycopy below
            // throws an IndexOutOfBoundsException, and none of the catches handle it.
            byte[] encrypted = Base64.decode(cipherEnc, Base64.NO_WRAP);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, KEYSPEC_ALGO);

            System.arraycopy(encrypted, 0, iv, 0, iv.length);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The cipher text is whatever follows the IV: 48 decoded bytes give 32 cipher bytes. A
            // wrong key or altered data normally shows up at doFinal as a BadPaddingException,
            // which is logged and gives null.
            byte[] cipherEncBt = new byte[encrypted.length - iv.length];
            System.arraycopy(encrypted, iv.length, cipherEncBt, 0, cipherEncBt.length);

            Cipher cipher = null;
            try
            {
                cipher = Cipher.getInstance(EncryptionAlgo);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                e.printStackTrace();
                return null;
            }

            byte[] decrypted = cipher.doFinal(cipherEncBt);

            return Base64.encodeToString(decrypted, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

    /*
     * Uses the flag to call the old (v2.0) or the new decrypt method.
     */

    public static String decrypt(boolean useOldMethodForhash, byte[] sharedKey, String sSrc)
    {
        // The flag is checked before any validation, so the v2.0 path applies its own null and
        // empty checks.
        if (useOldMethodForhash)
        {
            return decryptv20(sharedKey, sSrc);
        }
        if ((sharedKey == null) || (sSrc == null) || (sharedKey.length < 1) || (sSrc.length() < 1))
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[ivSize];

            byte[] encrypted = Base64.decode(sSrc, Base64.NO_WRAP);

            System.arraycopy(encrypted, 0, iv, 0, iv.length);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] cipherEncBt = new byte[encrypted.length - iv.length];
            System.arraycopy(encrypted, iv.length, cipherEncBt, 0, cipherEncBt.length);

            SecretKeySpec keySpec = new SecretKeySpec(sharedKey, KEYSPEC_ALGO);
            Cipher cipher = null;
            try
            {
                cipher = Cipher.getInstance(EncryptionAlgo);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                e.printStackTrace();
                return null;
            }
            byte[] decrypted = cipher.doFinal(cipherEncBt);

            // The plain bytes are read as UTF-8, so this round-trips encrypt only when the
            // encrypted source was UTF-8 text; otherwise use decryptToBase64.
            return new String(decrypted, "UTF-8");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return null;
    }

    /**
     * function to decrypt the cipher text received and return plain text
     *
     * @param sharedKey : key for decrypting
     * @param sSrc      : string to be decrypted
     * @return - decrypted string
     */
    private static String decryptv20(byte[] sharedKey, String sSrc)
    {
        if ((sharedKey == null) || (sSrc == null) || (sharedKey.length < 1) || (sSrc.length() < 1))
        {
            return null;
        }
        try
        {
            byte[] raw = Base64.decode(sSrc, Base64.NO_WRAP);

            SecretKeySpec skeySpec = new SecretKeySpec(sharedKey, KEYSPEC_ALGO);
            // Only the algorithm name is given, so the mode and padding come from the provider's
            // default for "AES", and init takes no IV parameter.
            Cipher cipher = Cipher.getInstance(KEYSPEC_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(raw);
            return new String(original, "UTF-8");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

    /**
     * The v2.0 counterpart of decryptToBase64: it decrypts the IV-less layout like decryptv20 but
     * returns the plain bytes as Base64 instead of a UTF-8 string. Callers reach it directly, not
     * through decrypt's flag.
     */
    public static String decryptToBase64v20(byte[] sharedKey, String sSrc)
    {
        if ((sharedKey == null) || (sSrc == null) || (sharedKey.length < 1) || (sSrc.length() < 1))
        {
            return null;
        }
        try
        {
            byte[] raw = Base64.decode(sSrc, Base64.NO_WRAP);

            SecretKeySpec skeySpec = new SecretKeySpec(sharedKey, KEYSPEC_ALGO);
            Cipher cipher = Cipher.getInstance(KEYSPEC_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(raw);
            return Base64.encodeToString(original, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

    /**
     * use username , appId, password to produce secret key for encrpt/decrypt data
     *
     * @return secret key bytes, or null on failure
     */
    public static byte[] generateAdvancedEncryptionKey(String username, String appId, String password)
    {
        // The salt is the Base64 SHA-256 of the three values joined with no separator, so "ab",
        // "c" and "a", "bc" give the same salt. The PBKDF2 password is the Base64 SHA-256 of the
        // password alone.
        String hashData = messageDigest(username + appId + password);
        String md = messageDigest(password);

        try
        {
            // PBKDF2 with HMAC-SHA1 and 1000 iterations, asking for 256 bits, returns a 32-byte
            // key usable as an AES-256 key by encrypt and decrypt. A null or empty password makes
            // md null; the resulting NullPointerException is caught by the general catch, and the
            // method returns null.
            PBEKeySpec pbKeySpec = new PBEKeySpec(md.toCharArray(), hashData.getBytes("UTF-8"), 1000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(pbKeySpec).getEncoded();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return null;
    }

}
