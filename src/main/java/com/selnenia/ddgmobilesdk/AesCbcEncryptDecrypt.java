package com.selnenia.ddgmobilesdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This class handles the AES CBC encryption and decryption operations.
 * This class maintains a 16 bytes long IV.
 *
 */
class AesCbcEncryptDecrypt {


    // Encryption cipher, acted in CBC mode
    private Cipher mEncryptCipher = null;

    // Decryption cipher, acted in CBC mode
    private Cipher mDecryptCipher = null;

    // The file encryption key, in bytes
    private byte[] mKey = null;

    // The initialization vector, in bytes
    private byte[] mIV = null;




    /**
     * Copies the key, and mac supplies the IV. mac must be at most 16 bytes or arraycopy throws; a
     * shorter one leaves the trailing IV bytes zero. With a null or empty key nothing is set, and
     * initCiphers then fails.
     */
    AesCbcEncryptDecrypt(byte[] fek, byte[] mac) {
        if (fek != null && fek.length > 0) {
            mKey = new byte[fek.length];
            System.arraycopy(fek, 0, mKey, 0, fek.length);
            mIV = new byte[16];
            System.arraycopy(mac, 0, mIV, 0, mac.length);
        }
    }

    /**
     * Initializes crypto
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    void initCiphers() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        // Initializes cipher
        mEncryptCipher = Cipher.getInstance("AES/CBC/NoPadding");

        // Both ciphers share one key and IV. Each call runs one CBC chain, and doFinal resets the
        // cipher to that start for the next call.
        SecretKeySpec key = new SecretKeySpec(mKey, "AES");
        IvParameterSpec paramSpec = new IvParameterSpec(mIV);

        mEncryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        // NoPadding means total input must be a multiple of 16 bytes, or doFinal throws
        // IllegalBlockSizeException.
        mDecryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
        mDecryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    }

    /**
     * AES encrypts.
     * Key and IV are handled in this class.
     *
     * @param is  Input stream with raw data
     * @param out Output stream for encrypted data
     */
    void cbcEncrypt(InputStream is, OutputStream out) throws IOException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        // Read from input stream in place, so the input byte buffer is the same size
        byte[] rawData = new byte[16];
        // Output buffer size
        byte[] encData = new byte[mEncryptCipher.getOutputSize(rawData.length)];

        int nBytes = 0;
        try {
            // A read may return fewer than 16 bytes. update buffers the partial block, so a call can
            // write nothing.
            while ((nBytes = is.read(rawData)) != -1) {
                int nEncrypt = mEncryptCipher.update(rawData, 0, nBytes, encData);
                out.write(encData, 0, nEncrypt);
            }

            // Flushes any buffered bytes, which is 0 for aligned input, and resets the cipher.
            int nFinal = mEncryptCipher.doFinal(encData, 0);
            out.write(encData, 0, nFinal);
        } finally {
            // Closes the input stream only; out belongs to the caller.
            is.close();
        }
    }

    /**
     * Decrypt the ciphertext file name
     *
     * @return the decrypted file name
     */
    String cbcDecryptFileName(byte[] cipherData, TransformedFileHeader theHdr) throws Exception {
        // The name occupies paddedNameLength bytes from nameOffset, and that length must be a
        // multiple of 16 to decrypt.
        if (theHdr == null || theHdr.paddedNameLength <= 0) {
            throw new Exception("Not enough data for decrypt file name");
        }

        if (cipherData.length == 0 ) {
            throw new Exception("Not enough data for decrypt file name");
        }

        // Extracts file name part in ciphertext and decrypts
        byte[] encName = SdkUtils.copyOfRange(cipherData, theHdr.nameOffset,
                theHdr.nameOffset + theHdr.paddedNameLength);

        ByteArrayOutputStream fsos = new ByteArrayOutputStream();
        cbcDecrypt(new ByteArrayInputStream(encName), fsos);

        // Decoded as UTF-16LE at two bytes per char. Example: 32 bytes give 16 chars, including
        // any padding.
        byte[] decryptedName = SdkUtils.copyOfRange(fsos.toByteArray(), 0, theHdr.paddedNameLength);
        fsos.close();

        return new String(decryptedName, "UTF-16LE");
    }

    void cbcDecryptData(byte[] cipherData, byte[] outBuffer, int outOffset, int outLen)
            throws Exception {
        ByteArrayOutputStream fsos = new ByteArrayOutputStream();
        cbcDecrypt(new ByteArrayInputStream(cipherData), fsos);
        // outLen must not exceed the decrypted length, or arraycopy throws.
        System.arraycopy(fsos.toByteArray(), 0, outBuffer, outOffset, outLen);
        fsos.close();
    }

    /**
     * AES decrypts.
     * Key and IV are handled in this class.
     *
     * @param is  Input stream with encrypted data
     * @param out Output stream for raw data
     */
    private void cbcDecrypt(InputStream is, OutputStream out) throws IOException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        // Read from input stream in place, so the input byte buffer is the same size
        byte[] encData = new byte[16];
        // Output buffer size
        byte[] rawData = new byte[mDecryptCipher.getOutputSize(encData.length)];

        int nBytes = 0;
        while ((nBytes = is.read(encData)) != -1) {
            int nEncrypt = mDecryptCipher.update(encData, 0, nBytes, rawData);
            out.write(rawData, 0, nEncrypt);
        }

        int nFinal = mDecryptCipher.doFinal(rawData, 0);
        out.write(rawData, 0, nFinal);

        is.close();
    }
}
