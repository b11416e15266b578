/*
 * Tests the policy violation screen for the maximum time-out case: it names the cause, then wipes
 * the container after a delay. The container comes from PinCodeFragmentTest.setUpPin, and the wipe
 * is observed through SLFileMgr's root directory and the initialized status in SLAppState.
 */
package com.selnenia.ddpsl.settings.activity;

import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;
import com.selnenia.ddpsl.files.SLFileMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class SLPolicyViolationTest {

    @Test
    public void theViolationScreenTellsWhyThenWipesTheContainer() throws Exception {
        PinCodeFragmentTest.setUpPin("1357");
        final SLAppState state = SLAppState.getInstance();
        // The container has to start initialized, or the cleared status at the end would prove
        // nothing.
        assertTrue(state.isAppInitialized());

        // The launch type extra selects which reason text the screen shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SLPolicyViolation.class)
                .putExtra(SLPolicyViolation.EXTRA_LAUNCH_TYPE, SLPolicyViolation.POLICY_VIOLATION_TYPE_MAX_TIME_OUT);
        Activity screen = Robolectric.buildActivity(SLPolicyViolation.class, intent).setup().get();
        assertEquals(screen.getString(R.string.policy_violation_max_time_out),
                ((TextView) screen.findViewById(R.id.policy_violation_specific)).getText().toString());

        // five seconds on, the container is wiped: its state (the uninitialized mark that the wipe
        // sets goes with the rest of the preferences), keys and, last, its files
        final File root = new File(SLFileMgr.getInstance(screen).getRootPath());
        // The root has to exist first for its removal to show the wipe; since files are removed
        // last, waiting for the root to disappear also waits for the rest of the wipe.
        assertTrue(root.isDirectory());
        idleUntil(() -> !root.exists());
        assertFalse(root.exists());
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_APP_INITIALIZED));
    }
}
