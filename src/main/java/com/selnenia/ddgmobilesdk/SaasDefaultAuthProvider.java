/*
 * Provides the shared SaaS authentication behavior: deciding whether the user is external,
 * fetching the authentication configuration from the global server, and lazily building the server
 * configuration. isExternalUser asks the API provider once and caches the answer, but only after
 * the user is activated. getAuthenticationConfig stores the username it receives so getUsername
 * can return it later. It then sends a GET request and turns the HTTP outcome into a Response
 * rather than throwing. Subclasses supply the remaining BaseAuthProvider methods.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public abstract class SaasDefaultAuthProvider implements BaseAuthProvider
{
    private final static String TAG = SaasDefaultAuthProvider.class.getSimpleName();
    /**
     * Boxed so that null means the server has not been asked yet.
     */
    private Boolean mIsExternalUser;
    private ServerConfiguration mServerConfiguration;
    // TODO: Need to find better way, rather than caching user name here!
    private String mUserName;

    protected SaasApiProvider getApiProvider()
    {
        return (SaasApiProvider)SdkSession.getSdkSession().getApiProvider();
    }

    protected boolean isExternalUser()
    {
        // While the user is not activated, true is returned without caching anything, so the
        // server is asked on a later call once activation has happened.
        if (mIsExternalUser == null) {
            if (!getApiProvider().isUserActivated()) {
                return true; // use external without asking the server
            }
            mIsExternalUser = getApiProvider().isExternalUser();
        }
        return mIsExternalUser;
    }

    private static String getResponseString(HttpURLConnection urlConnection) throws IOException
    {
        InputStream in = urlConnection.getInputStream();
        try {
            // Decodes the body with the platform default charset; the finally block closes the
            // stream even when reading fails.
            return IOUtils.toString( in, Charset.defaultCharset() );
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static String getErrorString(HttpURLConnection urlConnection) throws IOException
    {
        InputStream in = urlConnection.getErrorStream();
        String s = IOUtils.toString( in, Charset.defaultCharset() );
        IOUtils.closeQuietly(in);
        return s;
    }

    /**
     * Chooses the base address in this order: a valid backdoor auto-config address wins, then
     * debug builds use the stored debug server, and release builds use the fixed production
     * address.
     */
    public static String getSaasGlobalServer()
    {
        String serverAddr = BackdoorConfig.getAutoConfigAddress();
        if (SdkUtils.isValidString(serverAddr)) {
            return serverAddr;
        }
        if (SdkSession.isDebugCompileMode()) {
            return Storage.getDebugSaasServer();
        } else {
            return "https://api.cloud-service.example";
        }
    }

    @Override
    public String getUsername() {
        return mUserName;
    }

    @Override
    public Response getAuthenticationConfig(String username, String installId)
    {
        // Kept until the next call and returned by getUsername.
        mUserName = username; // save for UI login
        Response response = new Response();
        AppLogger.debugLog(TAG, "getAuthenticationConfig");
        AppLogger.debugLog(TAG, "Request URL: " + getSaasGlobalServer() + "/cloud/config/getAuthenticationConfig");

        try {
            Map<String, String> headersList = new HashMap<>();
            headersList.put("Accept", "application/vnd.dell.api+json;v=3");
            headersList.put("Content-Type", "application/json");
            AppLogger.debugLog(TAG, headersList.toString());

            Map<String, String> paramsList = new HashMap<>();
            // An installId takes precedence: with installId "abc" only installId is sent, and the
            // username is not sent as emailAddress.
            if (SdkUtils.isValidString(installId)) {
                paramsList.put("installId", installId);
            } else {
                paramsList.put("emailAddress", username);
            }
            // The real URL also has the backdoor postfix appended, which the logged URL above
            // leaves out.
            HttpsURLConnection urlConnection = HttpPoster.doGet(getSaasGlobalServer() +
                    "/cloud/config/getAuthenticationConfig" + BackdoorConfig.getAuthConfigApiPostfix(),
                    headersList, paramsList);

            if (urlConnection != null) {
                int httpStatus = urlConnection.getResponseCode();
                if (httpStatus == HttpURLConnection.HTTP_OK) {
                    String responseString = getResponseString(urlConnection);
                    AppLogger.debugLog(TAG, "getAuthenticationConfig - Response: " + responseString);
                    response = new Response(true, responseString);
                } else {
                    // Any status other than 200 starts as error 50004. Only a 400 has its error
                    // body parsed as JSON, which may replace the code and message.
                    response.setFailureWithMessage(50004, "Http Error");
                    if (httpStatus == HttpURLConnection.HTTP_BAD_REQUEST) {
                        SdkUtils.prepareErrorResponseFromJson(response, getErrorString(urlConnection));
                        // map the server's account error codes to SDK error codes
                        switch (response.getErrorCode()) {
                            case 300:
                                response.setErrorCode(50038);
                                break;
                            case 301:
                                response.setErrorCode(50039);
                                break;
                            case 302:
                                response.setErrorCode(50040);
                                break;
                        }
                    }
                    AppLogger.debugLog(TAG, "getAuthenticationConfig Error: " + response.toString());
                }
            } else {
                // A null connection from HttpPoster is reported as 50005.
                response.setFailureWithMessage(50005, "Empty response");
                AppLogger.debugLog(TAG, "getAuthenticationConfig Error: " + response.toString());
            }
        } catch (Exception ex) {
            Log.d("Exception", String.valueOf(ex.getMessage()));
            // Any exception, including one thrown while reading the status or body, becomes 50004
            // with the exception message, so callers always receive a Response.
            response.setFailureWithMessage(50004, ex.getMessage());
        }
        return response;
    }

    @Override
    public ServerConfiguration getServerConfig() {
        // Built on the first call and the same instance is returned afterwards.
        if (mServerConfiguration == null) {
            mServerConfiguration = new ServerConfiguration(DdgPolicyProvider.class, SaasApiProvider.class, SaasKeyProvider.class);
        }
        return mServerConfiguration;
    }
}
