package com.selnenia.ddpsl.ddp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.settings.SLUserSettings;
import com.selnenia.ddpsl.settings.service.CheckInService;

/**
 * Singleton that initializes the SDK once and, on the keys-available event, saves the SDK
 * bookmarks and inactivity timeout and may check in.
 */
public class DdgAuthListener{

    private static final String TAG = "DdgAuthListener";

    private static DdgAuthListener sSelfInstance = null;
    private static boolean         sSdkInitialized = false;

    /**
     * This handler is bound to the main looper, so events are handled on the UI thread.
     */
    protected Handler appStateHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Only app events are acted on; all other messages are dropped.
            if (SLAppState.MSG_TYPE_APP_EVENT != msg.arg1) {
                return;
            }

            if (msg.what == SLAppState.SLAppEvent.APP_EVENT_KEYS_AVAILABLE.ordinal()) {

                saveToSLSettings();

                // Checks in only when at least one interval has passed. For example, with the last
                // check-in at t and an interval of 60000 ms, an event at t+59999 skips and one at
                // t+60000 checks in.
                if (System.currentTimeMillis() - DdpslAbstractLoginService.getLastCheckInTime() >= DdpslAbstractLoginService.getCheckinInterval()) {
                    checkin();
                }
            }
        }
    };

    private DdgAuthListener(){
        // Registering here means the handler is added exactly once, by the single instance.
        SLAppState.getInstance().registerAppStateChangeHandler(appStateHandler);
    }

    public static DdgAuthListener getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads from both creating it.
        if (null == sSelfInstance) {
            //synchronized part should limit to null test
            synchronized (DdgAuthListener.class) {
                if (null == sSelfInstance) {
                    // The instance is published before SDK init runs, so isSdkInitialized() can
                    // read false until init returns.
                    sSelfInstance = new DdgAuthListener();

                    Response initSdkResponse;

                    //Initialize the SDK with user name if an upgrade is needed
                    if (Dg25UpgradeHandler.isUpgradeNeeded())
                    {
                        initSdkResponse = SdkSession.initializeSdk(SecureLifecycleApp.getAppContext(), Dg25UpgradeHandler.getUsername());
                    }
                    else
                    {
                        initSdkResponse = SdkSession.initializeSdk(SecureLifecycleApp.getAppContext());
                    }

                    // Init is tried only here. A failed init stays false, because later calls find
                    // the instance already set.
                    if (!initSdkResponse.isSuccess()) {
                        sSdkInitialized = false;
                    } else {
                        sSdkInitialized = true;
                    }

                }
            }
        }

        return sSelfInstance;
    }

    public boolean isSdkInitialized() {
        return sSdkInitialized;
    }

    private void saveToSLSettings(){
        SLSettingsMgrInternal.getInstance().applyWebBookmarksChanges(DdgMobilePolicy.getBookmark());
        // the policy's timeout; the lock timer, started at the default before this, restarts with it
        SLUserSettings.getInstance().setUserInactivityTimeout(DdgMobilePolicy.getInactivityTimeout());
        SecureLifecycleApp.startPasscodeTimer();
        // The persisted flag must be set, because the broadcast receiver ignores policy changes
        // until it is.
        SLAppState.getInstance().setAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED);
        SLAppState.getInstance().setAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS);
    }

    /**
     * Checks in: the DDP service records the check-in, and the check-in expiration period starts
     * again.
     */
    public void checkin() {
        Context context = SecureLifecycleApp.getAppContext();
        context.startService(DdpslAbstractLoginService.getIntentForCheckin(context));
        CheckInService.scheduleCheckInAlarm(context);
    }
}
