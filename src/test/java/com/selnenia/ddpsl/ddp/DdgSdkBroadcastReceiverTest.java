/*
 * Robolectric test that broadcasts policy-change intents as the mobile SDK does and checks how the
 * app state and user settings react. policyChange turns its varargs into intent extras and sends
 * the broadcast with the package name as the required receiver permission. It then runs idle, so
 * the asserts come after the broadcast.
 */
package com.selnenia.ddpsl.ddp;

import static com.selnenia.ddpsl.CoreTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.settings.SLUserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class DdgSdkBroadcastReceiverTest {

    private static void policyChange(Context app, String... keyValues) {
        Intent change = new Intent("com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE");
        // Arguments are taken as key, value pairs. An odd count would leave the last key without a
        // value and fail with an index exception.
        for (int i = 0; i < keyValues.length; i += 2) {
            change.putExtra(keyValues[i], keyValues[i + 1]);
        }
        app.sendBroadcast(change, app.getPackageName());
        idle();
    }

    @Test
    public void aPolicyChangeAsksForANewPinAndSetsTheTimeoutOnceSettingsAreKept() {
        Context app = RuntimeEnvironment.getApplication();
        SLAppState state = SLAppState.getInstance();
        policyChange(app, DdgMobilePolicy.PIN_LENGTH.getKey(), "6");
        // While the persisted-settings flag is unset, even a new PIN length does not demand a PIN
        // change.
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE));

        // Once settings are marked persisted, the same change sets both PIN-change flags, and the
        // timeout extra "3" is stored as 3 in user settings.
        state.setAppStatus(SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED);
        policyChange(app, DdgMobilePolicy.PIN_LENGTH.getKey(), "6",
                DdgMobilePolicy.INACTIVITY_TIMEOUT.getKey(), "3");
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE));
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE));
        assertEquals(3, SLUserSettings.getInstance().getUserInactivityTimeout());
    }
}
