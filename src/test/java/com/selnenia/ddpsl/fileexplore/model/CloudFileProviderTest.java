/*
 * Tests CloudFileProvider through the application's ContentResolver by inserting, querying,
 * updating and deleting rows at CONTENT_URI and at a per-path URI. Each test first resets the SDK
 * test support and initializes it for the Robolectric application, then keeps that application's
 * resolver.
 */
package com.selnenia.ddpsl.fileexplore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.selnenia.ddgmobilesdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The upload-recovery store: a failed upload is recorded under its path and destination, found
 * again by path, re-pointed and removed, through the provider that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudFileProviderTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        SdkTestSupport.initializeSdk(RuntimeEnvironment.getApplication());
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A row of type "upload" for a local path and its cloud destination.
     */
    private static ContentValues row(String path, String dest) {
        ContentValues values = new ContentValues();
        values.put(CloudFileProvider.PATH, path);
        values.put(CloudFileProvider.TYPE, "upload");
        values.put(CloudFileProvider.DEST_PATH, dest);
        return values;
    }

    /**
     * Passes null instead of an empty args array when no arguments are given, and closes the
     * cursor after counting.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            assertNotNull(c);
            return c.getCount();
        }
    }

    @Test
    public void recordsFindsUpdatesAndRemovesFailedUploads() {
        assertNotNull(mResolver.insert(CloudFileProvider.CONTENT_URI, row("/root/recovered/a.docx", "/box/a.docx")));
        mResolver.insert(CloudFileProvider.CONTENT_URI, row("/root/recovered/b.xlsx", "/box/b.xlsx"));
        // the same path and destination again replaces the row
        mResolver.insert(CloudFileProvider.CONTENT_URI, row("/root/recovered/a.docx", "/box/a.docx"));
        // Three inserts leave two rows, because the repeated a.docx row replaced the first.
        assertEquals(2, count(CloudFileProvider.CONTENT_URI, null));

        // files/<path> selects by path, and a further selection is joined with AND
        Uri byPath = Uri.withAppendedPath(CloudFileProvider.CONTENT_URI, Uri.encode("/root/recovered/a.docx"));
        // Uri.encode escapes the slashes, so the whole path becomes one segment after files.
        assertEquals(1, count(byPath, null));
        // The a.docx row has destination /box/a.docx, so adding the b.xlsx destination condition
        // matches nothing.
        assertEquals(0, count(byPath, CloudFileProvider.DEST_PATH + "=?", "/box/b.xlsx"));

        ContentValues moved = new ContentValues();
        moved.put(CloudFileProvider.DEST_PATH, "/dropbox personal/a.docx");
        // Update by path changes only the a.docx row's destination and returns the count of one
        // row.
        assertEquals(1, mResolver.update(byPath, moved, null, null));
        assertEquals(1, count(CloudFileProvider.CONTENT_URI, CloudFileProvider.DEST_PATH + "=?", "/dropbox personal/a.docx"));

        assertEquals(1, mResolver.delete(byPath, null, null));
        // Deleting by path leaves only the b.xlsx row.
        assertEquals(1, count(CloudFileProvider.CONTENT_URI, null));
    }
}
