/*
 * Tests how the browser tab's WebViewClient and WebView handle HTTP authentication, an appliance
 * timeout cookie, intent: links and a file upload. setUp starts the app with an empty policy,
 * opens a BrowserActivity on a local URL, and takes tab 0's WebView and the client Robolectric's
 * shadow holds. The tests then call the client's callbacks directly, as the WebView would, and
 * answer dialogs through their buttons. AuthHandler stands in for the WebView's handler and
 * records whether the client proceeded with credentials or cancelled.
 */
package com.selnenia.ddpsl.web.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;
import com.sun.net.httpserver.HttpServer;
import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.activities.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class TabFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView view;
    private WebViewClient client;

    /** The page's answer to the dialog, as the WebView's handler receives it. */
    static class AuthHandler extends HttpAuthHandler {
        String user, password;
        boolean cancelled;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // Always true, so the client may answer from saved credentials without asking.
            return true;
        }

        @Override
        public void proceed(String user, String password) {
            // Recorded so the test can check which credentials the client passed on.
            this.user = user;
            this.password = password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // An empty policy, so no firewall or bookmark line applies to the pages in these tests.
        WebTestSupport.start(app, "");
        Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .setData(Uri.parse("http://127.0.0.1:8080/protected"))).setup();
        // Tab 0's WebView and the client the tab installed on it; each test calls this client's
        // callbacks directly.
        view = WebTestSupport.tabWebView(0);
        client = shadowOf(view).getWebViewClient();
    }

    @Test
    public void httpAuthAsksOnceThenReusesTheCredentials() {
        AuthHandler first = new AuthHandler();
        // The first request for this host and realm has no saved credentials, so the client shows
        // the login dialog.
        client.onReceivedHttpAuthRequest(view, first, "127.0.0.1", "Staff");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.http_auth_username)).setText("bob");
        ((EditText) dialog.findViewById(R.id.http_auth_password)).setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so the positive button's answer reaches the handler before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("bob", first.user);
        assertEquals("s3cret", first.password);

        // Cleared so a null latest dialog proves the next request showed none.
        ShadowAlertDialog.reset();
        AuthHandler again = new AuthHandler();
        // Same host and realm: the saved credentials are passed on without a dialog.
        client.onReceivedHttpAuthRequest(view, again, "127.0.0.1", "Staff");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("s3cret", again.password);

        AuthHandler other = new AuthHandler();
        // A different realm on the same host asks again; the negative button cancels the request.
        client.onReceivedHttpAuthRequest(view, other, "127.0.0.1", "Admins");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(other.cancelled);
    }

    @Test
    public void aSavedPasswordWithAColonIsReusedWhole() {
        client.onReceivedHttpAuthRequest(view, new AuthHandler(), "127.0.0.1", "Staff");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.http_auth_username)).setText("bob");
        ((EditText) dialog.findViewById(R.id.http_auth_password)).setText("s3:cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowAlertDialog.reset();
        AuthHandler again = new AuthHandler();
        client.onReceivedHttpAuthRequest(view, again, "127.0.0.1", "Staff");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("s3:cret", again.password);
    }

    @Test
    public void anEmptyTimedOutCookieOfTheApplianceLeavesThePageAsItIs() throws Exception {
        WebTestSupport.start(app, "dellsma://127.0.0.1?port=1&certname=client.p12&certpassword=secret");
        // Sets the appliance's timeout cookie with an empty value.
        CookieManager.getInstance().setCookie("https://127.0.0.1", "EXTRAWEB_TIMED_OUT=");
        ShadowDialog.reset();

        // Finishing an appliance page with an empty timeout cookie shows no dialog and loads
        // nothing new; the last URL is still the one from setUp.
        client.onPageFinished(view, "https://127.0.0.1/docs");

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("http://127.0.0.1:8080/protected", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void intentLinkOfAPageOpensTheAppItNames() {
        // Returning true means the WebView does not load the link; the app starts an activity with
        // the action the intent: URI names instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent:#Intent;action=com.selnenia.ddpsl.action.LIST_FILES;end"));
        Intent started = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals("com.selnenia.ddpsl.action.LIST_FILES", started.getAction());
        assertEquals("http://127.0.0.1:8080/protected", WebTestSupport.lastLoaded(0));
    }

    @Test
    public void fileFromTheAppsPickerIsUploadedToThePage() throws Exception {
        final StringBuilder received = new StringBuilder();
        // Port 0 on loopback lets the system choose a free port, read back for the upload URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Collects the posted body as UTF-8 and answers with a small HTML page.
        server.createContext("/upload", ex -> {
            received.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] page = "<html><body>uploaded</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            // Written under the app's root path, where the picker's answer below names it only by
            // file name.
            File file = new File(SLFileMgr.getInstance().getRootPath(), "notes.txt");
            // A file of the app, kept protected as all its files are.
            try (DgFileOutputStream out = new DgFileOutputStream(file)) {
                out.write("meeting notes".getBytes(StandardCharsets.UTF_8));
            }
            ClientCertificateWebView page = (ClientCertificateWebView) view;
            BrowserActivity browser = (BrowserActivity) page.getContext();

            // The page's file input asks for a file: the app's picker opens, and its answer is kept.
            page.openFileChooser();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
            assertEquals("com.selnenia.ddpsl.action.PICK_FILE", pick.intent.getAction());
            // The picker's answer carries just the file name in extra_filename.
            shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("extra_filename", "notes.txt"));

            // The page's form is posted with the file.
            page.uploadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
                    "[{\"type\":\"text\",\"name\":\"title\",\"value\":\"Q3\"},{\"type\":\"submit\",\"name\":\"file\",\"value\":\"\"}]");
            WebTestSupport.await(() -> received.length() > 0);
            assertTrue(received.toString().contains("meeting notes"));
            assertTrue(received.toString().contains("Q3"));
        } finally {
            // Stopped with no delay in finally, so the server goes away even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
