package com.selnenia.ddpsl;

import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.nextScreen;
import static com.selnenia.ddpsl.CoreTestSupport.pinScreen;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.LoginTestSupport;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SaasAuthActivity;
import com.selnenia.ddpsl.activities.SplashActivity;
import com.selnenia.ddpsl.ddp.DdgAuthListener;
import com.selnenia.ddpsl.ddp.DdgSdkBroadcastReceiver;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fragments.PinCodeFragmentTest;
import com.selnenia.standin.StandIns;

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
        s.keys.addTenantUser(tenant, email, "Secret-1", true);
        Activity screen = Robolectric.buildActivity(SaasAuthActivity.class, login).setup().get();
        LoginTestSupport.signIn(screen, email, "Secret-1");
        shadowOf(splash).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstStartRoutesToTheLoginThenASignedInUserSetsThePin() throws Exception {
        SecureLifecycleApp app = (SecureLifecycleApp) RuntimeEnvironment.getApplication();
        assertTrue(DdgAuthListener.getInstance().isSdkInitialized());
        boolean sdkReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            sdkReceiver |= w.getBroadcastReceiver() instanceof DdgSdkBroadcastReceiver;
        }
        assertTrue(sdkReceiver);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = nextScreen(splash);
        assertEquals(SaasAuthActivity.class.getName(), login.getComponent().getClassName());

        // an email of no tenant is refused
        StandIns s = LoginTestSupport.pointAtStandIns();
        Activity refused = Robolectric.buildActivity(SaasAuthActivity.class, login).setup().get();
        ((EditText) refused.findViewById(R.id.user_email)).setText(LoginTestSupport.newEmail("nowhere.test"));
        refused.findViewById(R.id.login_sign_in).performClick();
        LoginTestSupport.await("error dialog", () -> refused.getFragmentManager().findFragmentByTag("AuthErrorAlert") != null);
        TextView message = refused.getFragmentManager().findFragmentByTag("AuthErrorAlert").getView().findViewById(R.id.sl_alert_message);
        assertEquals(app.getString(R.string.error_tenant_or_user_not_found), message.getText().toString());

        signInNewUser(s, splash, login);
        Fragment pin = pinScreen(splash);
        assertEquals(app.getString(R.string.new_pin_title),
                ((TextView) pin.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aRestartAsksForThePinThenOpensTheLastApp() throws Exception {
        PinCodeFragmentTest.setUpPin("1357");
        SecureLifecycleApp.isAppForceClosed = true;
        // the host may have an su binary: the policy lets the device pass the root check
        PolicyTestSupport.setPolicy(DdgMobilePolicy.ALLOW_JAILBREAK, "true");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(pinScreen(splash));
        typePin(splash, "1357");
        idleUntil(() -> pinScreen(splash) == null);
        // with the session valid, the splash goes on to the last app
        splash.launch();
        Intent next = nextScreen(splash);
        assertEquals(FileExploreMain.class.getName(), next.getComponent().getClassName());
    }
}
