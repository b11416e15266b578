package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.selnenia.ddgmobilesdk.uiauth.R;
import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Tests only: an SDK session behind the signing check (SdkTestSupport), pointed at the login
 * stand-ins of this JVM, and a bounded wait that keeps the main looper running.
 */
public final class LoginTestSupport {
    private LoginTestSupport() {
    }

    static StandIns start(BaseAuthProvider provider) throws Exception {
        SdkTestSupport.reset();
        StandIns standIns = pointAtStandIns();
        SdkTestSupport.initializeSdk(RuntimeEnvironment.getApplication());
        SdkSession.registerAuthProvider(provider);
        return standIns;
    }

    /** The stand-ins of this JVM, pointed at, with sign-in managers that hold no earlier test's state. */
    public static StandIns pointAtStandIns() throws Exception {
        // the sign-in managers are process-wide too, holding the previous test's pool and tokens
        SdkTestSupport.clear(CognitoLoginMgr.class, "sCognitoInstance");
        SdkTestSupport.clear(AzureLoginMgr.class, "sAzureLoginManager", "sCachedTokenFile");
        SdkTestSupport.clear(AdLoginMgr.class, "sAdLoginMgr", "sCachedTokenFile");
        StandIns standIns = StandIns.shared();
        standIns.pointHere();
        // The JVM's host can run su, so the SDK's root check sees a rooted device. The server's
        // policy allows a non-genuine OS, as an administrator can set it.
        standIns.keys.setPolicy(DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), "true");
        return standIns;
    }

    /** Signs a new user in to the on-premises stand-in (no screen) and returns the user name. */
    static String loginOnPrem(StandIns standIns) {
        String email = newEmail("onprem.test");
        standIns.keys.addUser(email, "password", false);
        Response response = SdkSession.authenticateUsingCredentials(standIns.keys.url(), email, "password");
        assertTrue(response.toString(), response.isSuccess());
        return email;
    }

    /** A user name no other test uses (the stand-ins live as long as the JVM). */
    public static String newEmail(String domain) {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@" + domain;
    }

    /** A new tenant on the key server stand-in, with a domain of its own. */
    public static KeyServer.Tenant newTenant(StandIns s) {
        String name = "t" + Long.toHexString(System.nanoTime());
        return s.keys.addTenant(name, name + ".test");
    }

    /** Types the email on the sign-in screen, then the password if it asks for one, and waits for the result. */
    public static void signIn(Activity screen, String email, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.user_email)).setText(email);
        screen.findViewById(R.id.login_sign_in).performClick();
        if (password != null) {
            await("password step", () -> screen.findViewById(R.id.password_layout).isShown());
            ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
            screen.findViewById(R.id.login_sign_in).performClick();
        }
        await("login", screen::isFinishing);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 1500, condition);
    }

    /** Runs the main looper until the condition holds, some 20 ms a try, failing after the tries given. */
    public static void await(String what, int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
