/*
 * Keeps a 32-byte key as four 8-byte segments, each hidden in its own 65536-byte file of filler at
 * a position derived from a seed (the save time in milliseconds). The seed is kept in default
 * shared preferences under "ddgsdk_timestamp", and restoreKey needs it to recompute each position
 * with getOffset and rebuild segments 0 to 3 in order. Without a stored seed restoreKey returns
 * null, and a missing segment file makes it throw IOException. saveKey and restoreKey must use the
 * same seed and segment order, or the rebuilt key will not match.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

class KeystoreUtils {

    private  static final String TAG = "KeystoreUtils";

    //Obfuscated offset of a key segment inside its file
    public static int getOffset(long seed, int segmentIndex) {
        // Example: seed 1000, segment 0 gives 1000 ^ 2000 = 1080, and 1080 % 65520 = 1080, so the
        // segment sits at bytes 1080 to 1087.
        long val = seed ^ (seed << (segmentIndex+1));
        // For the positive millisecond seeds that saveKey uses, the result is 0 to 65519. The last
        // key byte then lands at offset + 7, at most 65526, which stays inside the 65536-byte
        // buffer.
        long res = val % 65520L;

        return (int)res;
    }

    public static void saveKey(Context context, byte[] key) throws IOException {
        // key must hold at least 32 bytes. The seed is stored only after all four files are
        // written; an IOException skips storing it. A null key (SecurityMgr.removeSecurity)
        // removes the stored key: its files and its seed.
        if (key == null) {
            for (int i = 0; i < 4; ++i) {
                getFile(context, i).delete();
            }
            // apply writes asynchronously. Removing the seed makes restoreKey return null even if
            // a file delete failed.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("ddgsdk_timestamp").apply();
            return;
        }
        long seed = System.currentTimeMillis();
        // The old seed is cleared synchronously before any file is overwritten. If a segment write
        // throws partway, no seed points at a mix of old and new files, and restoreKey returns
        // null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("ddgsdk_timestamp").commit();
        for (int i = 0; i < 4; ++i) {
            saveKeySegment(context, key, seed, i);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the key becomes restorable only once all four files are
        // on disk.
        sharedPreferences.edit().putLong("ddgsdk_timestamp", seed).commit();
    }

    public static byte[] restoreKey(Context context) throws IOException {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is the "absent" default, so only a positive stored seed counts as a saved key.
        long seed = sharedPreferences.getLong("ddgsdk_timestamp", 0);
        if (seed > 0) {
            byte[] key = new byte[32];
            for (int i = 0; i < 4; ++i) {
                byte[] tmp = restoreKeySegment(context, seed, i);
                // Segment i fills key bytes i*8 through i*8+7. For example, segment 2 fills
                // key[16..23].
                for (int j = 0; j < 8; ++j){
                    key[i*8+j] = tmp[j];
                }
            }
            return key;
        } else
            return null;
    }

    private static void saveKeySegment(Context context, byte[] key, long seed, int segmentIndex) throws IOException {
        File file = getFile(context, segmentIndex);
        // Deleting first means the new file starts empty rather than keeping the old contents.
        file.delete();

        int offset  = getOffset(seed, segmentIndex);

        // The filler comes from a Random seeded with the same value as the offset, so it is
        // repeatable from the seed. restoreKey reads only the 8 key bytes and never regenerates
        // the filler.
        Random random = new Random(seed);
        byte[] buffer = new byte[65536];
        random.nextBytes(buffer);

        // This copies key[segmentIndex*8 .. segmentIndex*8+7]. A key shorter than 32 bytes throws
        // ArrayIndexOutOfBoundsException at segment 3 or earlier.
        for (int i = 0; i < 8; ++i) {
            buffer[offset + i] = key[segmentIndex*8 + i];
        }

        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(file),65536);
            output.write(buffer);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private static byte[] restoreKeySegment(Context context, long seed, int segmentIndex) throws IOException {
        File file = getFile(context, segmentIndex);
        // The exception propagates out of restoreKey, so a partial key is never returned.
        if (!file.exists())
            throw new IOException("Can't restore key for segment #" + segmentIndex);

        int offset  = getOffset(seed, segmentIndex);

        InputStream input = null;
        try {
            byte[] buffer = new byte[65536];
            input = new BufferedInputStream(new FileInputStream(file), 65536);
            // One read call fills the buffer, and only bytes offset to offset+7 are used from it.
            input.read(buffer);

            byte[] dstBuffer = new byte[8];
            for (int i = 0; i < 8; ++i) {
                dstBuffer[i] = buffer[offset + i];
            }
            return dstBuffer;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private static File getFile(Context context, int segmentIndex) {
        // mkdirs runs on every call, so filesDir/config exists before a read or write. The files
        // are named ddgsdk0.ini through ddgsdk3.ini.
        File dir = new File(context.getFilesDir(), "config");
        dir.mkdirs();

        return new File(dir, "ddgsdk" + segmentIndex + ".ini");
    }
}
