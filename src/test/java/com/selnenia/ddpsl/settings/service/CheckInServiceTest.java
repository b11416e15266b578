/*
 * Tests CheckInService's alarm for the end of the check-in period. A check-in issues the schedule
 * request, the CHECKIN_EXPIRATION policy in days sets the alarm time, and the expiry action opens
 * the violation screen. An expiry removed from the policy leaves no alarm, even after a boot.
 * Intents are handed to the service through run, which handles each one on the test thread so the
 * alarm manager's shadow can be read straight after.
 */
package com.selnenia.ddpsl.settings.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.ddp.DdgAuthListener;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class CheckInServiceTest {

    /**
     * Builds and creates the service, then calls its non-public onHandleIntent through reflection,
     * so the intent is handled synchronously on the calling thread instead of through the service
     * start path. Any failure, including one thrown inside the handler and wrapped by the
     * reflective call, comes out as an unchecked IllegalStateException, so tests need not declare
     * it.
     */
    private static void run(Intent intent) {
        ServiceController<CheckInService> service = Robolectric.buildService(CheckInService.class, intent).create();
        try {
            java.lang.reflect.Method handle = CheckInService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aCheckInStartsTheExpiryPeriodOfThePolicyAndItsEndShowsTheWipe() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // the check-in: the DDP service records it, and the schedule request follows
        DdgAuthListener.getInstance().checkin();
        // The shadow hands out started services in order: the first is the login service's
        // check-in intent and the second is the schedule request.
        Intent ddp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DdpslAbstractLoginService.getIntentForCheckin(app).getComponent(), ddp.getComponent());
        Intent schedule = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckInService.ACTION_SCHEDULE_ALARM, schedule.getAction());

        // no expiry in the policy: no alarm
        run(schedule);
        // With no expiry in the policy, handling the schedule request sets no alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // two days: the alarm two days on
        PolicyTestSupport.setPolicy(DdgMobilePolicy.CHECKIN_EXPIRATION, "2");
        // before is taken just ahead of scheduling, so the trigger is at least two days later: 2 *
        // 86400000 = 172800000 ms. The extra minute of slack covers the time the handling takes.
        long before = System.currentTimeMillis();
        run(schedule);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(at - before >= 2 * 86400000L && at - before < 2 * 86400000L + 60000L);

        // the end of the period: the violation screen, which wipes
        run(new Intent(app, CheckInService.class).setAction(CheckInService.ACTION_CHECK_IN_EXPIRATION));
        // The expiry action starts SLPolicyViolation with the max time-out type; a missing extra
        // would read as the default 0 and fail the check.
        Intent wipe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SLPolicyViolation.class.getName(), wipe.getComponent().getClassName());
        assertEquals(SLPolicyViolation.POLICY_VIOLATION_TYPE_MAX_TIME_OUT, wipe.getIntExtra("launch_type", 0));
    }

    @Test
    public void aPolicyWithoutExpiryLeavesNoAlarmToComeBackAtBoot() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent schedule = new Intent(app, CheckInService.class).setAction(CheckInService.ACTION_SCHEDULE_ALARM);
        PolicyTestSupport.setPolicy(DdgMobilePolicy.CHECKIN_EXPIRATION, "2");
        run(schedule);

        // the expiry is taken out of the policy, then the device restarts
        PolicyTestSupport.setPolicy(DdgMobilePolicy.CHECKIN_EXPIRATION, "0");
        // The second request, with an expiry of 0, has to cancel the alarm set for two days, and
        // the boot action that follows must not bring it back.
        run(schedule);
        run(new Intent(app, CheckInService.class).setAction(CheckInService.ACTION_BOOT_COMPLETE));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
