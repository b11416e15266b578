/*
 * Stand-in: the setting that points the Dropbox and Google Drive clients and the SDK's Azure AD
 * sign-in at their stand-in servers on this machine. A stand-in server that starts calls
 * route(host, port); from then on https://<host>/... is served by http://127.0.0.1:<port>/...
 * (by https://127.0.0.1:<port>/... when the route is "https:<port>", for an HTTPS stand-in: the
 * Azure AD token endpoint). Routes live in the system properties standin.route.<host>, so a route
 * can also be set by hand (-Dstandin.route.<host>=<port>). Hosts without a route keep the JDK's
 * own handler. Not part of any service.
 */
package com.selnenia.standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class LoopbackRoutes {

    private static final String KEY = "standin.route.";

    private LoopbackRoutes() {
    }

    public static synchronized void route(String host, String port) {
        System.setProperty(KEY + host, port);
        if (System.getProperty(KEY + "installed") != null) {
            return;
        }
        try {
            final URL builtIn = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            return openConnection(u, null);
                        }

                        @Override
                        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                            URL target = target(u, builtIn);
                            return p == null ? target.openConnection() : target.openConnection(p);
                        }
                    });
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(KEY + "installed", "true");
    }

    private static URL target(URL u, URL builtIn) throws MalformedURLException {
        String port = System.getProperty(KEY + u.getHost());
        if (port == null) {
            return new URL(builtIn, u.toExternalForm());
        }
        boolean https = port.startsWith("https:");
        return new URL(https ? "https" : "http", "127.0.0.1", Integer.parseInt(https ? port.substring(6) : port), u.getFile());
    }
}
