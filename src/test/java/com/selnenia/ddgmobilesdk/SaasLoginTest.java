package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import org.junit.Test;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SaasLoginTest {

    @Test
    public void internalUserSignsInThroughAzureAndEnrolls() throws Exception {
        StandIns s = LoginTestSupport.start(new AWDefaultUiAuthProvider());
        KeyServer.Tenant tenant = LoginTestSupport.newTenant(s);
        String email = LoginTestSupport.newEmail(tenant.domain);
        s.keys.addTenantUser(tenant.name, email, "unused", false);

        SaasAuthActivity act = login(email, null);

        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEnrolled(s, tenant, email);
        assertTrue(!SdkSession.isExternalUser());
    }

    @Test
    public void externalUserSignsInThroughCognitoAndEnrolls() throws Exception {
        StandIns s = LoginTestSupport.start(new AWDefaultUiAuthProvider());
        KeyServer.Tenant tenant = LoginTestSupport.newTenant(s);
        String email = LoginTestSupport.newEmail("partner.test");
        s.keys.addTenantUser(tenant.name, email, "Secret-1", true);

        SaasAuthActivity act = login(email, "Secret-1");

        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEnrolled(s, tenant, email);
        assertTrue(SdkSession.isExternalUser());
    }

    @Test
    public void blacklistedUserAndSuspendedTenantAreToldByTheNextPolicyRetrieval() throws Exception {
        StandIns s = LoginTestSupport.start(new AWDefaultUiAuthProvider());
        KeyServer.Tenant tenant = LoginTestSupport.newTenant(s);
        String email = LoginTestSupport.newEmail(tenant.domain);
        s.keys.addTenantUser(tenant.name, email, "unused", false);
        login(email, null);
        BaseApiProvider api = SdkSession.getSdkSession().getApiProvider();

        s.keys.user(email).blacklisted = true;
        assertEquals(50009, api.retrievePolicy().getErrorCode());
        assertTrue(SdkSession.isUserBlacklisted());
        assertEquals("com.selnenia.ddgmobilesdk.action.USER_BLACKLISTED", lastBroadcast());

        s.keys.user(email).blacklisted = false;
        assertTrue(api.retrievePolicy().isSuccess());
        assertFalse(SdkSession.isUserBlacklisted());
        assertEquals("com.selnenia.ddgmobilesdk.action.USER_UNBLACKLISTED", lastBroadcast());

        tenant.suspended = true;
        assertEquals(50010, api.retrievePolicy().getErrorCode());
        assertTrue(SdkSession.isTenantSuspended());
        assertEquals("com.selnenia.ddgmobilesdk.action.TENANT_SUSPENDED", lastBroadcast());
    }

    private static String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** The sign-in screen as the app opens it first, signed in through. */
    private static SaasAuthActivity login(String email, String password) throws Exception {
        SaasAuthActivity act = Robolectric.buildActivity(SaasAuthActivity.class,
                new Intent().putExtra("initialLogin", true)).setup().get();
        LoginTestSupport.signIn(act, email, password);
        return act;
    }

    private static void assertEnrolled(StandIns s, KeyServer.Tenant tenant, String email) {
        String deviceUid = SdkSession.getSdkSession().getApiProvider().getDeviceUid();
        KeyServer.Device device = s.keys.devices().get(deviceUid);
        assertEquals(email, device.user);
        assertEquals(tenant.name, device.tenant);
        assertTrue(SdkSession.isSessionValid());
    }
}
