/*
 * Drives the browser's SRA and SMA firewall logins against local appliance servers and checks
 * where tab 0 ends up and what the appliance recorded. startAppliance starts the appliance, trusts
 * its certificate, starts the app with a policy line whose PORT placeholder becomes the
 * appliance's port, writes a client certificate where the policy's certname points, and installs a
 * JVM-wide ProxySelector. That selector sends URLs with no port or port 443 through the
 * appliance's tunnel as an HTTP proxy and everything else directly. tearDown undoes this, and each
 * test opens the browser with the OPEN_LINK_IN_BROWSER action.
 */
package com.selnenia.ddpsl.web.certificate;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.activities.BrowserActivity;
import com.selnenia.ddpsl.web.controls.TabFragment;
import com.selnenia.ddpsl.web.model.BrowserInstance;
import com.selnenia.ddpsl.web.utils.Utils;
import com.selnenia.standin.firewall.Appliance;
import com.selnenia.standin.firewall.SmaStandIn;
import com.selnenia.standin.firewall.SraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * SRA and SMA logins of the browser against the appliance stand-ins. The policy's bookmark line
 * points the app at 127.0.0.1; the logins' fixed port 443 reaches the stand-in through the JVM's
 * proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class FirewallLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Appliance appliance;
    private ProxySelector defaultProxy;

    /**
     * Must run before the browser opens: the trust, policy, certificate file and proxy all need to
     * be in place for the first request.
     */
    private void startAppliance(Appliance a, String bookmark) throws Exception {
        appliance = a;
        a.start();
        WebTestSupport.trust(a.certificate(), app.getCacheDir());
        // SRA lines carry no PORT placeholder and pass through unchanged; for SMA, port=PORT
        // becomes the appliance's real port.
        WebTestSupport.start(app, bookmark.replace("PORT", "" + a.port()));
        // The file name and password match the certname and certpassword given in every policy
        // line here.
        a.writeClientCertificate(new File(app.getFilesDir(), "certificates/client.p12"), "secret");
        final InetSocketAddress tunnel = new InetSocketAddress("127.0.0.1", a.tunnel());
        // Saved before replacing the JVM-wide default so tearDown can put it back.
        defaultProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean port443 = uri.getPort() == -1 || uri.getPort() == 443;
                return Collections.singletonList(port443 ? new Proxy(Proxy.Type.HTTP, tunnel) : Proxy.NO_PROXY);
            }

            // Failed connections are ignored; the test then sees the failure only through what the
            // browser loads.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        // appliance is null when a test fails before startAppliance.
        if (appliance != null) appliance.stop();
        ProxySelector.setDefault(defaultProxy);
        WebTestSupport.untrust();
    }

    /**
     * Builds and fully sets up a BrowserActivity whose intent carries the URL as data.
     */
    private BrowserActivity open(String url) {
        Intent intent = new Intent("com.selnenia.ddpsl.action.OPEN_LINK_IN_BROWSER", Uri.parse(url));
        intent.setClass(app, BrowserActivity.class);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void sraLoginWithClientCertificateOpensPortal() throws Exception {
        // The policy line's user, password and domain match the ones this appliance is built with.
        SraStandIn sra = new SraStandIn("bob", "pw", "LocalDomain", true);
        startAppliance(sra, "swsra://127.0.0.1?username=bob&password=pw&domain=LocalDomain&certname=client.p12&certpassword=secret");

        open("https://127.0.0.1/intranet");
        // A successful login moves tab 0 to the portal page.
        WebTestSupport.await(() -> "https://127.0.0.1/cgi-bin/portal".equals(WebTestSupport.lastLoaded(0)));

        assertEquals("https://127.0.0.1/cgi-bin/portal", WebTestSupport.lastLoaded(0));
        assertEquals(1, sra.sessions().size());
    }

    @Test
    public void sraLoginRefusedReloadsThePage() throws Exception {
        // The appliance is built with a different password from the one in the policy line, so the
        // login is refused.
        SraStandIn sra = new SraStandIn("bob", "other", "LocalDomain", false);
        startAppliance(sra, "swsra://127.0.0.1?username=bob&password=pw&domain=LocalDomain&certname=client.p12&certpassword=secret");

        open("https://127.0.0.1/intranet");
        // After a refusal the tab reloads the requested page, and no session is opened.
        WebTestSupport.await(() -> WebTestSupport.lastLoaded(0) != null);

        assertEquals("https://127.0.0.1/intranet", WebTestSupport.lastLoaded(0));
        assertEquals(0, sra.sessions().size());
    }

    @Test
    public void smaLoginGetsTeamAndRewritesUrls() throws Exception {
        SmaStandIn sma = new SmaStandIn("Users", "alice@example.com", "");
        startAppliance(sma, "dellsma://127.0.0.1?port=PORT&certname=client.p12&certpassword=secret");

        open("https://127.0.0.1/start");
        WebTestSupport.await(() -> WebTestSupport.lastLoaded(0) != null);

        // Reads the team token the app saved for the appliance's host; it must be the very token
        // the appliance handed out.
        String team = com.selnenia.ddpsl.utility.Utils.getTeamTokenForHost(app, "127.0.0.1");
        assertNotNull(team);
        assertEquals(Collections.singleton(team), sma.teams());
        assertEquals("https://127.0.0.1/start", WebTestSupport.lastLoaded(0));

        // With the team token, a page behind the appliance goes through its /go/ path.
        TabFragment tab = BrowserInstance.getInstance().getFragment(0);
        tab.launchURLBehindSMA("https://intranet.test/docs/a.html", Utils.checkForUrlBehindFirewall("https://127.0.0.1/", app));
        assertEquals("https://127.0.0.1/go/intranet.test~ssl/docs/a.html", WebTestSupport.lastLoaded(0));
        // Plain http drops the ~ssl marker and keeps query and fragment:
        // /go/intranet.test/find?q=plan#results.
        tab.launchURLBehindSMA("http://intranet.test/find?q=plan#results", Utils.checkForUrlBehindFirewall("https://127.0.0.1/", app));
        assertEquals("https://127.0.0.1/go/intranet.test/find?q=plan#results", WebTestSupport.lastLoaded(0));
    }

    @Test
    public void smaLoginWithUnknownUserFailsWithoutTeam() throws Exception {
        SmaStandIn sma = new SmaStandIn("Users", "carol@example.com", "");
        // The appliance is built for a different user, so the login fails under the named realm.
        startAppliance(sma, "dellsma://127.0.0.1?port=PORT&certname=client.p12&certpassword=secret&realmname=Users");

        BrowserActivity browser = open("https://127.0.0.1/start");
        // The failure alert is looked up by the tag equal to the fragment class's canonical name.
        String alert = com.selnenia.ddpsl.controls.CMAlertDialogFragment.class.getCanonicalName();
        WebTestSupport.await(() -> browser.getFragmentManager().findFragmentByTag(alert) != null);

        assertNotNull(browser.getFragmentManager().findFragmentByTag(alert));

        // A failed login leaves no team token and nothing loaded in tab 0.
        assertEquals(null, com.selnenia.ddpsl.utility.Utils.getTeamTokenForHost(app, "127.0.0.1"));
        assertEquals(null, WebTestSupport.lastLoaded(0));
    }
}
