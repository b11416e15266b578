/*
 * Robolectric tests of the account settings screen and the screens it leads to, driven through
 * real views. List rows and menu items are clicked, the intent each one starts is read back from
 * the activity's shadow, and that intent is used to build the next screen. Each test first puts
 * the app in the state it needs: either a signed-in account with generated security keys, or a
 * full first sign-in through the splash screen. Results are then checked in shared state such as
 * SLAppState, the check-in interval, the alternate account settings and the passcode timeout. idle
 * and idleUntil from CoreTestSupport run queued main-thread work between steps, so views made by
 * posted work exist before they are read.
 */
package com.selnenia.ddpsl.settings.activity;

import static com.selnenia.ddpsl.CoreTestSupport.idle;
import static com.selnenia.ddpsl.CoreTestSupport.idleUntil;
import static com.selnenia.ddpsl.CoreTestSupport.nextScreen;
import static com.selnenia.ddpsl.CoreTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.LoginTestSupport;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.StartTest;
import com.selnenia.ddpsl.activities.SplashActivity;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.debug.SLLog;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.settings.SLAlternateAdSettings;
import com.selnenia.standin.StandIns;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class SLAccountSettingsTest {

    /**
     * Clicks a settings row by building that row's view from the adapter and passing the index as
     * both position and id, then takes the activity the click started. The shadow hands out each
     * started intent once, so successive calls return each row's own intent, and a row that starts
     * nothing yields null.
     */
    private static Intent clickRow(Activity settings, int row) {
        ListView list = settings.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theRowsOpenTheBrowserAndFileSettingsAndAboutWithItsScreens() throws Exception {
        SdkTestSupport.signInOnPrem(RuntimeEnvironment.getApplication(), "user@example.com");
        SecurityMgr.generateSecurity("1357"); // the keys of an unlocked container
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        idle();

        // Row 0 asks for browser settings as an edit action on a content address, with no
        // component named, so the handler is chosen by intent resolution.
        Intent browser = clickRow(settings, 0);
        assertEquals(Intent.ACTION_EDIT, browser.getAction());
        assertEquals(Uri.parse("content://web.ddpsl.selnenia.com/browsersettings"), browser.getData());
        // Row 1 sends only an address; resolving it through the package manager shows that the
        // file manager's settings activity is the one registered for it.
        Intent files = clickRow(settings, 1);
        assertEquals(Uri.parse("content://fileexplore.ddpsl.selnenia.com/filesettings"), files.getData());
        assertEquals(com.selnenia.ddpsl.fileexplore.FileManagerSettingsActivity.class.getName(),
                settings.getPackageManager().queryIntentActivities(files, 0).get(0).activityInfo.name);
        // Row 3, unlike the other two, names AboutActivity directly as its component.
        Intent about = clickRow(settings, 3);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // About lists the policy values; its check-in time screen sets the interval
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        idle();
        ListView items = aboutScreen.findViewById(R.id.list);
        // The About list's first item is the PIN length policy, matched by its label string.
        assertEquals(aboutScreen.getString(R.string.pin_length), ((AboutAdapter.Items) items.getAdapter().getItem(0)).getName());

        // Send logs offers the log text to a chooser, and tells when there is none
        SLLog.genericLog("test", "an error to send");
        // With a log line recorded, the click wraps a plain-text ACTION_SEND intent holding the
        // log inside an ACTION_CHOOSER intent. After clearAllLog, the same click shows the
        // no-debug-log toast instead.
        aboutScreen.findViewById(R.id.send_logs).performClick();
        Intent chooser = shadowOf(aboutScreen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("an error to send"));
        SLLog.clearAllLog();
        aboutScreen.findViewById(R.id.send_logs).performClick();
        assertEquals(aboutScreen.getString(R.string.no_debug_log), ShadowToast.getTextOfLatestToast());
        aboutScreen.findViewById(R.id.checkin_time).performClick();
        idle();
        EditText interval = aboutScreen.findViewById(R.id.checkin_time_edit);
        // The interval is entered in milliseconds: the text 60000 is read back as 60000L, one
        // minute.
        interval.setText("60000");
        aboutScreen.findViewById(R.id.checkin_time_button).performClick();
        assertEquals(60000L, DdpslAbstractLoginService.getCheckinInterval());

        // the alternate AD account, saved for the SonicWall sign-in that reads it
        idle();
        // Opens the alternate account form; once its fields are filled and saved, a fresh
        // SLAlternateAdSettings reads back what was stored.
        aboutScreen.findViewById(R.id.alternate_ad).performClick();
        idle();
        ((EditText) aboutScreen.findViewById(R.id.edit_email)).setText("jo@corp.example");
        ((EditText) aboutScreen.findViewById(R.id.edit_password)).setText("secret");
        ((CheckBox) aboutScreen.findViewById(R.id.use_for_sonicwall_cb)).setChecked(true);
        aboutScreen.findViewById(R.id.about_ad_save).performClick();
        idle();
        SLAlternateAdSettings ad = new SLAlternateAdSettings(aboutScreen);
        assertEquals("jo", ad.getUsername());
        assertEquals("secret", ad.getPassword());
        assertTrue(ad.isUseForSonicWall());

        // the network monitor names the active network
        aboutScreen.findViewById(R.id.show_network).performClick();
        // The first row of the network list has a title that starts with the active network's type
        // name followed by a colon and a space, as the connectivity service reports it.
        idle();
        ListView network = aboutScreen.findViewById(R.id.network_items_list);
        View row = network.getAdapter().getView(0, null, network);
        NetworkInfo active = ((ConnectivityManager) aboutScreen.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        assertTrue(((TextView) row.findViewById(R.id.networkTitle)).getText().toString().startsWith(active.getTypeName() + ": "));
    }

    @Test
    public void theFirstPolicysInactivityTimeoutIsInForceRightAfterTheFirstSignIn() throws Exception {
        // The inactivity timeout is set to 7 before the splash screen starts, so the policy the
        // first sign-in receives already carries it.
        StandIns s = LoginTestSupport.pointAtStandIns();
        s.keys.setPolicy(DdgMobilePolicy.INACTIVITY_TIMEOUT.getKey(), "7");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartTest.signInNewUser(s, splash, nextScreen(splash));
        // The same PIN is typed twice on the splash screen, and the test then waits until the app
        // reports its settings persisted before it reads the timeout.
        typePin(splash, "1357");
        typePin(splash, "1357");
        idleUntil(() -> SLAppState.getInstance().checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED));
        // The policy value counts minutes: 7 becomes 7 * 60 * 1000 = 420000 ms in the app's
        // passcode timeout.
        assertEquals(7 * 60 * 1000L, SecureLifecycleApp.PASSCODE_TIMEOUT_INTERVAL);

        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, clickRow(settings, 3)).setup().get();
        idle();
        ListView items = aboutScreen.findViewById(R.id.list);
        // Row 1 of the About list shows the inactivity timeout label in text1, and in text2 the
        // raw policy value 7 rather than the millisecond figure.
        View row = items.getAdapter().getView(1, null, items);
        assertEquals(aboutScreen.getString(R.string.inactivity_timeout), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void theMenuOpensTheTermsOfUseAndLicensingPages() throws Exception {
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        // The licensing item starts MoreSettings, which shows a packaged asset page in a WebView
        // that is the first child of WebViewHolder.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_licensing));
        Intent more = shadowOf(settings).getNextStartedActivity();
        assertEquals(MoreSettings.class.getName(), more.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(MoreSettings.class, more).setup().get();
        idle();
        assertNotNull(page.findViewById(R.id.WebViewHolder));
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(R.id.WebViewHolder)).getChildAt(0);
        assertEquals("file:///android_asset/android_legal.html", shadowOf(web).getLastLoadedUrl());

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_term_of_use));
        // The terms-of-use item also starts MoreSettings; the started intent decides which asset
        // page it loads.
        page = Robolectric.buildActivity(MoreSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(R.id.WebViewHolder)).getChildAt(0);
        assertEquals("file:///android_asset/eula.html", shadowOf(web).getLastLoadedUrl());

        // A file that the page links to is kept under the name in its URL when the server names none
        SdkTestSupport.signInOnPrem(RuntimeEnvironment.getApplication(), "user@example.com");
        SecurityMgr.generateSecurity("1357");
        // The server binds the loopback address on port 0, so the system picks a free port, which
        // is then read back to build the link. A backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            // The Content-Disposition header says attachment but carries no file name, so the
            // saved name has to come from the URL's last path segment, guide.txt.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment");
            // The declared length of 5 is exactly the byte count of "guide" in UTF-8.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("guide".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            // Calls the page's download listener directly, with an empty user agent, the same bare
            // attachment disposition, a plain-text type and a length of 5.
            shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/files/guide.txt", "", "attachment", "text/plain", 5);
            // The path is joined without a separator, so the test relies on the downloads root
            // path ending in one.
            File saved = new File(SLFileMgr.getInstance().getDownloadsRootAbsolutePath() + "guide.txt");
            // The file appears only once the download has finished, so the main looper is run
            // until it exists before the assertion checks it.
            idleUntil(saved::exists);
            assertTrue(saved.exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; a delay of 0 does
            // not wait for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void exitClosesTheScreensLocksTheAppAndEndsTheProcess() {
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        // The exit button shows a confirmation dialog, found under a tag equal to
        // CMAlertDialogFragment's canonical name, and its OK button starts the exit.
        settings.findViewById(R.id.btnExitLifecycle).performClick();
        idle();
        DialogFragment confirm = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(CMAlertDialogFragment.class.getCanonicalName());
        confirm.getDialog().findViewById(R.id.okButton).performClick();
        // A single OK click finishes the screen, marks the device locked in SLAppState and
        // broadcasts the exit-service action, all checked before the main looper is run again.
        assertTrue(settings.isFinishing());
        assertTrue(SLAppState.getInstance().checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> SecureLifecycleApp.EXIT_SERVICE_BROADCAST.equals(i.getAction())));

        // half a second on, the process exits: the call is stopped there, so that this JVM lives on
        SecurityManager before = System.getSecurityManager();
        // The replacement manager allows every permission check but turns any exit request into a
        // SecurityException that carries the status, so the process exit becomes an exception the
        // test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Advancing the main looper clock by 500 ms runs the delayed exit; if no exit happens,
            // fail is reached, and the caught message exit 0 shows a normal status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Putting the previous manager back lets later tests in this JVM check permissions and
            // exit as before.
            System.setSecurityManager(before);
        }
    }
}
