/*
 * Tests that a pending policy change is shown for review at the next unlock and applied when the
 * user accepts it. The pending state is set by hand in two places, the SLAppState status and a
 * JSON work list in the checker's preferences. The settings screen is then locked and unlocked
 * with the PIN, the unlock starts SLPolicyUpdate, and that screen's rows and OK button are
 * checked.
 */
package com.selnenia.ddpsl.settings.activity;

import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;
import com.selnenia.ddpsl.settings.SLPolicyChangeChecker;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class SLPolicyUpdateTest {

    @Test
    public void aPendingPolicyIsShownAfterTheUnlockAndAppliedOnOk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PinCodeFragmentTest.setUpPin("1357");
        // a pending change as the policy check leaves it (nothing in this program writes it yet)
        SLAppState state = SLAppState.getInstance();
        state.setAppStatus(SLAppStatus.APP_STATE_POLICY_PENDING);
        // The work list is a JSON array of key and value objects; its single entry sets the login
        // failure action to -2 and is committed before the screen that reads it is built.
        new SLSharedPreferences(app, "SLPolicyChangeChecker", Context.MODE_PRIVATE).edit()
                .putStringClear(SLPolicyChangeChecker.POLICY_CHANGE_WORK_LIST, "[{\"key\":\""
                        + DdgMobilePolicy.LOGIN_FAILURE_ACTION.getKey() + "\",\"value\":\"-2\"}]").commit();

        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        // Locking through an app event and typing the PIN unlocks the screen, and that unlock,
        // with the status pending, starts the review screen.
        state.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_LOCK);
        typePin(settings, "1357");
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(SLPolicyUpdate.class.getName(), review.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SLPolicyUpdate.class, review).setup().get();
        ListView list = screen.findViewById(R.id.policy_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.login_failure_action), ((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        // The stored value -2 is shown as the wipe action's label, not as a number.
        assertEquals(app.getString(R.string.failed_login_action_wipe), ((TextView) row.findViewById(R.id.textView_value)).getText().toString());

        screen.findViewById(R.id.policychangeok).performClick();
        // Applying the change runs until the screen finishes, after which the pending status is
        // cleared.
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_POLICY_PENDING));
    }
}
