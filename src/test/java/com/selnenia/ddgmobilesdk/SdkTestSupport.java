package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Test helper for code that runs through the SDK. Tests only.
 *
 * - reset(): clears the SDK's process-wide caches, which would otherwise keep the previous test's
 *   context and stores (Robolectric gives each test a new application in the same JVM).
 * - initializeSdk(context): SdkSession.initializeSdk behind the signing check. Robolectric's
 *   package has no signature, so this takes the check's debug-build path (the flag that a debug
 *   build of the SDK sets) for the initialization only, then stores release mode again.
 * - signInOnPrem(context, user): leaves the state that a successful on-premises sign-in leaves
 *   (session, user, enterprise id, unique HMAC key) and builds the session through
 *   SdkSession.validateSessionSilent with an OnPremDefaultUiAuthProvider, as the app does on start.
 *   The server address is a closed loopback port.
 * - goOffline(context): no network for the SDK (offline paths: key cache, no server calls).
 */
public final class SdkTestSupport {
    public static final String SERVER = "https://localhost:1";

    private SdkTestSupport() {
    }

    public static void reset() throws Exception {
        clear(SdkSession.class, "sAppContext", "sSelfInstance", "sPrefs", "sNgdsWorkDir");
        setStatic(SdkSession.class, "sCompileModeDebug", false);
        clear(SecurityMgr.class, "sPrefs", "sMKInMemory", "sMK2InMemory", "sAdvEncKey", "sEncryptedMK", "sEncryptedMK2");
        clear(DdgPolicyProvider.class, "sPolicyValuePref", "sPolicyMetaPref", "sBfpExtensions");
        clear(OnPremAuthSessionPersister.class, "sPrefs");
        clear(GMTServerTime.class, "sGMTTimeInstance", "sSharedPref");
        clear(KeyAccessChecker.class, "sPrefs");
        clear(OfflineKeyStore.class, "sSelfInstance", "sGenKeyPrefs");
        clear(ResetPermissionKeyStore.class, "sSelfInstance", "sGenKeyPrefs");
        clear(Storage.class, "sPrefs");
        clear(AuditLog.class, "sPendingLogsDir", "sLogsDB");
        clear(AuditTrail.class, "sExtractedCustomXmlPath");
        clear(PdfCoverPage.class, "sCoverPageTemplateFile", "sCoverPageXRefOffset");
        clear(NgdsTemplateDynamicUpdater.class, "sCurrentLanguageRes");
        clear(DdgEscrowKeysService.class, "sNetworkReceiver");
        clear(AWSdkUtils.class, "sPref");
        clear(TenantInfo.class, "sPref");
        clear(SdkUtils.class, "sDeviceSecureId");
        for (NgdsFileType type : NgdsFileType.values()) {
            type.setInvalid(true);
        }
        // The time check would ask a public NTP server: point it at a closed loopback port.
        System.setProperty("ddg.ntp.server", "localhost:9");
    }

    public static Response initializeSdk(Context context) throws Exception {
        setStatic(SdkSession.class, "sCompileModeDebug", true);
        try {
            return SdkSession.initializeSdk(context);
        } finally {
            setStatic(SdkSession.class, "sCompileModeDebug", false);
            if (SdkSession.getSdkSession() != null) {
                SdkSession.persistDebugCompileMode();
            }
        }
    }

    public static SdkSession signInOnPrem(Context context, String user) throws Exception {
        initializeSdk(context);
        SdkSession.saveLoggedInUsername(user);
        OnPremAuthSessionPersister.saveServerApiSession(SERVER, "token", "secret");
        OnPremAuthSessionPersister.saveClientKeys(new byte[]{1}, new byte[]{2});
        OnPremAuthSessionPersister.saveServerPublicKey(new byte[]{3});
        OnPremAuthSessionPersister.setAuthenticated(true);
        Response response = SdkSession.validateSessionSilent(context, new OnPremDefaultUiAuthProvider());
        if (!response.isSuccess()) {
            throw new IllegalStateException("session not valid: " + response);
        }
        SdkSession session = SdkSession.getSdkSession();
        session.getApiProvider().getSharedPrefs().edit()
                .putString("ent_uid", UUID.randomUUID().toString())
                .putString("device_uid", UUID.randomUUID().toString())
                .putBoolean("is_ext_user", false)
                .commit();
        byte[] hmacKey = new byte[32];
        new java.security.SecureRandom().nextBytes(hmacKey);
        session.getKeyProvider().setUniqueHmacKey(UUID.randomUUID().toString(), hmacKey, KeyDetails.getDefaultExpiryTime());
        return session;
    }

    public static void goOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            setStatic(cls, name, null);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
