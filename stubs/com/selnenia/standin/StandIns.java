/*
 * Stand-ins, not real services: starts the login servers together on 127.0.0.1 (free ports) - the
 * key and policy server (on-premises and SaaS), the AWS stand-in (Cognito, KMS), the Azure AD
 * token endpoint and the time server - and gives the settings that point the SDK at them. main()
 * runs them until stopped and prints those settings; in the same JVM pointHere() sets them (and
 * routes the token endpoint's host here through LoopbackRoutes).
 */
package com.selnenia.standin;

import com.selnenia.standin.aad.TokenServer;
import com.selnenia.standin.aws.AwsServer;
import com.selnenia.standin.keyserver.KeyServer;
import com.selnenia.standin.ntp.NtpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class StandIns {
    private static StandIns sShared;

    public final AwsServer aws;
    public final KeyServer keys;
    public final TokenServer azureAd;
    public final NtpServer ntp;
    private final String mRegionsFile;

    private StandIns() throws Exception {
        aws = (AwsServer) new AwsServer().start();
        keys = (KeyServer) new KeyServer(aws).start();
        azureAd = (TokenServer) new TokenServer(keys).start();
        ntp = new NtpServer().start();
        mRegionsFile = aws.regionsFile().getAbsolutePath();
    }

    /**
     * The stand-ins of this JVM, started on first use and pointed at. The AWS libraries read their
     * regions once per JVM, so one set serves every caller.
     */
    public static synchronized StandIns shared() throws Exception {
        if (sShared == null) {
            sShared = new StandIns();
            sShared.pointHere();
        }
        return sShared;
    }

    /** System properties that the SDK and the AWS libraries read. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("ddg.autoConfigAddress", keys.url());   // SaaS global config server
        s.put("ddg.selfSignedCertEnabled", "true");   // the stand-ins' certificate is self-signed
        s.put("ddg.ntp.server", "127.0.0.1:" + ntp.port());
        s.put("com.amazonaws.regions.RegionUtils.fileOverride", mRegionsFile);
        return s;
    }

    /** Sets the settings in this JVM and trusts the stand-ins' certificate for HTTPS. */
    public void pointHere() throws Exception {
        settings().forEach(System::setProperty);
        LoopbackRoutes.route(TokenServer.HOST, "https:" + azureAd.port());
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.clientContext().getSocketFactory());
    }

    /** Runs the stand-ins with a few users until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StandIns s = new StandIns();
        s.keys.addUser("user@onprem.test", "password", false);
        s.keys.addTenant("tenant", "tenant.test");
        s.keys.addTenantUser("tenant", "user@tenant.test", "password", false);
        s.keys.addTenantUser("tenant", "guest@partner.test", "password", true);
        // The SDK reports a host that can run su (as a build machine can) as a rooted device; the
        // administrator of this server allows a non-genuine OS.
        s.keys.setPolicy("8144213C-06BF-4940-8A07-943FA2B26D9E", "true");
        File trustStore = File.createTempFile("standin-trust", ".p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("standin", StandInServer.certificate());
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            ks.store(out, "standin".toCharArray());
        }
        System.out.println("On-premises server (type it in the login screen): " + s.keys.url());
        System.out.println("Users: user@onprem.test (on-premises), user@tenant.test (SaaS, internal),"
                + " guest@partner.test (SaaS, external); password: password");
        System.out.println("Settings for the app's JVM:");
        s.settings().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        System.out.println("  -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=standin");
        Thread.currentThread().join();
    }
}
