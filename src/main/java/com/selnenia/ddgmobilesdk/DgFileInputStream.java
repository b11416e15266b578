package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Subclass of javax.crypto.CipherInputStream class that is designed to transparently access the
 * content of an encrypted file represented by either a File object or a file path.
 *
 */
@SuppressWarnings("unused")
public class DgFileInputStream extends CipherInputStream {
    /**
     * Constructor using java.io.File object.
     * @param file The encrypted file object
     * @throws java.io.FileNotFoundException
     */
    public DgFileInputStream(final File file) throws FileNotFoundException {
        // The stream decrypts on read using the cipher from FileSecurityMgr.getDCipher().
        super(new FileInputStream(file), FileSecurityMgr.getDCipher());
    }

    /**
     * Constructor using full file path to the file.
     * @param path The path of the encrypted file object
     * @throws java.io.FileNotFoundException
     */
    public DgFileInputStream(final String path) throws FileNotFoundException {
        super(new FileInputStream(path), FileSecurityMgr.getDCipher());
    }

    /**
     * Constructor using full file path to and an initialized cipher object to the file.
     * The cipher object should have been already initialized for decryption.
     * @param path   The path of the encrypted file object.
     * @param cipher An initialized cipher object.
     * @throws java.io.FileNotFoundException
     */
    public DgFileInputStream(final String path, Cipher cipher) throws FileNotFoundException {
        // The cipher is used as given; it must already be initialised for decryption, or reads
        // will not yield plaintext.
        super(new FileInputStream(path), cipher);
    }
}
