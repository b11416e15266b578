/*
 * Opens HTTPS connections for form-encoded POST, raw POST and GET requests. Each method configures
 * the connection, writes any body and returns the connection without reading the response, so the
 * caller reads the status and body. An IOException is printed or logged and turned into a null
 * return instead of being thrown.
 */
package com.selnenia.ddgmobilesdk;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

class HttpPoster {

    private static final String TAG = "HttpPoster";

    /**
     * Sends params as application/x-www-form-urlencoded UTF-8 text. Although it is declared to
     * throw IOException, it catches that exception, including one for a malformed URL, and returns
     * null. The URL must be https, because the opened connection is cast to HttpsURLConnection.
     */
    static HttpsURLConnection doPostUrlEncoded(String url, Map<String, String> params) throws IOException {
        try {
            URL u = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");


            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // setDoOutput must be set before getOutputStream, which opens the connection and fixes
            // the request headers.
            urlConnection.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),
                    "UTF-8"));
            writer.write(urlEncodedString(params));
            // Closing the writer closes the connection's output stream, which completes the
            // request body; the response can still be read from the returned connection.
            writer.flush();
            writer.close();

            return urlConnection;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts body as UTF-8 text with caller-supplied headers, which must include any Content-Type;
     * headers may be null.
     */
    public static HttpsURLConnection doPost(String url, Map<String, String> headers, String body) {
        try {
            URL u = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();

            urlConnection.setRequestMethod("POST");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),
                    "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();

            return urlConnection;
        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            AppLogger.log(TAG, "Exception caught : ", e);
        }

        return null;
    }


    /**
     * Byte form of doPost: the body bytes are written unchanged.
     */
    public static HttpsURLConnection doPost(String url, Map<String, String> headers, byte[] body) {
        try {
            URL u = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();

            urlConnection.setRequestMethod("POST");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(body);
            out.flush();
            out.close();

            return urlConnection;
        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            AppLogger.log(TAG, "Exception caught : ", e);
        }

        return null;
    }

    /**
     * Builds a GET request. openConnection does not contact the server; the request is sent when
     * the caller first reads from the connection. url must not already hold a query string, since
     * the parameters are appended after a plain ?.
     */
    public static HttpsURLConnection doGet(String url, Map<String, String> headers,
                                           Map<String, String> queryParams) {
        try {
            if (queryParams != null && !queryParams.isEmpty()) {
                url = url + "?" + urlEncodedString(queryParams);
            }

            URL u = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();

            urlConnection.setRequestMethod("GET");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }
            return urlConnection;

        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            AppLogger.log(TAG, "Exception caught : ", e);
        }

        return null;
    }

    public static HttpsURLConnection doGet(String url, Map<String, String> headers) {
        return doGet(url, headers, null);
    }

    /**
     * Joins params as key=value pairs separated by &, in the map's iteration order, with each key
     * and value encoded by URLEncoder, which writes a space as +. For example, {"a b": "x&y"}
     * gives a+b=x%26y, and an empty map gives an empty string.
     */
    private static String urlEncodedString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            Set<String> keys = params.keySet();
            boolean isFirstParam = true;
            for (String key : keys) {
                if (isFirstParam) {
                    isFirstParam = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
