/*
 * Subclasses the SDK's base intent service and overrides five callbacks. Four have empty bodies,
 * so configuration, anchor-app status, upgrade and profile notifications are dropped. Only a
 * clear-app-data command acts, posting APP_EVENT_WIPE_CONTAINER to the SLAppState singleton.
 */
package com.selnenia.securelifecycle;

import android.content.Context;
import android.os.Bundle;

import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.selnenia.ddpsl.app.SLAppState;

/**
 * Receives the callbacks from the LanriLor SDK; a clear app data command wipes the container.
 */
public class LanriLorSDKIntentService extends LanriLorSDKBaseIntentService {
    private static final String TAG = "LanriLorSDKIntentService";

    @Override
    protected void onApplicationConfigurationChange(Bundle appConfiguration) {
    }

    @Override
    protected void onAnchorAppStatusReceived(Context context, AnchorAppStatus status) {
    }

    @Override
    protected void onAnchorAppUpgrade(Context context, boolean isUpgrade) {
    }

    @Override
    protected void onApplicationProfileReceived(Context context, String profileId, ApplicationProfile applicationProfile) {
    }

    @Override
    protected void onClearAppDataCommandReceived(final Context context, final ClearReasonCode reasonCode) {

        // The reason code and context are not read, so every reason leads to the same wipe event.
        SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_WIPE_CONTAINER);
    }
}
