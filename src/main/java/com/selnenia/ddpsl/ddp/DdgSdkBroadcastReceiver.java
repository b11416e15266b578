package com.selnenia.ddpsl.ddp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.settings.SLUserSettings;

/**
 * Handles SDK broadcasts for policy changes, user blacklisting and tenant suspension.
 */
public class DdgSdkBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DdgSdkBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action throws NullPointerException in this String switch.
        switch (intent.getAction()) {
            case "com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE":
                Log.d(TAG, "Policies received");
                checkPolicyChanges(intent);
                // check for Jailbreak status in case the root encryption status has changed
                SLAppState.getInstance().detectJailbreak();
                break;
            case "com.selnenia.ddgmobilesdk.action.USER_BLACKLISTED":
                Log.d(TAG, "User Blacklisted");
                // The exit event is sent only when a user is logged in.
                if ( !TextUtils.isEmpty( SdkSession.getLoggedInUser() )) {
                    SLAppState.getInstance().sendAppEvent( SLAppState.SLAppEvent.APP_EVENT_EXIT_DDPSL );
                }
                break;
            case "com.selnenia.ddgmobilesdk.action.TENANT_SUSPENDED":
                // Tenant suspension is only logged.
                Log.d(TAG, "Tenant Suspended");
                break;
            default:
                break;
        }
    }

    private void checkPolicyChanges(Intent intent) {
        SLAppState slAppState = SLAppState.getInstance();
        // we only have interest in policies if we have persisted the policies
        if ( !slAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED)) {
            // Policies that arrive before settings are first persisted are dropped completely, and
            // no policy-change event is sent.
            return;
        }

        Bundle extras = intent.getExtras();

        // pin length changed
        String newPinLength = extras.getString(DdgMobilePolicy.PIN_LENGTH.getKey(), "");
        // Any non-empty value triggers this path. The value itself is never compared with the
        // current one.
        if ( !newPinLength.isEmpty() ) {
            // request a mandatory pin change only if one is not already pending
            // and the pin is not to be skipped.
            if ( !slAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE) &&
                    !Dg25UpgradeHandler.isSkipPin()) {
                Dg25UpgradeHandler.setSkipPin(false);
                // The status is set before the event, so repeated policy broadcasts do not request
                // another change while one is pending.
                slAppState.setAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE);
                slAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_CHANGE_PIN);
            }
        }

        // get the inactivity timeout value; if missing, it is not applied.
        String inactivity_timeout = extras.getString(DdgMobilePolicy.INACTIVITY_TIMEOUT.getKey(), "");
        if ( !inactivity_timeout.isEmpty() ) {
            SLUserSettings slUserSettings = SLUserSettings.getInstance();
            try {
                // The value is stored as parsed, with no unit conversion here.
                slUserSettings.setUserInactivityTimeout(Integer.parseInt(inactivity_timeout));
            } catch (Exception e) {
                // ignore a value that won't parse as an integer
            }
            // The timer restarts even when the value failed to parse.
            SecureLifecycleApp.startPasscodeTimer();
        }

        // get the bookmarks string as well
        SLSettingsMgrInternal slSettingsMgrInternal = SLSettingsMgrInternal.getInstance();
        String bookmarks = extras.getString(DdgMobilePolicy.PRE_CONFIGURED_BOOKMARKS.getKey(), "");
        // A non-empty bookmark string is applied. An empty one only sets up the bookmark folders.
        if ( !bookmarks.isEmpty() ) {
            slSettingsMgrInternal.applyWebBookmarksChanges(bookmarks);
        } else {
            slSettingsMgrInternal.setUpBookmarkFolders();
        }

        // send the app event to notify about the policy change
        slAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_POLICY_CHANGE);
    }
}
