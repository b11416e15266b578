// Stand-in of a firewall appliance (SonicWall SRA and SMA are devices with sign-in, not rebuilt):
// an HTTPS server on 127.0.0.1 at a free port, with its own CA certificate, which issues client
// certificates and trusts only those. Since the SRA login always goes to port 443, tunnel() also
// opens an HTTP CONNECT proxy on a free port that carries connections for port 443 to this server;
// a test points the JVM's proxy setting at it.
package com.selnenia.standin.firewall;

import com.selnenia.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class Appliance {
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    private final KeyPair caKey;
    private final X509Certificate caCert;
    protected final HttpsServer server;
    private ServerSocket tunnel;

    protected Appliance() throws Exception {
        // The appliance's own key and certificate are the same at every start (a fixed seed), so a
        // client that has trusted it once keeps trusting it.
        SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG", "SUN");
        seeded.setSeed("selnenia-appliance-standin".getBytes(StandardCharsets.US_ASCII));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048, seeded);
        caKey = g.generateKeyPair();
        caCert = issue("CN=127.0.0.1", caKey.getPublic(), true);
        char[] secret = "appliance".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("appliance", caKey.getPrivate(), secret, new X509Certificate[]{caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, secret);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A client certificate passes when its signature verifies with the appliance key.
                // Its dates and the rest of the chain are not checked, unlike the JDK's default
                // trust manager, which validates the chain and the validity period.
                verifyIssued(chain[0]);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("server side only");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{caCert};
            }
        }}, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The certificate the server presents: what a client must trust. */
    public X509Certificate certificate() {
        return caCert;
    }

    /** Writes a new client certificate, issued by this appliance, as a PKCS#12 file. */
    public void writeClientCertificate(File file, String password) throws Exception {
        KeyPair key = StandInServer.rsaKeyPair();
        X509Certificate cert = issue("CN=client", key.getPublic(), false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("client", key.getPrivate(), password.toCharArray(), new X509Certificate[]{cert, caCert});
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
    }

    /**
     * Starts (once) a CONNECT proxy on a free loopback port: CONNECT to port 443 reaches this
     * appliance, any other target is reached as asked.
     */
    public synchronized int tunnel() throws IOException {
        if (tunnel == null) {
            tunnel = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (!tunnel.isClosed()) {
                    try {
                        Socket client = tunnel.accept();
                        daemon(() -> connect(client));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private void connect(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            // The first line is taken as a CONNECT request without checking the method, and only
            // the port of the target is read. So "CONNECT example.org:443 HTTP/1.1" reaches this
            // appliance, and any other port is reached on the loopback address. A CONNECT proxy
            // normally connects to the named host.
            String[] target = head.split(" ")[1].split(":");
            int port = Integer.parseInt(target[1]);
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port == 443 ? port() : port)) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = daemon(() -> pump(up, c));
                pump(c, up);
                back.join(5000);
            }
        } catch (Exception ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while (!sb.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "appliance-standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** True when the exchange's TLS peer presented a certificate this appliance issued. */
    protected boolean hasClientCertificate(HttpExchange exchange) {
        try {
            X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            verifyIssued(peer);
            return true;
        } catch (SSLPeerUnverifiedException | CertificateException e) {
            return false;
        }
    }

    private void verifyIssued(X509Certificate cert) throws CertificateException {
        try {
            cert.verify(caKey.getPublic());
        } catch (Exception e) {
            throw new CertificateException("not issued by this appliance", e);
        }
    }

    private X509Certificate issue(String subject, PublicKey key, boolean ca) throws Exception {
        // 2020-01-01 to 2100-01-01 for the appliance, a day around now for a client.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1"),
                BigInteger.valueOf(ca ? 1 : SERIAL.incrementAndGet()), new Date(ca ? 1577836800000L : now - 60000),
                new Date(ca ? 4102444800000L : now + 86400000L), new X500Name(subject), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    /** The value of a request cookie, or null. */
    protected static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
