/*
 * Checks key handling in BaseKeyProvider and SaasKeyProvider: the key pool, the cache, UTC expiry,
 * the restrictions that apply only to external users, and the KeyAccessChecker cool-down. Each
 * test runs on an on-premises session that setUp signs in and then takes offline. PAST and FUTURE
 * are fixed UTC timestamps, far enough before and after any run that they stay on their sides of
 * the current time.
 */
package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyProviderTest {
    private static final String PAST = "2000-01-01T00:00:00.000Z";
    private static final String FUTURE = "2999-01-01T00:00:00.000Z";

    private Application app;
    private SdkSession session;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        session = SdkTestSupport.signInOnPrem(app, "user@example.com");
        // With the session offline, running out of pooled keys must fall back to a key made on the
        // device, and logout cannot finish the escrow.
        SdkTestSupport.goOffline(app);
    }

    @Test
    public void poolHandsOutValidKeysOnceAndMakesKeysWhenNoneIsValid() {
        BaseKeyProvider keys = session.getKeyProvider();
        String pooled = UUID.randomUUID().toString();
        String expired = UUID.randomUUID().toString();
        // The expired key goes in first, yet the pool hands out the valid one, so expired entries
        // are skipped rather than taken in order.
        keys.addKeyToKeypool(expired, new byte[32], PAST);
        keys.addKeyToKeypool(pooled, new byte[]{7, 7}, FUTURE);

        KeyDetails first = keys.getKeyFromPooledKeys();
        assertEquals(pooled, first.keyId);
        assertArrayEquals(new byte[]{7, 7}, first.keyData);
        assertArrayEquals("a used key stays cached for reading", new byte[]{7, 7}, keys.getKeyDataFromCache(pooled));
        // The expired key gives 50019, and the next line shows that it is also absent from the
        // cache.
        assertEquals(50019, keys.checkKeyExpiry(expired).getErrorCode());
        assertNull(keys.getKeyDataFromCache(expired));

        // Pool used up (the expired key is dropped): a key is made on the device, to be escrowed.
        KeyDetails made = keys.getKeyFromPooledKeys();
        assertNotEquals(pooled, made.keyId);
        assertNotEquals(expired, made.keyId);
        // The device-made key is 32 bytes, the same size as the key data cached elsewhere in these
        // tests.
        assertEquals(32, made.keyData.length);
        assertTrue(keys.isKeyCached(made.keyId));
        // The made key is recorded in OfflineKeyStore's generated keys, where it waits to be
        // escrowed.
        assertTrue(OfflineKeyStore.getInstance().getAllGeneratedKeys().containsKey(made.keyId));
        assertFalse("logout waits for the escrow, which needs the network", keys.logout());
    }

    @Test
    public void keyExpiryDatesAreUtc() {
        TimeZone deviceZone = TimeZone.getDefault();
        // With the default zone at GMT+05:00, a time written or read as local time would shift by
        // five hours and cross the one-hour margins below. The finally block restores the zone so
        // that later tests see the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            BaseKeyProvider keys = session.getKeyProvider();
            String id = UUID.randomUUID().toString();
            // The expiry is set one hour ahead through getFormattedTime, so the check passes only
            // if writing and reading agree on UTC.
            keys.cacheEncryptionKey(id, new byte[32], KeyDetails.getFormattedTime(new Date(System.currentTimeMillis() + 3600000L)));
            assertTrue(keys.checkKeyExpiry(id).isSuccess());
            // Caching the same id again replaces its expiry, here with a time one hour past.
            keys.cacheEncryptionKey(id, new byte[32], KeyDetails.getFormattedTime(new Date(System.currentTimeMillis() - 3600000L)));
            assertEquals(50019, keys.checkKeyExpiry(id).getErrorCode());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void embargoLimitsExternalUsersOnly() {
        BaseKeyProvider keys = session.getKeyProvider();
        String embargoed = UUID.randomUUID().toString();
        // With all three timestamps in the future, the key is usable and unrestricted while the
        // user is internal.
        keys.cacheEncryptionKey(embargoed, new byte[32], FUTURE, FUTURE, FUTURE);
        assertTrue(keys.checkKeyExpiry(embargoed).isSuccess());
        assertFalse(keys.isKeyRestricted(embargoed));

        // The is_ext_user flag in the API provider's shared preferences makes the same key return
        // 50018 and count as restricted.
        session.getApiProvider().getSharedPrefs().edit().putBoolean("is_ext_user", true).commit();
        assertEquals(50018, keys.checkKeyExpiry(embargoed).getErrorCode());
        assertTrue(keys.isKeyRestricted(embargoed));
        String ended = UUID.randomUUID().toString();
        // With the second and third timestamps in the past, an external user gets a different
        // code, 50017.
        keys.cacheEncryptionKey(ended, new byte[32], FUTURE, PAST, PAST);
        assertEquals(50017, keys.checkKeyExpiry(ended).getErrorCode());
    }

    @Test
    public void saasKeysAreReadMaskedAndNotAfterExpiry() {
        // The SaaS provider is made directly, without the session's provider.
        SaasKeyProvider keys = new SaasKeyProvider();
        String id = UUID.randomUUID().toString();
        keys.cacheEncryptionKey(id, new byte[]{1}, FUTURE);
        // The masked data {9, 9} replaces the cached {1} for decryption reads.
        keys.updateMaskedKeyData(id, new byte[]{9, 9});
        assertArrayEquals(new byte[]{9, 9}, keys.getKeyDataToDecryptFromCache(id));

        // Caching the key again with a PAST expiry makes the decryption read return null, even
        // though masked data was set earlier.
        keys.cacheEncryptionKey(id, new byte[]{1}, PAST);
        assertNull(keys.getKeyDataToDecryptFromCache(id));
    }

    @Test
    public void keyAccessIsRequestedOncePerCoolDown() {
        long now = System.currentTimeMillis();
        // The check and the timestamp use the same now, so the cool-down is measured from the time
        // recorded here.
        assertTrue(KeyAccessChecker.canRequestKeyAccess(app, "key", now).isSuccess());
        KeyAccessChecker.addKeyRequestedTimestamp(app, "key", now);

        // One hour later the same key is refused with 50034, and the response carries a non-empty
        // message string.
        Response again = KeyAccessChecker.canRequestKeyAccess(app, "key", now + 60 * 60 * 1000L);
        assertEquals(50034, again.getErrorCode());
        assertFalse(((String) again.getResponseData()).isEmpty());
        // Timestamps are kept per key name, so "other" may be requested at once.
        assertTrue(KeyAccessChecker.canRequestKeyAccess(app, "other", now).isSuccess());
        // Two days later the request is allowed again, so the cool-down is longer than one hour
        // and no longer than two days.
        assertTrue(KeyAccessChecker.canRequestKeyAccess(app, "key", now + 2 * 24 * 60 * 60 * 1000L).isSuccess());
    }
}
