/*
 * Signs the device in to a firewall's web login on a worker thread, then points the web view at
 * the portal page. onPreExecute locks orientation and shows a progress dialog. doInBackground
 * checks that the host answers, posts form-encoded credentials and reads a JSON status. If the
 * status asks for a client certificate, it posts again over a connection whose socket factory
 * comes from the web view's certificate context. On success it copies the java.net session cookies
 * into the WebView cookie store and returns the portal URL; on any failure it returns null, and
 * onPostExecute then clears that URL's cookies, shows an error and reloads the starting URL.
 */
package com.selnenia.ddpsl.web.certificate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.settings.SLFirewallConfig;
import com.selnenia.ddpsl.web.utils.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureAuthenticationTask extends AsyncTask<Void, Void, String> {
    private static final String LOG_TAG = SecureAuthenticationTask.class.getSimpleName();
    private final static String TAG = SecureAuthenticationTask.class.getSimpleName();
    /**
     * Both the dialog and mContext come from this view's context, which onPreExecute and
     * onPostExecute cast to Activity, so the web view must live in an Activity.
     */
    private ClientCertificateWebView mWebView;
    /**
     * The page reloaded when authentication fails.
     */
    private String mCurrentUrl;
    /**
     * Supplies the host (without a scheme), the login credentials, the domain, and the certificate
     * file name and password.
     */
    private SLFirewallConfig fwConfig;
    private ProgressDialog dialog;
    private Context mContext;


    public SecureAuthenticationTask(String uri, SLFirewallConfig fwConfig, ClientCertificateWebView webView) {
        dialog = new ProgressDialog(webView.getContext());
        this.fwConfig = fwConfig;
        mWebView = webView;
        mContext = webView.getContext();
        mCurrentUrl = uri;
    }

    @Override
    protected void onPreExecute() {
        Utils.lockCurrentOrientation((Activity)mContext);

        dialog.setMessage(mContext.getResources().getString(R.string.webbrowser_firewall_progress_message));
        // Not cancelable, so the user cannot leave the dialog while the worker thread is still
        // talking to the host.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(String nextUrl) {
        String urlToLoad;
        // dismiss the progressdialog
        if (dialog.isShowing()) {
            dialog.dismiss();
            Utils.unLockOrientation((Activity)mContext);
            // A null result covers every failure: an exception, a non-200 reply, an unknown
            // status, or a certificate login that did not report success.
            if (nextUrl == null) {
                urlToLoad = mCurrentUrl;
                // The reload of mCurrentUrl then runs without the cookies that were stored for it
                // before.
                clearOldCookiesFor(mCurrentUrl);
                showError();
            } else {
                urlToLoad = nextUrl;
            }
            mWebView.loadUrl(urlToLoad);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {

        HttpsURLConnection urlConnection = null;
        HttpsURLConnection authConnection = null;
        HttpsURLConnection certConnection = null;
        BufferedWriter writer = null;
        Map<String,String> params;
        String nextUrl = null;
        String host = fwConfig.getHostUrl();

        try {
            URL url = new URL("https://" + host);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // This call sends the probe request to the host root; any code other than 200 skips
            // the login and leaves nextUrl null.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                URL authUrl = new URL("https://" + host + "/cgi-bin/userLogin");
                authConnection = (HttpsURLConnection) authUrl.openConnection();
                authConnection.setRequestMethod("POST");
                authConnection.setDoOutput(true);
                // The same map is reused for the certificate request, which adds verifyCert, so
                // that request resends these credentials too.
                params = new HashMap<>();
                params.put("username", fwConfig.getUsername());
                params.put("password", fwConfig.getPassword());
                params.put("domain", fwConfig.getDomain());
                params.put("web", "true");
                params.put("login", "true");
                params.put("ajax", "1");
                writer = new BufferedWriter(new OutputStreamWriter(authConnection.getOutputStream(), "UTF-8"));
                writer.write(urlEncodedString(params));
                writer.flush();
                // Non-200 gives null here, which matches neither branch below; a body that is not
                // JSON, or has no status key, throws and ends in the catch.
                String status = getStatus(authConnection);


                if ("success".equals(status)) {
                    // The cookies are copied before the URL is returned, so the WebView already
                    // holds the session when onPostExecute loads the portal.
                    syncSessionCookies();
                    nextUrl = "https://" + host + "/cgi-bin/portal";
                } else if ("needClientCert".equals(status)) {
                    URL certVerifyUrl = new URL("https://" + host + "/cert-bin/certVerifyLogin");
                    certConnection = (HttpsURLConnection) certVerifyUrl.openConnection();
                    // Now we need to request the client certificate and provide it
                    certConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    certConnection.setRequestProperty("Accept", "application/json, text/javascript, */*");
                    certConnection.setRequestMethod("POST");
                    certConnection.setDoOutput(true);
                    ClientCertificate clientCertificate = new ClientCertificate();
                    // The certificate file is looked up under the app's files directory, for
                    // example <filesDir>/certificates/ followed by the configured name.
                    final String path = SLAppState.getContext().getFilesDir().getPath() + "/certificates/";
                    clientCertificate.setPath(path + fwConfig.getCertname());
                    clientCertificate.setPassword(fwConfig.getCertpassword());
                    SSLContext certSslCtx = mWebView.useCertificate(clientCertificate);
                    // Only this connection uses the SSLContext built from the certificate; the
                    // earlier requests used the default socket factory.
                    certConnection.setSSLSocketFactory(certSslCtx.getSocketFactory());
                    params.put("verifyCert", "1");
                    writer = new BufferedWriter(new OutputStreamWriter(certConnection.getOutputStream(), "UTF-8"));
                    writer.write(urlEncodedString(params));
                    writer.flush();

                    status = getStatus(certConnection);

                    // Any status other than success leaves nextUrl null, which onPostExecute
                    // treats as a failed login.
                    if ("success".equals(status)) {
                        syncSessionCookies();
                        nextUrl = "https://" + host + "/cgi-bin/portal";
                    }

                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Firewall connection error" + e.getMessage());
            return  null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (authConnection != null) {
                authConnection.disconnect();
            }
            if (certConnection != null) {
                certConnection.disconnect();
            }
            // Only the stream that writer points to last is flushed and closed here, and a failure
            // to close is just printed.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return nextUrl;

    }

    /**
     * Reads the cookies that the default java.net CookieManager collected from the requests and
     * writes each into the WebView CookieManager under its domain followed by its path, as
     * "name=value" only; a cookie SID with value 7 becomes "SID=7". Only name and value are passed
     * on, so attributes such as expiry are not. An empty store leaves the WebView untouched. The
     * cast assumes the default handler is a java.net CookieManager; otherwise the exception ends
     * in doInBackground's catch.
     */
    private void syncSessionCookies() {
        final CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
        List<HttpCookie> cookieList = cookieStore.getCookies();

        if (!cookieList.isEmpty()) {
            // The sync manager must be created before getInstance() below can be used.
            CookieSyncManager.createInstance(mContext);
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (HttpCookie cookie : cookieList) {
                String cookieDomain = cookie.getDomain();
                String cookiePath = cookie.getPath();
                String cookieTitle = cookie.getName() + "=" + cookie.getValue();
                cookieManager.setCookie(cookieDomain + cookiePath, cookieTitle);
            }

            CookieSyncManager.getInstance().sync();
            // Waits 500ms to sync cookies.
            SystemClock.sleep(500);
        }
    }

    /**
     * Returns the "status" string of a JSON reply such as {"status":"needClientCert"}, and null on
     * any non-200 code. The body is unwrapped according to Content-Encoding and read in full
     * before parsing. Malformed JSON, or a reply without status, throws JSONException.
     */
    private String getStatus(HttpsURLConnection connection) throws IOException, JSONException {
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream in = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            } else if ("deflate".equalsIgnoreCase(encoding)) {
                in = new InflaterInputStream(in);
            }
            String stringResponse = IOUtils.toString(in);
            JSONObject resp = new JSONObject(stringResponse);
            return resp.getString("status");
        } else {
            return null;
        }
    }

    /**
     * Shows an alert whose only button dismisses it; it is called from onPostExecute, which runs
     * on the UI thread.
     */
    private void showError() {

        final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(mContext)
                .setMessage(mContext.getResources().getString(R.string.webbrowser_firewall_auth_failed_message))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });

        confirmDialog.show();
    }
    /**
     * Clears old cookies for the given url.
     */
    @SuppressWarnings("deprecation")
    private void clearOldCookiesFor(final String url) {
        final android.webkit.CookieManager manager = android.webkit.CookieManager.getInstance();
        // Get cookies string
        final String str = manager.getCookie(url);
        // getCookie gives null when the URL has no cookies, so there is nothing to expire.
        if (null == str) {
            // no cookies here, return back
            return;
        }
        // Cookies are separated by semicolon
        final String[] cookies = str.split(";");
        for (final String cookie : cookies) {
            // For "a=1; b=2", the names "a" and "b" are each re-set with an empty value and an
            // expiry in the past, and removeExpiredCookie then drops them.
            final String[] pair = cookie.split("=");
            if (pair.length > 0) {
                manager.setCookie(url, pair[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        manager.removeExpiredCookie();
        // CookieSyncManager.getInstance() requires that createInstance has already run in this
        // process.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Joins the entries as key=value pairs separated by "&", with both sides UTF-8 URL-encoded, in
     * HashMap iteration order; for example web=true and ajax=1 give "web=true&ajax=1" or
     * "ajax=1&web=true". An empty map gives "". If encoding throws, the string built up to that
     * point is returned.
     */
    private static String urlEncodedString(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        try {
            boolean first = true;
            for (String key : params.keySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.get(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return result.toString();
    }
}
