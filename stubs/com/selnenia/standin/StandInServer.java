/*
 * Stand-in, not a real service: the HTTPS plumbing that the stand-in servers share. Each server
 * binds to 127.0.0.1 on a free port and presents one certificate made at start (self-signed, for
 * 127.0.0.1 and localhost). A client trusts it through clientContext().
 */
package com.selnenia.standin;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class StandInServer {
    protected static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair sKeys;
    private static X509Certificate sCert;

    private HttpsServer mServer;

    /** Answers one request; the path is the request path without the query. */
    protected abstract void handle(HttpExchange ex, String path) throws Exception;

    public synchronized StandInServer start() throws Exception {
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", ex -> {
            try {
                handle(ex, ex.getRequestURI().getPath());
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, Json.object().add("code", 500).add("message", String.valueOf(t)).toString());
            } finally {
                ex.close();
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
    }

    /** "https://127.0.0.1:port" */
    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The certificate every stand-in server presents; it also issues device certificates. */
    public static synchronized X509Certificate certificate() throws Exception {
        if (sCert == null) {
            sKeys = rsaKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1, O=Stand-in");
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 86400000L),
                    new Date(System.currentTimeMillis() + 3650L * 86400000L), name, sKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                            new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                            new GeneralName(GeneralName.dNSName, "localhost")}));
            sCert = sign(b);
        }
        return sCert;
    }

    /** Signs a certificate with the stand-ins' own key. */
    protected static X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(sKeys.getPrivate())));
    }

    protected static PublicKey issuerKey() throws Exception {
        return certificate().getPublicKey();
    }

    private static SSLContext serverContext() throws Exception {
        X509Certificate cert = certificate();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("standin", sKeys.getPrivate(), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A client context that trusts the stand-in servers' certificate. */
    public static SSLContext clientContext() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("standin", certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048, RANDOM);
        return g.generateKeyPair();
    }

    protected static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    protected static String randomId() {
        return new BigInteger(128, RANDOM).toString(16);
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static String readText(HttpExchange ex) throws IOException {
        return new String(readBody(ex), StandardCharsets.UTF_8);
    }

    protected static JsonValue readJson(HttpExchange ex) throws IOException {
        return Json.parse(readText(ex));
    }

    /** Parameters of an "a=b&c=d" string, URL-decoded. */
    public static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    protected static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** An error body as the SDK reads it: {"code":..,"message":..}. */
    protected static void sendError(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, Json.object().add("code", code).add("message", message).toString());
    }
}
