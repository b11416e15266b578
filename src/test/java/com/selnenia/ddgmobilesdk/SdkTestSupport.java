package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.commons.io.FileUtils;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
 * - signInUnlocked(context, user): signInOnPrem, signed in through the UI and the PIN set.
 * - clear(cls, names...) / setStatic(cls, name, value): a class's static fields.
 * - pendingAuditLogs(): the audit entries not sent yet, as text.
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

    /**
     * signInOnPrem, then as the app's sign-in screen leaves it (the re-authentication gates pass),
     * with the user's PIN set: the container's keys, which local files are written with, in memory.
     */
    public static SdkSession signInUnlocked(Context context, String user) throws Exception {
        SdkSession session = signInOnPrem(context, user);
        Method ui = SdkSession.class.getDeclaredMethod("saveAuthenticationUsingUI", boolean.class);
        ui.setAccessible(true);
        ui.invoke(null, true);
        SecurityMgr.generateSecurity("1234");
        return session;
    }

    public static void goOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** The audit log entries not sent yet, all in one text. */
    public static String pendingAuditLogs() throws Exception {
        StringBuilder logs = new StringBuilder();
        for (File log : AuditLog.getPendingLogs().listFiles()) {
            logs.append(FileUtils.readFileToString(log, StandardCharsets.UTF_8));
        }
        return logs.toString();
    }

    /** Nulls the named static fields of the class (process-wide state that outlives a test's application). */
    public static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            setStatic(cls, name, null);
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
