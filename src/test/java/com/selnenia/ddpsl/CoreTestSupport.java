package com.selnenia.ddpsl;

import static com.selnenia.ddgmobilesdk.SdkTestSupport.clear;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.app.SLAppLauncherExt;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.ddp.DdgAuthListener;
import com.selnenia.ddpsl.fragments.PinCodeFragment;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.settings.SLUserSettings;
import com.selnenia.ddpsl.settings.activity.SLSettingsArrayAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper for the app core. Tests only.
 *
 * - TestApp: the manifest's application, started behind the SDK's signing check (through
 *   SdkTestSupport), after the process-wide singletons of the previous test are cleared.
 * - pinScreen / typePin: the PIN screen an activity shows, and digits typed on its pad.
 * - idleUntil: runs the main looper until a condition holds (background tasks included).
 */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    public static class TestApp extends SecureLifecycleApp {
        @Override
        public void onCreate() {
            try {
                reset();
                SdkTestSupport.reset();
                SdkTestSupport.initializeSdk(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    static void reset() throws Exception {
        SLAppState.reset();
        clear(SLSecurityMgrInternal.class, "_instance", "mContext");
        clear(SLSettingsMgr.class, "_instance", "mContext");
        clear(SLSettingsMgrInternal.class, "_instance", "mContext");
        clear(SLAppLauncherExt.class, "_instance", "mContext");
        clear(DDPManager.class, "sDdpManager");
        clear(DdgAuthListener.class, "sSelfInstance");
        clear(AWAuthHelper.class, "sInstance");
        clear(PinCodeFragment.class, "sSharedPref");
        clear(SLSettingsArrayAdapter.class, "sSharedPref");
        clear(SLUserSettings.class, "sInstance");
        SdkTestSupport.setStatic(PinCodeFragment.class, "mPinChangeType", 0);
        SdkTestSupport.setStatic(PinCodeFragment.class, "failedAttempts", 0);
        SecureLifecycleApp.isAppForceClosed = true;
    }

    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
            R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    public static Fragment pinScreen(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentByTag("pincode_frag");
    }

    public static void typePin(Activity activity, String pin) {
        View pad = pinScreen(activity).getView();
        for (char c : pin.toCharArray()) {
            pad.findViewById(DIGITS[c - '0']).performClick();
            idle();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits some 10 s at most: well past the app's 5 s timers, which run in real time. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        idle();
    }

    /** The next activity started from the given one, past the system's permission requests. */
    public static Intent nextScreen(Activity activity) {
        idle();
        Intent next;
        do {
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }
}
