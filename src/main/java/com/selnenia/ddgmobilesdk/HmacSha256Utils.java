/*
 * Wraps a javax.crypto Mac keyed for HmacSHA256 to digest streams, files and byte arrays. The
 * static hmacSha256 computes a one-shot digest of a whole stream with its own Mac, while an
 * instance accumulates data across several update calls until doFinal returns the digest. Every
 * read loop uses a 1024-byte buffer, and none of them closes the stream it reads.
 */
package com.selnenia.ddgmobilesdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacSha256Utils {

    /**
     * Holds the running digest between update calls; Mac.doFinal and reset both return it to the
     * freshly keyed state, so the instance can be reused.
     */
    private final Mac mac;

    HmacSha256Utils(byte[] key) {
        this(getHmacSha256(key));
    }


    private HmacSha256Utils(Mac mac) {
        this.mac = mac;
    }

    static byte[] hmacSha256(byte[] key, InputStream is) throws IOException{
        return updateHmac(getHmacSha256(key), is).doFinal();
    }

    private static Mac getHmacSha256(byte[] key) {
        return getInitializedMac("HmacSHA256", key);
    }

    /**
     * A null key, an unknown algorithm or an unusable key all surface as an unchecked
     * IllegalArgumentException, so callers do not handle checked crypto exceptions.
     */
    private static Mac getInitializedMac(String algorithm, byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("Null key");
        }
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(keySpec);
            return mac;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Resets first so that data left in the Mac does not enter the digest, then feeds the stream
     * until read returns -1.
     */
    private static Mac updateHmac(Mac mac, InputStream is) throws IOException {
        mac.reset();
        byte[] b = new byte[1024];
        int length = 0;
        while((length = is.read(b, 0, b.length)) > -1) {
            mac.update(b, 0, length);
        }
        return mac;
    }

    HmacSha256Utils update(final InputStream is) throws IOException {
        byte[] b = new byte[1024];
        int length = 0;
        while((length = is.read(b, 0, b.length)) > -1) {
            mac.update(b, 0, length);
        }
        return this;
    }

    /**
     * Chunk data will not be read if {@param length} is zero or negative, and when enumerated chunk is smaller,
     * as the length smaller than data being read.
     * @param is InputStream to be read.
     * @param length Number of bytes to be read out of the stream.
     * @return HMAC instance to encapsulate the chunk data.
     * @throws IOException
     */
    HmacSha256Utils update(final InputStream is, int length) throws IOException {
        byte[] b = new byte[1024];
        // Feeds at most length bytes, asking for no more than 1024 per read; for length 2500 and
        // full reads it takes 1024, 1024 and then 452 bytes. A short read is subtracted from what
        // remains and the loop continues, while end of stream stops the loop early.
        int len = length>b.length?b.length:length;
        if(len < 1) {
            return this;
        }
        do {
            len = is.read(b, 0, len);
            if(len > -1){
                mac.update(b, 0, len);
            } else {
                break;
            }
            length -= len;
            len = length > b.length ? b.length : length;
        } while (len >= 1);
        return this;
    }

    /**
     * Same bounded read, starting at the file's current position; length is a long but is cast to
     * int only once it is at most 1024, so large lengths do not overflow.
     */
    HmacSha256Utils update(final RandomAccessFile rf, long length) throws IOException {
        byte[] b = new byte[1024];
        int len = length>b.length?b.length : (int) length;
        if(len < 1) {
            return this;
        }
        do {
            len = rf.read(b, 0, len);
            if(len > -1){
                mac.update(b, 0, len);
            } else {
                break;
            }
            length -= len;
            len = length > b.length ? b.length : (int)length;
        } while (len >= 1);
        return this;
    }

    HmacSha256Utils update(final byte[] buff) throws IOException {
        mac.update(buff, 0, buff.length);
        return this;
    }

    public void reset() {
        mac.reset();
    }

    /**
     * Mac.doFinal also resets the Mac, so later updates start a new digest with the same key.
     */
    byte[] doFinal() {
        return mac.doFinal();
    }


}
