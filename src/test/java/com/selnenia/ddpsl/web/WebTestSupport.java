package com.selnenia.ddpsl.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddpsl.web.model.BrowserInstance;
import com.selnenia.ddpsl.web.model.TabsInfo;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/** Tests only: the browser's shared state, the policy and TLS trust set up for a test. */
public final class WebTestSupport {
    private static SSLSocketFactory sDefaultFactory;

    private WebTestSupport() {
    }

    /** A signed-in app with no tabs, and the given policy bookmark line. */
    public static void start(Context context, String bookmarks) throws Exception {
        // Background tasks run as they are started; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.signInOnPrem(context, "alice@example.com");
        // The PIN the user sets on first start: it makes the master keys the app's stores use.
        SecurityMgr.generateSecurity("1234");
        // The policy as the server sends it, with the bookmark line.
        PolicyTestSupport.storePolicy(DdgMobilePolicy.PRE_CONFIGURED_BOOKMARKS, bookmarks);
        BrowserInstance.getInstance().getTabs().clear();
        BrowserInstance.getInstance().setActiveFragmentIndex(0);
        SdkTestSupport.clear(com.selnenia.ddpsl.settings.SLFirewallUtility.class, "firewallArray");
    }

    /** Trusts the certificate for HTTPS, both by default and for contexts built on the default trust store. */
    public static void trust(X509Certificate certificate, File dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("appliance", certificate);
        File store = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            ks.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        forgetDefaultTrust();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        if (sDefaultFactory == null) sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    public static void untrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        forgetDefaultTrust();
        if (sDefaultFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultFactory);
    }

    /**
     * The TLS provider keeps the default trust store that it read first in this JVM (maybe in an
     * earlier test); contexts built on the default trust read it again after this.
     */
    private static void forgetDefaultTrust() {
        try {
            SdkTestSupport.clear(Class.forName("org.conscrypt.SSLParametersImpl"), "defaultX509TrustManager", "defaultParameters");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the item in the browser's options menu; returns the intent that it starts. */
    public static android.content.Intent fromMenu(Activity browser, int item) {
        browser.findViewById(com.selnenia.ddpsl.R.id.BrowserButtonMore).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(browser).getNextStartedActivity();
    }

    public static WebView tabWebView(int index) {
        TabsInfo tab = BrowserInstance.getInstance().getTabs().get(index);
        return tab.mWebView;
    }

    public static String lastLoaded(int index) {
        WebView view = tabWebView(index);
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }
}
