/*
 * Checks that KeyUtils round-trips a secret. Encrypting the same bytes twice with one key gives
 * different strings, and decrypting returns the plaintext as Base64 without line breaks.
 * Decrypting with another key of the same length returns a different value.
 */
package com.selnenia.ddpsl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyUtilsTest {

    @Test
    public void encryptedSecretDecryptsWithTheSameKeyOnly() {
        // Both keys are 32 ASCII characters, so each is 32 bytes.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] secret = "container secret".getBytes(StandardCharsets.UTF_8);

        String first = KeyUtils.encrypt(key, secret);
        String second = KeyUtils.encrypt(key, secret);
        assertNotEquals("each encryption takes a fresh IV", first, second);

        String plain = KeyUtils.decryptToBase64(key, first);
        assertEquals(Base64.encodeToString(secret, Base64.NO_WRAP), plain);

        byte[] otherKey = "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        assertNotEquals(plain, KeyUtils.decryptToBase64(otherKey, first));
    }
}
