/*
 * Stand-in: the shared part of the stand-in storage servers (com.sun.net.httpserver on
 * 127.0.0.1, on a free port, with a bounded pool). Not part of any service.
 */
package com.selnenia.standin;

import com.selnenia.standin.store.ItemStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public abstract class HttpStandIn {

    protected HttpServer server;
    private ExecutorService pool;
    private final Properties tokens = new Properties();
    private final File tokenFile;
    /** The account that the next sign-in approves. */
    public volatile String nextAccount = "user@standin.local";

    protected HttpStandIn(String service) {
        tokenFile = new File(new File(ItemStore.baseDir(), service), "tokens.properties");
        if (tokenFile.exists()) {
            try (FileInputStream in = new FileInputStream(tokenFile)) {
                tokens.load(in);
            } catch (IOException ignored) {
                // no tokens yet
            }
        }
    }

    /** Starts on a free loopback port and routes the given service hosts to it. */
    protected void start(String... hosts) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        for (String host : hosts) {
            LoopbackRoutes.route(host, String.valueOf(port()));
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Issues a new token for an account and remembers it. */
    public synchronized String issueToken(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.setProperty(token, account);
        tokenFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tokenFile)) {
            tokens.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    /** The account of the request's bearer token, or null. */
    protected synchronized String account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        // Nothing here expires or revokes a token, so a token stays valid for as long as it is in
        // the token file; the Dropbox and Google Drive services, by contrast, give access tokens
        // that expire.
        return tokens.getProperty(auth.substring(7).trim());
    }

    protected static byte[] body(HttpExchange ex) throws IOException {
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            return ItemStore.readAll(new GZIPInputStream(ex.getRequestBody()));
        }
        return ItemStore.readAll(ex.getRequestBody());
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    protected static void json(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }
}
