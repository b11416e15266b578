/*
 * Checks that a PIN protects the master key made at SDK start without replacing it, and that
 * resetPin retires the old PIN. It also checks that DgFileOutputStream and DgFileInputStream store
 * container data encrypted and read it back. SdkTestSupport.reset then clears the SDK's static
 * state and the SDK is initialized again, so the last block proves that the user, the PIN, the
 * master key and file access come only from persisted state.
 */
package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityMgrTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pinGuardsTheMasterKeysAndTheContainerStreams() throws Exception {
        // The signing check passes only through SdkTestSupport's debug path, since the Robolectric
        // package carries no signature.
        assertTrue(SdkTestSupport.initializeSdk(context).isSuccess());
        SdkSession.saveLoggedInUsername("user@example.com");
        // Captured before any PIN exists, so the later array comparisons show that
        // generateSecurity and resetPin keep this same key.
        byte[] masterKey = SecurityMgr.getMasterKey();

        SecurityMgr.generateSecurity("1234");
        assertTrue(SecurityMgr.validatePin("1234"));
        assertFalse(SecurityMgr.validatePin("4321"));
        assertArrayEquals("the PIN wraps the key made at start", masterKey, SecurityMgr.getMasterKey());

        assertTrue(SecurityMgr.resetPin("5678"));
        assertFalse(SecurityMgr.validatePin("1234"));
        assertTrue(SecurityMgr.validatePin("5678"));
        assertArrayEquals(masterKey, SecurityMgr.getMasterKey());

        File file = new File(context.getFilesDir(), "container.bin");
        byte[] secret = "container content".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new DgFileOutputStream(file)) {
            out.write(secret);
        }
        byte[] raw = IOUtils.toByteArray(new FileInputStream(file));
        // ISO-8859-1 maps every byte to exactly one char, so any file content decodes and
        // plaintext would be found if it had been written as is.
        assertFalse("stored encrypted", new String(raw, StandardCharsets.ISO_8859_1).contains("container content"));
        try (InputStream in = new DgFileInputStream(file)) {
            assertEquals("container content", new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }

        // After a restart the keys come back from the device's key store.
        SdkTestSupport.reset();
        // Only persisted data is left at this point, so each assert below shows that a value
        // survived the loss of the in-memory statics.
        assertTrue(SdkTestSupport.initializeSdk(context).isSuccess());
        assertEquals("user@example.com", SdkSession.getLoggedInUser());
        assertTrue(SecurityMgr.validatePin("5678"));
        assertArrayEquals(masterKey, SecurityMgr.getMasterKey());
        try (InputStream in = new DgFileInputStream(file)) {
            assertEquals("container content", new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
    }
}
