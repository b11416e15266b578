/*
 * Runs as a sticky, unbound service so it is told when the user removes the app's task, and clears
 * the authenticated status if initialization had not finished.
 */
package com.selnenia.ddpsl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnenia.ddpsl.app.SLAppState;

public class AppCloseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SLAppState slAppState = SLAppState.getInstance();
        boolean hasUserAuthenticated = slAppState
                .checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED);
        if (hasUserAuthenticated && !slAppState.isAppInitialized()) {
            //Reset the app authenticated flag if the user closed the app before initialization completed
            slAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED);
        }

        super.onTaskRemoved(rootIntent);

    }

}
