/*
 * Robolectric tests of the inactivity lock on the account settings screen. Each test sets a PIN,
 * opens the screen unlocked, and checks for the PIN screen after a manual lock, after the passcode
 * timer alarm, or after a user interaction. The time of the last interaction is passed through a
 * system property. Each check first sets that time to either now or one second past the timeout,
 * then fires the alarm or the touch.
 */
package com.selnenia.ddpsl.app;

import static com.selnenia.ddpsl.CoreTestSupport.idle;
import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.pinScreen;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;
import com.selnenia.ddpsl.settings.activity.SLAccountSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class InactivityLockTest {

    @Test
    public void lockMeLocksAtOnceAndTheAlarmOnlyAfterTheTimeout() throws Exception {
        PinCodeFragmentTest.setUpPin("1357");
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        idle();
        assertNull(pinScreen(settings));

        // Lock me in the sliding menu
        settings.findViewById(R.id.slidem_lock_me).performClick();
        assertNotNull(pinScreen(settings));
        typePin(settings, "1357");
        // Unlocking can take further main-looper work, so the test waits until the PIN screen is
        // gone before asserting.
        idleUntil(() -> pinScreen(settings) == null);
        assertNull(pinScreen(settings));

        // the alarm within the timeout: no lock
        System.setProperty(SecureLifecycleApp.SYSTEM_TIME_OF_LAST_USER_INTERACTION,
                Long.toString(System.currentTimeMillis()));
        // The last interaction was just now, so the alarm finds the timeout not yet passed and the
        // screen stays unlocked.
        new PasscodeTimerAlarmReciever().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertNull(pinScreen(settings));

        // the alarm after the timeout: the PIN
        System.setProperty(SecureLifecycleApp.SYSTEM_TIME_OF_LAST_USER_INTERACTION,
                Long.toString(System.currentTimeMillis() - SecureLifecycleApp.PASSCODE_TIMEOUT_INTERVAL - 1000));
        // The last interaction now lies the timeout plus 1000 ms in the past, so the same alarm
        // brings up the PIN screen.
        new PasscodeTimerAlarmReciever().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertNotNull(pinScreen(settings));
    }

    @Test
    public void aTouchAfterTheTimeoutLocksBeforeTheAlarmComes() throws Exception {
        PinCodeFragmentTest.setUpPin("1357");
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        idle();
        assertNull(pinScreen(settings));

        System.setProperty(SecureLifecycleApp.SYSTEM_TIME_OF_LAST_USER_INTERACTION,
                Long.toString(System.currentTimeMillis() - SecureLifecycleApp.PASSCODE_TIMEOUT_INTERVAL - 1000));
        // No alarm is fired here: the interaction itself meets the old timestamp and locks once
        // the main looper has run.
        settings.onUserInteraction();
        idle();
        assertNotNull(pinScreen(settings));
    }
}
