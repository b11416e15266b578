package com.selnenia.ddpsl.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.ddpsl.app.SLConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Utilities to save and retrieve the key file
 */
public class KeyStoreUtils
{
    private static final String TAG = KeyStoreUtils.class.getSimpleName();

    private static final String KEY_FILE_NAME = "ddpsl";
    private static final String KEY_FILE_NAME_EXTENSION = ".ini";
    private static final String KEY_FILE_DIR = "config";
    // File size
    private static final int KEY_FILE_SIZE = 64 * 1024;
    // Encryption key size
    private static final int KEY_SIZE = 32;
    // Key segment size for splitting the key
    private static final int KEY_SEGMENT_SIZE = 8;
    // Number of the segments
    private static final int KEY_SEGMENTS = KEY_SIZE / KEY_SEGMENT_SIZE;

    private static final String KEY_TIMESTAMP = "lifecycle_timestamp";

    /**
     * Return the offset of the key in the key file
     *
     * @param seed    seed of the random generator
     * @param segment key segment number (should be 0, 1, 2, 3)
     * @return offset of the key in the file
     */
    public static int getOffset(long seed, int segment)
    {
        // make the 'offset' hard to guess
        long offset = (seed ^ (seed << (segment + 1))) % (KEY_FILE_SIZE - 2 * KEY_SEGMENT_SIZE);
        return (int) offset;
    }

    /**
     * Save the key in the config/ddpsl* files
     *
     * @param context context
     * @param key     key, 32 bytes long
     * @throws IOException in case of file i/o issue
     */
    public static void saveKey(Context context, byte[] key) throws IOException
    {
        if (SLConstants.SLDebug)
        {
            Log.d(TAG, "Save key");
        }
        // Save the key in the files
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < KEY_SEGMENTS; i++)
        {
            // Save files
            KeyStoreUtils.saveKeySegment(context, key, timestamp, i);
        }
        // Save timestamp in the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(KEY_TIMESTAMP, timestamp).apply();
    }

    /**
     * Read the key from the config/ddpsl* files
     *
     * @param context context
     * @return key, 32 bytes long, or null if can't be restored (new run)
     * @throws IOException in case of file i/o issues
     */
    public static byte[] restoreKey(Context context) throws IOException
    {
        if (SLConstants.SLDebug)
        {
            Log.d(TAG, "Restore key");
        }
        // Try to load the timestamp
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long timestamp = prefs.getLong(KEY_TIMESTAMP, 0L);
        if (timestamp > 0L)
        {
            // the key should be available in the config/ddpsl* files
            byte[] key = new byte[KEY_SIZE];
            // Restore the key, over segments
            for (int i = 0; i < KEY_SEGMENTS; i++)
            {
                byte[] keySegment = KeyStoreUtils.restoreKeySegment(context, timestamp, i);
                for (int j = 0; j < KEY_SEGMENT_SIZE; j++)
                {
                    key[i * KEY_SEGMENT_SIZE + j] = keySegment[j];
                }
            }
            if (SLConstants.SLDebug)
            {
                Log.d(TAG, "Restore key, key available");
            }
            return key;
        }
        if (SLConstants.SLDebug)
        {
            Log.d(TAG, "Restore key, key not available");
        }
        return null;
    }

    /**
     * Delete the key and the timestamp
     *
     * @param context context
     */
    public static void deleteKey(Context context)
    {
        if (SLConstants.SLDebug)
        {
            Log.d(TAG, "Delete key");
        }
        // Delete the key files over segments
        for (int i = 0; i < KEY_SEGMENTS; i++)
        {
            File file = KeyStoreUtils.getFile(context, i);
            file.delete();
        }
        // Remove the timestamp
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(KEY_TIMESTAMP).apply();
    }

    /**
     * Save the key bytes in the file, overwriting everything. Add padding before and after the key to hide its offset
     *
     * @param context   context
     * @param keySource key
     * @param timestamp timestamp
     * @param segment   key segment number (should be 0, 1, 2, 3)
     * @throws IOException in case of file i/o issue
     */
    private static void saveKeySegment(Context context, byte[] keySource, long timestamp, int segment)
            throws IOException
    {
        File file = KeyStoreUtils.getFile(context, segment);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        // make the offset hard to guess
        int offset = KeyStoreUtils.getOffset(timestamp, segment);
        if (SLConstants.SLDebug)
        {
            Log.d(TAG, "Save key offset: " + offset);
        }
        // Create padding using the timestamp
        byte[] buffer = new byte[KEY_FILE_SIZE];
        Random random = new Random(timestamp);
        random.nextBytes(buffer);
        // Insert the key into the padding
        for (int i = 0; i < KEY_SEGMENT_SIZE; i++)
        {
            buffer[offset + i] = keySource[segment * KEY_SEGMENT_SIZE + i];
        }
        // Save all to the file
        OutputStream stream = null;
        try
        {
            stream = new BufferedOutputStream(new FileOutputStream(file), KEY_FILE_SIZE);
            stream.write(buffer);
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (IOException ignore)
            {
            }
        }
    }

    /**
     * Restore key from file using the timestamp
     *
     * @param context   context
     * @param timestamp timestamp
     * @param segment   key segment number (should 0, 1, 2, 3)
     * @return key bytes
     * @throws IOException in case of file i/o issues
     */
    private static byte[] restoreKeySegment(Context context, long timestamp, int segment) throws IOException
    {
        final File file = KeyStoreUtils.getFile(context, segment);
        if (file.exists())
        {
            // Figure out the offset, using the timestamp
            int offset = KeyStoreUtils.getOffset(timestamp, segment);
            if (SLConstants.SLDebug)
            {
                Log.d(TAG, "Restore key offset: " + offset);
            }
            // Read the file
            InputStream stream = null;
            try
            {
                byte[] fileBuffer = new byte[KEY_FILE_SIZE];
                stream = new BufferedInputStream(new FileInputStream(file), KEY_FILE_SIZE);
                int total = 0;
                int count;
                while (total < KEY_FILE_SIZE && (count = stream.read(fileBuffer, total, KEY_FILE_SIZE - total)) > 0)
                {
                    total += count;
                }
                if (total < offset + KEY_SEGMENT_SIZE)
                {
                    throw new IOException("Can't restore key for segment #" + segment);
                }
                // Restore the key from the buffer
                byte[] keySegment = new byte[KEY_SEGMENT_SIZE];
                for (int i = 0; i < keySegment.length; i++)
                {
                    keySegment[i] = fileBuffer[i + offset];
                }
                // Success!
                return keySegment;
            }
            finally
            {
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
                catch (IOException ignore)
                {
                }
            }
        }
        throw new IOException("Can't restore key for segment #" + segment);
    }

    /**
     * Return the file name, one per key segment
     *
     * @param context context
     * @param segment key segment number (0, 1, 2, 3)
     * @return the file
     */
    private static File getFile(Context context, int segment)
    {
        // The key file is found in config/ddpsl* files
        File dir = new File(context.getFilesDir(), KEY_FILE_DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, KEY_FILE_NAME + segment + KEY_FILE_NAME_EXTENSION);
    }
}
