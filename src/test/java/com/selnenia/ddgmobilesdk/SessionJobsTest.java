/*
 * Exercises a signed-in on-premises session against the StandIns servers started by
 * LoginTestSupport. The tests cover policy fetch and polling, pooled and refetched keys, escrow of
 * a key made offline, and audit upload at logout, including an upload past a malformed database
 * row. Scheduled jobs are found through the Robolectric alarm shadow. Each job's service is built
 * and its onHandleIntent is called with the intent saved in the alarm, so the job runs
 * synchronously on the test thread and its effects can be asserted right after.
 */
package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

/** What a signed-in session does with the key and policy server (on-premises stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionJobsTest {
    /**
     * Policy id under which the test stores a value on the key server; getPolicyPollInterval is
     * expected to report that value.
     */
    private static final String POLL_INTERVAL = "D2DB1141-9D57-42F4-971D-548A33220A18";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void policyIsRetrievedAtLoginAndPolledForChanges() throws Exception {
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        s.keys.setPolicy(POLL_INTERVAL, "30");
        LoginTestSupport.loginOnPrem(s);
        BasePolicyProvider policy = SdkSession.getSdkSession().getPolicyProvider();
        // The value is already 30 right after loginOnPrem, so the policy was fetched as part of
        // the login itself.
        assertEquals(30, policy.getPolicyPollInterval());

        ShadowAlarmManager alarms = shadowOf(mContext.getSystemService(AlarmManager.class));
        // Takes the next scheduled alarm as the poll job, so this relies on the poll alarm being
        // the earliest one scheduled.
        Intent poll = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        s.keys.setPolicy(POLL_INTERVAL, "45");
        // The server value changes first, so the synchronous poll has something new to pick up.
        Robolectric.buildService(DdgPolicyPollService.class, poll).create().get().onHandleIntent(poll);

        assertEquals(45, policy.getPolicyPollInterval());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The interval counts in minutes: 45 × 60000 = 2,700,000 ms after elapsedRealtime.
        // Robolectric's SystemClock does not advance on its own, so the value still matches here.
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60000L, next.triggerAtTime);
    }

    @Test
    public void keysComeFromTheServerAndAreFetchedAgainWhenNotCached() throws Exception {
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        LoginTestSupport.loginOnPrem(s);
        // Waits for the background pool fill; more than three entries in sdkpref_batch is taken to
        // mean the pool holds keys.
        LoginTestSupport.await("key pool", () -> mContext.getSharedPreferences("sdkpref_batch", Context.MODE_PRIVATE).getAll().size() > 3);

        KeyDetails key = SdkSession.getSdkSession().getKeyProvider().getKeyFromPooledKeys();
        assertArrayEquals(s.keys.keyData(key.keyId), key.keyData);

        // the device state of another device: nothing cached
        mContext.getSharedPreferences("sdkpref_cached", Context.MODE_PRIVATE).edit().clear().commit();
        BaseApiProvider api = SdkSession.getSdkSession().getApiProvider();
        // With sdkpref_cached emptied, the key can only come from the server, and its bytes must
        // match what the server holds for that id.
        Response fetched = api.retrieveKey(key.keyId);
        assertTrue(fetched.toString(), fetched.isSuccess());
        assertArrayEquals(s.keys.keyData(key.keyId), (byte[]) fetched.getResponseData());
        // An unknown key id returns a failed Response carrying this error code instead of
        // throwing.
        assertEquals(50021, api.retrieveKey("no-such-key").getErrorCode());
    }

    @Test
    public void keyMadeOfflineIsEscrowedWhenTheServiceRuns() throws Exception {
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        LoginTestSupport.loginOnPrem(s);
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        // The real network info is saved before goOffline nulls it, so it can be put back later
        // for the escrow service.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo active = cm.getActiveNetworkInfo();
        SdkTestSupport.goOffline(mContext);
        // Emptying the pooled keys makes the next key come from the device while no server can be
        // reached.
        mContext.getSharedPreferences("sdkpref_batch", Context.MODE_PRIVATE).edit().clear().commit();

        KeyDetails local = SdkSession.getSdkSession().getKeyProvider().getKeyFromPooledKeys();
        assertTrue(OfflineKeyStore.getInstance().hasKeysToEscrow());
        // keyData returns null for an id the server has never seen, so the key exists only on the
        // device.
        assertEquals(null, s.keys.keyData(local.keyId));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(active);
        ShadowAlarmManager alarms = shadowOf(mContext.getSystemService(AlarmManager.class));
        Intent escrow = null;
        // Searches all alarms by the target service's class name, because the escrow alarm need
        // not be the next one to fire.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (DdgEscrowKeysService.class.getName().equals(intent.getComponent().getClassName())) escrow = intent;
        }
        assertNotNull(escrow);
        Robolectric.buildService(DdgEscrowKeysService.class, escrow).create().get().onHandleIntent(escrow);

        // The server record must be marked escrowed and hold the same bytes as the local key, and
        // nothing may be left to escrow.
        KeyServer.Key stored = s.keys.keys().get(local.keyId);
        assertTrue(stored.escrowed);
        assertArrayEquals(local.keyData, stored.data);
        assertFalse(OfflineKeyStore.getInstance().hasKeysToEscrow());
    }

    @Test
    public void logoutUploadsTheAuditEventsAndEndsTheSession() throws Exception {
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        String email = LoginTestSupport.loginOnPrem(s);
        File file = new File(mContext.getFilesDir(), "report-" + email + ".docx");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The test expects logout to upload this XEN_NEW event before the session ends.
        AuditLog.sendAuditLog(AuditLog.AuditLogType.XEN_NEW, file, "key-1", 0);

        assertTrue(SdkSession.logout());

        assertTrue(s.keys.auditEvents.stream().anyMatch(e -> e.contains(file.getName()) && e.contains(email)));
        assertFalse(SdkSession.isSessionValid());
        assertEquals(null, SdkSession.getSdkSession());
        // Logout also removes the key stored through KeystoreUtils, so restoreKey finds nothing.
        assertEquals(null, KeystoreUtils.restoreKey(mContext));
    }

    @Test
    public void auditEventOfAFileWithQuotesInItsNameIsUploadedPastAnUnreadableRow() throws Exception {
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        LoginTestSupport.loginOnPrem(s);
        // An unparsable row is queued ahead of the real event; the upload has to get past it and
        // still send the later event.
        new AuditLogsDatabase(mContext).addLog("{unreadable", null);
        File file = new File(mContext.getFilesDir(), "minutes \"final\".docx");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AuditLog.sendAuditLog(AuditLog.AuditLogType.XEN_NEW, file, "key-1", 0);

        assertTrue(SdkSession.logout());

        // The quotes arrive backslash-escaped in the uploaded text; the Java literal matches
        // minutes \"final\".docx.
        assertTrue(s.keys.auditEvents.stream().anyMatch(e -> e.contains("minutes \\\"final\\\".docx")));
    }
}
