package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.CipherOutputStream;

/**
 * Subclass of javax.crypto.CipherOutputStream class that is designed to transparently encrypt and
 * store data written to an encrypted file represented by either a File object or a file path.
 *
 */
@SuppressWarnings("unused")
public class DgFileOutputStream extends CipherOutputStream {

    /**
     * Set only by the File constructor; it stays null when the stream is built from a path.
     */
    File mFile;

    /**
     * Constructor using java.io.File object.
     * @param file The encrypted file object
     * @throws java.io.FileNotFoundException
     */
    public DgFileOutputStream(final File file) throws FileNotFoundException {
        // Encrypts with the cipher from FileSecurityMgr.getECipher().
        super(new FileOutputStream(file), FileSecurityMgr.getECipher());
        mFile = file;
    }

    /**
     * Constructor using full file path to the file.
     * @param path The path of the encrypted file object
     * @throws java.io.FileNotFoundException
     */
    public DgFileOutputStream(final String path) throws FileNotFoundException {
        super(new FileOutputStream(path), FileSecurityMgr.getECipher());
    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        super.write(buffer, offset, count);
    }

    @Override
    public void close() throws IOException {
        // CipherOutputStream writes the cipher's final block on close, so the file is incomplete
        // until close is called.
        super.close();
    }
}
