/*
 * Drives OnPremAuthActivity against the on-premises key server from StandIns. A wrong password
 * must show the AuthErrorAlert dialog with the saas_login_failure text. The right password must
 * then finish the screen with RESULT_OK and enroll a device for the user, and the device uid the
 * server holds must equal the one the session's API provider reports.
 */
package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.EditText;

import com.selnenia.ddgmobilesdk.uiauth.R;
import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnPremLoginTest {

    @Test
    public void loginScreenRefusesWrongPasswordThenEnrollsTheDevice() throws Exception {
        // Resets the SDK, points it at StandIns and registers the default UI provider before the
        // activity is built.
        StandIns s = LoginTestSupport.start(new OnPremDefaultUiAuthProvider());
        String email = LoginTestSupport.newEmail("onprem.test");
        s.keys.addUser(email, "right", false);

        ActivityController<OnPremAuthActivity> c = Robolectric.buildActivity(OnPremAuthActivity.class,
                new Intent().putExtra("initialLogin", true)).setup();
        OnPremAuthActivity act = c.get();
        ((EditText) act.findViewById(R.id.server_name)).setText(s.keys.url());
        ((EditText) act.findViewById(R.id.edit_email)).setText(email);
        ((EditText) act.findViewById(R.id.edit_password)).setText("wrong");
        act.findViewById(R.id.login_sign_in).performClick();
        // The failure is reported asynchronously, so the main looper is run until the dialog
        // fragment is added.
        LoginTestSupport.await("error dialog", () -> act.getFragmentManager().findFragmentByTag("AuthErrorAlert") != null);
        TextView message = act.getFragmentManager().findFragmentByTag("AuthErrorAlert").getView()
                .findViewById(com.selnenia.ddgmobilesdk.R.id.sl_alert_message);
        assertEquals(act.getString(R.string.saas_login_failure), message.getText().toString());

        ((EditText) act.findViewById(R.id.edit_password)).setText("right");
        act.findViewById(R.id.login_sign_in).performClick();
        // The screen finishing is the only signal that sign-in is complete.
        LoginTestSupport.await("login", act::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(act).getResultCode());
        // Searches all devices on the server by user; if sign-in enrolled none, the result is null
        // and the next assert fails.
        KeyServer.Device device = s.keys.devices().values().stream()
                .filter(d -> email.equals(d.user)).findFirst().orElse(null);
        assertNotNull(device);
        assertEquals(device.uid, SdkSession.getSdkSession().getApiProvider().getDeviceUid());
        assertTrue(SdkSession.isSessionValid());
    }
}
