// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// the service that the agent starts to hand its commands to the app. The agent sends
// ACTION_CLEAR_APP_DATA (extra EXTRA_REASON, a ClearReasonCode name) or
// ACTION_APPLICATION_CONFIGURATION (extra EXTRA_CONFIGURATION, a Bundle).
package com.lanrilor.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

public abstract class LanriLorSDKBaseIntentService extends IntentService {
    public static final String ACTION_CLEAR_APP_DATA = "com.lanrilor.sdk.action.CLEAR_APP_DATA";
    public static final String ACTION_APPLICATION_CONFIGURATION = "com.lanrilor.sdk.action.APPLICATION_CONFIGURATION";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_CONFIGURATION = "configuration";

    public LanriLorSDKBaseIntentService() {
        super("LanriLorSDKIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (ACTION_CLEAR_APP_DATA.equals(intent.getAction())) {
            String reason = intent.getStringExtra(EXTRA_REASON);
            onClearAppDataCommandReceived(this, reason == null ? ClearReasonCode.UNKNOWN : ClearReasonCode.valueOf(reason));
        } else if (ACTION_APPLICATION_CONFIGURATION.equals(intent.getAction())) {
            onApplicationConfigurationChange(intent.getBundleExtra(EXTRA_CONFIGURATION));
        }
    }

    protected abstract void onApplicationConfigurationChange(Bundle appConfiguration);

    protected abstract void onAnchorAppStatusReceived(Context context, AnchorAppStatus status);

    protected abstract void onAnchorAppUpgrade(Context context, boolean isUpgrade);

    protected abstract void onApplicationProfileReceived(Context context, String profileId, ApplicationProfile profile);

    protected abstract void onClearAppDataCommandReceived(Context context, ClearReasonCode reasonCode);
}
