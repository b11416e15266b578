// Stand-in for ksoap2-android (not served by any registry): posts a SOAP 1.1 envelope over
// HTTPS to https://host:port/file and parses the reply into the envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class HttpsTransportSE {
    private final String url;
    private final int timeout;
    private HttpsServiceConnectionSE serviceConnection;
    /** Kept for callers that set it; requests and replies are not recorded. */
    public boolean debug;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.url = "https://" + host + ":" + port + file;
        this.timeout = timeout;
    }

    /** The connection the next call() uses; it is made once and reused by that call. */
    public HttpsServiceConnectionSE getServiceConnection() throws IOException {
        if (serviceConnection == null) serviceConnection = new HttpsServiceConnectionSE(url, timeout);
        return serviceConnection;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpsURLConnection c = getServiceConnection().connection;
        serviceConnection = null;
        byte[] body = envelope.write().getBytes(StandardCharsets.UTF_8);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            // A fault comes back with status 500 and is parsed like any other reply.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) throw new IOException("HTTP request failed, HTTP status: " + status);
            try (InputStream in = status == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream()) {
                if (in == null) throw new IOException("HTTP request failed, HTTP status: " + status);
                envelope.parse(in);
            }
        } finally {
            c.disconnect();
        }
    }
}
