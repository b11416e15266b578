/*
 * Checks that AppCloseService.onTaskRemoved drops the authenticated status while no PIN is set,
 * and keeps it once PinCodeFragmentTest.setUpPin has set one. The same SLAppState singleton and
 * service instance serve both removals, so the second call sees the status that the PIN setup
 * left.
 */
package com.selnenia.ddpsl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class AppCloseServiceTest {

    @Test
    public void closingTheTaskBeforeThePinIsSetForgetsTheSignInOnly() throws Exception {
        SLAppState state = SLAppState.getInstance();
        AppCloseService service = Robolectric.setupService(AppCloseService.class);

        state.setAppStatus(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED);
        service.onTaskRemoved(new Intent());
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED));

        // Setting the PIN marks the app authenticated again, which the next assert confirms before
        // the second removal.
        PinCodeFragmentTest.setUpPin("1357");
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED));
        service.onTaskRemoved(new Intent());
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED));
    }
}
