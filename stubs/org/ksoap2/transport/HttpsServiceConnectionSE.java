// Stand-in for ksoap2-android (not served by any registry): the HTTPS connection of one call.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE {
    final HttpsURLConnection connection;

    public HttpsServiceConnectionSE(String url, int timeout) throws IOException {
        connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        connection.setSSLSocketFactory(sf);
    }
}
