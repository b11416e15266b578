/*
 * Checks browser downloads from start to finish: a local HTTP server serves files whose content is
 * their own name, the tab's DownloadListener starts each download and the confirm dialog is
 * accepted. The test then acts in place of the platform's download manager, copying each file into
 * the public Downloads folder and broadcasting ACTION_DOWNLOAD_COMPLETE with its id. The app is
 * expected to store each file in its own downloads folder, encrypted with a .xen suffix, list both
 * downloads under a day header and open its file list from the menu.
 */
package com.selnenia.ddpsl.web.downloads;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.activities.BrowserActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // server is null when a test fails before creating it.
        if (server != null) server.stop(0);
    }

    /** Starts a download from the page and confirms it, as the user does. */
    private static void download(BrowserActivity browser, String url, String name) throws Exception {
        // The content length passed is name.length(), which equals the served body's size because
        // each body is its own ASCII name, so "report.txt" gives 10.
        shadowOf(WebTestSupport.tabWebView(0)).getDownloadListener().onDownloadStart(url, "test-agent",
                "attachment; filename=\"" + name + "\"", "text/plain", name.length());
        WebTestSupport.await(() -> browser.getFragmentManager().findFragmentByTag("Confirm_Dialog") != null);
        DialogFragment confirm = (DialogFragment) browser.getFragmentManager().findFragmentByTag("Confirm_Dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the next download's wait from finding the old
        // "Confirm_Dialog".
        WebTestSupport.await(() -> browser.getFragmentManager().findFragmentByTag("Confirm_Dialog") == null);
    }

    @Test
    public void twoDownloadsAreStoredInTheAppListedAndShownInFiles() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // each file's content is its name
        server.createContext("/files/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is the path's last segment: /files/report.txt serves the 10 bytes
            // "report.txt".
            byte[] body = path.substring(path.lastIndexOf('/') + 1).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";

        WebTestSupport.start(app, "");
        // Granted before the browser starts, so downloads are not held up asking for storage
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        DownloadManager manager = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        download(browser, base + "report.txt", "report.txt");
        // Each confirmed download queues one request, so the count is awaited before the next one
        // starts.
        WebTestSupport.await(() -> shadowOf(manager).getRequestCount() == 1);
        download(browser, base + "notes.txt", "notes.txt");
        WebTestSupport.await(() -> shadowOf(manager).getRequestCount() == 2);
        assertEquals(Uri.parse(base + "report.txt"), shadowOf(shadowOf(manager).getRequest(0)).getUri());

        // The platform's download manager fetches each file into the public Downloads folder and
        // tells of each completion in turn, by the download's id.
        String[] names = {"report.txt", "notes.txt"};
        // The loop index serves as the download id, following the order the two requests were
        // queued.
        for (int id = 0; id < names.length; id++) {
            File publicCopy = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + names[id]);
            // The public Downloads folder may not exist yet in the test's file system.
            publicCopy.getParentFile().mkdirs();
            try (InputStream in = new URL(base + names[id]).openStream()) {
                Files.copy(in, publicCopy.toPath());
            }
            // Tells the app that download id has finished, as the platform's manager would.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
            // the default policy encrypts what enters the container: the copy is the .xen file
            File stored = new File(SLFileMgr.getInstance().getDownloadsRootAbsolutePath(), names[id] + ".xen");
            // Polls until the app's encrypted copy appears in its downloads root.
            WebTestSupport.await(stored::exists);
            assertTrue(names[id], stored.exists());
        }

        BrowserDownloadsActivity downloads = Robolectric.buildActivity(BrowserDownloadsActivity.class,
                WebTestSupport.fromMenu(browser, R.id.action_view_downloads)).setup().get();
        ListView list = downloads.findViewById(R.id.downloadsList);
        WebTestSupport.await(() -> list.getAdapter() != null);
        // the day's header and the two downloads
        assertEquals(3, list.getAdapter().getCount());

        // Show-in-files is expected to start the app's LIST_FILES activity.
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_in_files));
        assertEquals("com.selnenia.ddpsl.action.LIST_FILES", shadowOf(downloads).getNextStartedActivity().getAction());
    }
}
