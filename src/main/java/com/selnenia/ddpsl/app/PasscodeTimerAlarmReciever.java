/*
 * On each alarm, measures idle time since the last user interaction recorded in a system property
 * and stores it in another property. It then sends the device-lock event if the timeout was
 * exceeded, or otherwise restarts the passcode timer.
 */
package com.selnenia.ddpsl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenia.ddpsl.SecureLifecycleApp;

public class PasscodeTimerAlarmReciever extends BroadcastReceiver {

    private static final String TAG = "PasscodeTimerAlarmReciever";

    @Override
    public void onReceive(Context context, Intent intent) {
        long currentTimeMillis = System.currentTimeMillis();
        long idleTimeMillis;
        // A missing interaction time defaults to now, giving an idle time of 0, so the timer is
        // simply restarted.
        long lastUserInteractionTimeMillis = Long.valueOf(System.getProperty("timeOfLastUserInteraction", Long.toString(currentTimeMillis)));
        idleTimeMillis = currentTimeMillis - lastUserInteractionTimeMillis;
        System.setProperty("userIdleTime", Long.toString(idleTimeMillis));
        // The comparison is strict: an idle time exactly equal to the interval still restarts the
        // timer.
        if (idleTimeMillis > SecureLifecycleApp.PASSCODE_TIMEOUT_INTERVAL) {
            SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_LOCK);
        } else {
            SecureLifecycleApp.startPasscodeTimer();
        }
    }
}
