/*
 * Drives the app's first screens from SplashActivity. The tests cover routing to SaasAuthActivity
 * on first start, refusal of an email that belongs to no tenant, and sign-in of a new external
 * user. They also cover silent sign-in with credentials that the MDM agent exposes as lanrilor.sdk
 * system properties, for an on-premises user and for a tenant user, the password dialog when the
 * server refuses the enrolled password, and the PIN prompt after a restart. Each sign-in must end
 * on the splash's own new-PIN screen, and noAgent removes the agent properties after every test so
 * they don't leak into later tests in the JVM.
 */
package com.selnenia.ddpsl;

import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.nextScreen;
import static com.selnenia.ddpsl.CoreTestSupport.pinScreen;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.AWSdkUserAuthorization;
import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.LoginTestSupport;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SaasAuthActivity;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.activities.SplashActivity;
import com.selnenia.ddpsl.ddp.DdgAuthListener;
import com.selnenia.ddpsl.ddp.DdgSdkBroadcastReceiver;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;
import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class StartTest {

    /** An external user of a new tenant on the stand-ins types the email, then the password; the result goes back to the splash. */
    public static void signInNewUser(StandIns s, Activity splash, Intent login) throws Exception {
        String tenant = LoginTestSupport.newTenant(s).name;
        String email = LoginTestSupport.newEmail("partner.test");
        // The final true registers the user as external, unlike the false used for the tenant's
        // own domain; the password is the one typed next.
        s.keys.addTenantUser(tenant, email, "Secret-1", true);
        Activity screen = Robolectric.buildActivity(SaasAuthActivity.class, login).setup().get();
        LoginTestSupport.signIn(screen, email, "Secret-1");
        // Hands the login screen's result back to the splash as the result for the login intent,
        // so the splash can go on to the PIN screen.
        shadowOf(splash).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstStartRoutesToTheLoginThenASignedInUserSetsThePin() throws Exception {
        SecureLifecycleApp app = (SecureLifecycleApp) RuntimeEnvironment.getApplication();
        // TestApp initialized the SDK before this test ran, and the app's listener must already
        // report it.
        assertTrue(DdgAuthListener.getInstance().isSdkInitialized());
        boolean sdkReceiver = false;
        // Scans every registered receiver; |= keeps the flag true once a DdgSdkBroadcastReceiver
        // is found.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            sdkReceiver |= w.getBroadcastReceiver() instanceof DdgSdkBroadcastReceiver;
        }
        assertTrue(sdkReceiver);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // nextScreen skips intents with no component, so permission requests don't hide the login
        // screen.
        Intent login = nextScreen(splash);
        assertEquals(SaasAuthActivity.class.getName(), login.getComponent().getClassName());

        // an email of no tenant is refused
        StandIns s = LoginTestSupport.pointAtStandIns();
        Activity refused = Robolectric.buildActivity(SaasAuthActivity.class, login).setup().get();
        ((EditText) refused.findViewById(R.id.user_email)).setText(LoginTestSupport.newEmail("nowhere.test"));
        refused.findViewById(R.id.login_sign_in).performClick();
        // The error dialog shows up only after the server reply, so the test waits for its
        // fragment tag instead of asserting at once.
        LoginTestSupport.await("error dialog", () -> refused.getFragmentManager().findFragmentByTag("AuthErrorAlert") != null);
        TextView message = refused.getFragmentManager().findFragmentByTag("AuthErrorAlert").getView().findViewById(R.id.sl_alert_message);
        assertEquals(app.getString(R.string.error_tenant_or_user_not_found), message.getText().toString());

        signInNewUser(s, splash, login);
        Fragment pin = pinScreen(splash);
        assertEquals(app.getString(R.string.new_pin_title),
                ((TextView) pin.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void onAManagedDeviceTheAgentsCredentialsSignInOnPremisesWithoutALoginScreen() throws Exception {
        // The server and the agent hold the same password, so the silent sign-in needs no dialog.
        onPremisesUserOfTheAgent("Secret-1", "Secret-1");
        assertSignedInToThePinSetUp(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void onAManagedDeviceAnInternalUserSignsInThroughAzureAdWithoutALoginScreen() throws Exception {
        StandIns s = LoginTestSupport.pointAtStandIns();
        KeyServer.Tenant tenant = LoginTestSupport.newTenant(s);
        String email = LoginTestSupport.newEmail(tenant.domain);
        s.keys.addTenantUser(tenant.name, email, "Secret-1", false);
        // No lanrilor.sdk.DDPServerUrl is set here, unlike in the on-premises case.
        enrolledAgent(email, "Secret-1", null);

        assertSignedInToThePinSetUp(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(SdkSession.isSessionValid());
    }

    @Test
    public void aRefusedEnrolledPasswordIsAskedForAgainThenSignsInAndIsStoredWithTheAgent() throws Exception {
        // The server expects Secret-2 while the agent still holds Secret-1, so the first silent
        // attempt is refused.
        onPremisesUserOfTheAgent("Secret-2", "Secret-1");
        System.setProperty("lanrilor.sdk.userPassword", "Secret-2");   // changed since enrollment

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] ask = new Intent[1];
        // The found intent is kept in a one-element array, because a lambda can capture only
        // effectively final locals.
        idleUntil(() -> (ask[0] = nextScreen(splash)) != null);
        assertEquals(AWSdkUserAuthorization.class.getName(), ask[0].getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(AWSdkUserAuthorization.class, ask[0]).setup().get();
        ((EditText) dialog.findViewById(com.selnenia.ddgmobilesdk.lanrilor.R.id.user_auth_pass)).setText("Secret-2");
        dialog.findViewById(com.selnenia.ddgmobilesdk.lanrilor.R.id.ok).performClick();
        idleUntil(dialog::isFinishing);
        // The dialog's result is handed back to the splash explicitly, the same way as in
        // signInNewUser.
        shadowOf(splash).receiveResult(ask[0], shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        assertSignedInToThePinSetUp(splash);
        // After the accepted retry, the typed password replaces the agent's enrolled one.
        assertEquals("Secret-2", System.getProperty("lanrilor.sdk.enrollmentPassword"));
    }

    /** A user of the on-premises server, enrolled with the MDM agent, which configures that server. */
    private static void onPremisesUserOfTheAgent(String password, String enrolledPassword) throws Exception {
        StandIns s = LoginTestSupport.pointAtStandIns();
        String email = LoginTestSupport.newEmail("onprem.test");
        s.keys.addUser(email, password, false);
        enrolledAgent(email, enrolledPassword, s.keys.url());
    }

    /** The MDM agent's stand-in as an enrolled agent with API permission, by its settings. */
    private static void enrolledAgent(String user, String password, String ddpServerUrl) {
        System.setProperty("lanrilor.sdk.connected", "true");
        System.setProperty("lanrilor.sdk.enrolled", "true");
        System.setProperty("lanrilor.sdk.apiPermission", "true");
        System.setProperty("lanrilor.sdk.enrollmentUser", user);
        System.setProperty("lanrilor.sdk.enrollmentPassword", password);
        // System.setProperty rejects a null value, so the URL is set only when one is given.
        if (ddpServerUrl != null) System.setProperty("lanrilor.sdk.DDPServerUrl", ddpServerUrl);
    }

    private static void assertSignedInToThePinSetUp(Activity splash) throws Exception {
        idleUntil(() -> pinScreen(splash) != null);
        // No other activity may have started: the sign-in must end on the splash's own PIN
        // fragment.
        assertNull(nextScreen(splash));
        assertEquals(splash.getString(R.string.new_pin_title),
                ((TextView) pinScreen(splash).getView().findViewById(R.id.title)).getText().toString());
    }

    @After
    public void noAgent() {
        // removeIf on the key set removes the matching entries from the system properties
        // themselves.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("lanrilor.sdk."));
    }

    @Test
    public void aRestartAsksForThePinThenOpensTheLastApp() throws Exception {
        PinCodeFragmentTest.setUpPin("1357");
        // With the flag set, the splash treats this start as a restart and asks for the PIN before
        // anything else.
        SecureLifecycleApp.isAppForceClosed = true;
        // the host may have an su binary: the policy lets the device pass the root check
        PolicyTestSupport.setPolicy(DdgMobilePolicy.ALLOW_JAILBREAK, "true");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(pinScreen(splash));
        typePin(splash, "1357");
        // The PIN check finishes after typePin's idle, so the test waits until the PIN fragment is
        // gone.
        idleUntil(() -> pinScreen(splash) == null);
        // with the session valid, the splash goes on to the last app
        splash.launch();
        // The first started activity that has a component is expected to be the explorer.
        Intent next = nextScreen(splash);
        assertEquals(FileExploreMain.class.getName(), next.getComponent().getClassName());
    }
}
