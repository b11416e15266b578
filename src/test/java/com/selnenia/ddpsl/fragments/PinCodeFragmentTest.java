/*
 * Drives the PIN screen through whole activities under Robolectric: creating a PIN at first start,
 * and a lock over the settings screen that the PIN or a fingerprint lifts. It also covers the
 * failure actions that the policy sets, and PIN changes made by the user or forced by a new PIN
 * length. The helpers build on one another: newPinScreen feeds the splash a successful login
 * result, setUpPin types the new PIN twice and waits for the app to be initialized, and
 * lockedScreen opens settings and sends a device lock. Tests read the outcome from SLAppState and
 * SecurityMgr.validatePin, and change the policy mid-test through PolicyTestSupport.
 */
package com.selnenia.ddpsl.fragments;

import static com.selnenia.ddpsl.CoreTestSupport.idle;
import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.nextScreen;
import static com.selnenia.ddpsl.CoreTestSupport.pinScreen;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.activities.SplashActivity;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppEvent;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.settings.activity.SLAccountSettings;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class PinCodeFragmentTest {

    /** First start: the login result leads to the new PIN. */
    private static Activity newPinScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent result = new Intent().putExtra("data_response", new Response(true, null));
        // The splash's next started intent is answered with a successful Response under
        // data_response, as a finished login would be; the splash then shows the PIN screen.
        Shadows.shadowOf(splash).receiveResult(nextScreen(splash), Activity.RESULT_OK, result);
        assertNotNull(pinScreen(splash));
        return splash;
    }

    /** The new PIN, confirmed, makes the keys. */
    public static Activity setUpPin(String pin) throws Exception {
        Activity splash = newPinScreen();
        // The first entry sets the new PIN and the second confirms it; only a matching pair goes
        // on to make the keys.
        typePin(splash, pin);
        typePin(splash, pin);
        final SLAppState state = SLAppState.getInstance();
        // The keys are not ready when typing ends, so the main loop is idled until the app reports
        // itself initialized before the PIN is used.
        idleUntil(() -> state.checkAppStatus(SLAppStatus.APP_STATE_APP_INITIALIZED));
        return splash;
    }

    private static Activity lockedScreen() {
        // Settings is opened first so that the lock has an activity to show its PIN screen over.
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        SLAppState.getInstance().sendAppEvent(SLAppEvent.APP_EVENT_DEVICE_LOCK);
        // Idling lets the lock event be handled before the test checks that the PIN screen
        // appeared.
        idle();
        assertNotNull(pinScreen(settings));
        return settings;
    }

    @Test
    public void newPinIsConfirmedThenAWrongPinIsRefusedAndTheRightOneUnlocks() throws Exception {
        setUpPin("1357");
        SLAppState state = SLAppState.getInstance();
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_APP_INITIALIZED));
        // validatePin checks the stored PIN directly, without going through any screen.
        assertTrue(SecurityMgr.validatePin("1357"));

        Activity locked = lockedScreen();
        typePin(locked, "2468");
        // A wrong PIN leaves the lock screen in place.
        assertNotNull(pinScreen(locked));
        typePin(locked, "1357");
        idleUntil(() -> pinScreen(locked) == null);
        assertNull(pinScreen(locked));
        // Unlocking clears the device-locked status as well as removing the screen.
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_DEVICE_LOCKED));
    }

    @Test
    public void aConfirmationThatDoesNotMatchIsToldAndTheNewPinIsAskedAgain() throws Exception {
        Activity splash = newPinScreen();
        typePin(splash, "1357");
        typePin(splash, "2468");
        // A confirmation that differs shows a toast and returns the title to the new-PIN prompt,
        // so the next two entries start over as a new PIN and its confirmation.
        assertEquals(splash.getString(R.string.pin_password_is_not_same), ShadowToast.getTextOfLatestToast());
        TextView title = pinScreen(splash).getView().findViewById(R.id.title);
        assertEquals(splash.getString(R.string.new_pin_title), title.getText().toString());
        typePin(splash, "8642");
        typePin(splash, "8642");
        idleUntil(() -> SLAppState.getInstance().checkAppStatus(SLAppStatus.APP_STATE_APP_INITIALIZED));
        // Only the second, matching pair becomes the PIN.
        assertTrue(SecurityMgr.validatePin("8642"));
    }

    @Test
    public void theFailureActionOfThePolicyFollowsTheLastAllowedAttempt() throws Exception {
        setUpPin("1357");
        SLAppState state = SLAppState.getInstance();

        // a timeout of five minutes, after one wrong PIN
        PolicyTestSupport.setPolicy(DdgMobilePolicy.LOGIN_FAILURE, "1");
        PolicyTestSupport.setPolicy(DdgMobilePolicy.LOGIN_FAILURE_ACTION, DdgMobilePolicy.LoginFailureAction.TIME_OUT_FOR_5_MIN.getValue());
        Activity locked = lockedScreen();
        typePin(locked, "2468");
        // The timeout sets the user-locked pause status.
        assertTrue(state.checkAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE));
        // Advancing the main looper by 1.1 s lets the countdown tick once, so five minutes less a
        // second reads 04:xx and only the prefix is checked; the text doubles as the failure
        // message.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        TextView countdown = pinScreen(locked).getView().findViewById(R.id.message);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("04:"));

        // a lock: nothing happens but the warning
        PolicyTestSupport.setPolicy(DdgMobilePolicy.LOGIN_FAILURE, "1");
        PolicyTestSupport.setPolicy(DdgMobilePolicy.LOGIN_FAILURE_ACTION, DdgMobilePolicy.LoginFailureAction.LOCK.getValue());
        // The pause status left by the timeout is cleared so that this part starts from a plain
        // lock.
        state.resetAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE);
        locked = lockedScreen();
        typePin(locked, "2468");
        // With the lock action no activity starts, so the warning on the PIN screen is the only
        // sign.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a wipe: the violation screen, which wipes the container
        PolicyTestSupport.setPolicy(DdgMobilePolicy.LOGIN_FAILURE_ACTION, DdgMobilePolicy.LoginFailureAction.WIPE.getValue());
        // LOGIN_FAILURE is still 1 from above, so one wrong PIN is again enough.
        locked = lockedScreen();
        typePin(locked, "2468");
        Intent wipe = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The wipe runs through SLPolicyViolation, started with launch_type set to its lock type.
        assertEquals(SLPolicyViolation.class.getName(), wipe.getComponent().getClassName());
        assertEquals(SLPolicyViolation.POLICY_VIOLATION_TYPE_LOCK, wipe.getIntExtra("launch_type", 0));
    }

    @Test
    public void theUserChangesThePinFromTheSettings() throws Exception {
        setUpPin("1357");
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        // The change flow asks for the current PIN, then the new one and its confirmation, hence
        // the three entries.
        settings.findViewById(R.id.btnChangePin).performClick();
        idle();
        assertNotNull(pinScreen(settings));
        typePin(settings, "1357");
        typePin(settings, "8642");
        typePin(settings, "8642");
        idleUntil(() -> SecurityMgr.validatePin("8642"));
        assertTrue(SecurityMgr.validatePin("8642"));
        // After the change the old PIN is refused.
        assertFalse(SecurityMgr.validatePin("1357"));
    }

    @Test
    public void aPinTheUserChangesKeepsItsLengthWhileThePolicyAsksForAnother() throws Exception {
        setUpPin("1357");
        // the policy now says six digits, but no change of the PIN is pending
        PolicyTestSupport.setPolicy(DdgMobilePolicy.PIN_LENGTH, "6");
        // Unlike the next test, no policy-change broadcast is sent here, so the four-digit PIN the
        // user picks is accepted.
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        settings.findViewById(R.id.btnChangePin).performClick();
        typePin(settings, "1357");
        typePin(settings, "8642");
        typePin(settings, "8642");
        idleUntil(() -> SecurityMgr.validatePin("8642"));

        Activity locked = lockedScreen();
        // The lock still takes four digits, the length the PIN was created with.
        typePin(locked, "8642");
        idleUntil(() -> pinScreen(locked) == null);
        assertNull(pinScreen(locked));
    }

    @Test
    public void aPolicyWithANewPinLengthMakesTheUserChangeThePinEvenAfterARestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        setUpPin("1357");
        SLAppState state = SLAppState.getInstance();
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        assertNull(pinScreen(settings));

        // the server's policy now asks for six digits: the current PIN first, with no way out
        PolicyTestSupport.setPolicy(DdgMobilePolicy.PIN_LENGTH, "6");
        // The policy-change broadcast carries the new length under the policy's own key; receiving
        // it turns the open settings screen into the forced change.
        app.sendBroadcast(new Intent("com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE")
                .putExtra(DdgMobilePolicy.PIN_LENGTH.getKey(), "6"), app.getPackageName());
        View pad = pinScreen(settings).getView();
        assertEquals(app.getString(R.string.reset_pin_title), ((TextView) pad.findViewById(R.id.title)).getText().toString());
        // The cancel button is invisible, so the change can't be dismissed.
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.button_cancel).getVisibility());

        // the app is closed before the change: the next start asks for it again, not to unlock
        SecureLifecycleApp.isAppForceClosed = true;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        pad = pinScreen(splash).getView();
        assertEquals(app.getString(R.string.reset_pin_title), ((TextView) pad.findViewById(R.id.title)).getText().toString());
        // The current PIN comes first, then the six-digit new PIN twice.
        typePin(splash, "1357");
        typePin(splash, "864213");
        typePin(splash, "864213");
        // The mandatory-change status is awaited, and the needs-change status is checked after it,
        // because the two are separate flags.
        idleUntil(() -> !state.checkAppStatus(SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE));
        assertTrue(SecurityMgr.validatePin("864213"));
        assertFalse(state.checkAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE));

        // the lock now takes the six digits
        Activity locked = lockedScreen();
        typePin(locked, "864213");
        idleUntil(() -> pinScreen(locked) == null);
        assertNull(pinScreen(locked));
    }

    @Test
    public void aFingerprintUnlocksWhereTheDeviceHasOneAndTheUserChoseIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        setUpPin("1357");
        // a device with an enrolled fingerprint; the user turned fingerprint on in the settings
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        new SLSharedPreferences(app, "SLConfigData", Context.MODE_PRIVATE)
                .edit().putBoolean("fingerprint_setting", true).commit();

        Activity locked = lockedScreen();
        idle();
        // With all of these in place the lock opens a biometric prompt, and a successful
        // authentication dismisses the PIN screen without any typing.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> pinScreen(locked) == null);
        assertNull(pinScreen(locked));
        assertFalse(SLAppState.getInstance().checkAppStatus(SLAppStatus.APP_STATE_DEVICE_LOCKED));
    }
}
