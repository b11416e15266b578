/*
 * Obtains OAuth2 tokens for the configured tenant by POSTing a form-encoded password grant or
 * refresh-token grant to the authority's token endpoint, then parses the JSON reply into an
 * AdAuthenticationResult. login validates its inputs, runs the request on a single background
 * thread and reports through the adapter built by getCallback; a successful result is saved. The
 * saved result is kept in the in-memory adUserInfo field and as a serialized file in the SDK work
 * directory, and its access token is also passed to TenantInfo. isAuthenticated and silentRefresh
 * read that cache, loading from memory first and then from the file, and check its expiry.
 * silentRefresh blocks on a latch until the background refresh has finished.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

/**
 *
 * Manages Active Directory authentication
 * */
class AdLoginMgr {

    private static final String TAG = "AdLoginMgr";

    /**
     * Lazily created by getInstance; every caller shares this instance and its cached user info.
     */
    private static AdLoginMgr sAdLoginMgr;
    private String mTokenEndpoint;
    /**
     * In-memory copy of the last saved result. Null means it is not loaded yet, so getAuthResult
     * reads the file. It is volatile because saveAuthResult runs on the executor thread when
     * called from the login callback.
     */
    private volatile AdUserInfo adUserInfo;
    /**
     * Location of the cache file. getIndexFile resolves it again when it is null or the file no
     * longer exists.
     */
    private static File sCachedTokenFile;
    /**
     * A single thread, so token requests run one at a time in the order they were submitted.
     */
    private final static ExecutorService THREAD_EXECUTOR = Executors.newSingleThreadExecutor();


    AdLoginMgr() {
        // The endpoint is the authority URL plus "/oauth2/token". It is fixed when the instance is
        // built, so a later change to the authority is not picked up.
        setTokenEndpoint(TenantInfo.getAuthorityUrl() + "/oauth2/token");
    }

    /**
     * Public method to get the Single instance of AdLoginMgr
     *
     * @return AdLoginMgr instance of AdLoginMgr
     */
    public static AdLoginMgr getInstance() {

        if (sAdLoginMgr == null) {
            sAdLoginMgr = new AdLoginMgr();
            // Resolves the cache file path, creating the work directory if needed, only when the
            // singleton is first built.
            getIndexFile(); // Sets up the cached token file
        }
        return sAdLoginMgr;
    }

    private void setTokenEndpoint(String value) {
        mTokenEndpoint = value;
    }

    private static File getIndexFile() {
        // A missing file also triggers this path, so a deleted work directory is recreated before
        // the next write.
        if (sCachedTokenFile == null || !sCachedTokenFile.exists()) {
            File ngdsRootDir = new File(SdkSession.getNgdsWorkDir());
            if (!ngdsRootDir.exists()) {
                //Make dir if not exists
                try {
                    // forceMkdir also creates missing parent directories. A failure is only
                    // logged, so a later write to the file fails and is logged in saveAuthResult.
                    FileUtils.forceMkdir(ngdsRootDir);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to create file " + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }

            //File that stores the cached authentication result
            sCachedTokenFile = new File(ngdsRootDir, "ad_index.json");
        }
        return sCachedTokenFile;
    }

    private static void deleteIndexFile() {

        File aclFileToDelete = getIndexFile();
        if (aclFileToDelete != null) {
            // The delete result is ignored; a missing file needs no action.
            aclFileToDelete.delete();
        }
    }

    /**
     * Get Auth Result from file store.
     * @return AdUserInfo the cached user info from memory/file store.
     */
    private AdUserInfo getAuthResult() {

        FileInputStream fileStream = null;
        try {
            // The file is read only while the memory copy is empty. A missing or unreadable file
            // is logged and null is returned.
            if (adUserInfo == null) {
                fileStream = new FileInputStream(getIndexFile());
                adUserInfo = SerializationUtils.deserialize(fileStream);
            }
        } catch (Exception e) {
            Log.e(TAG,e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
        return adUserInfo;
    }

    /**
     * Saves Authentication Result into file store.
     * Handles calling of deleting index when result is null.
     * @param mAuthResult The value of the authentication result.
     */
    private boolean saveAuthResult(AdAuthenticationResult mAuthResult) {

        // A null result deletes the cache file and reports false.
        if(mAuthResult == null){
            deleteIndexFile();
            return false;
        }

         adUserInfo = new AdUserInfo(mAuthResult);
            // The token reaches TenantInfo before the file write, so it is available even if the
            // write fails.
            TenantInfo.setAzureToken(mAuthResult.getAccessToken());
        Log.d(TAG,"Authentication result - Token Expires ON "+mAuthResult.getExpiresOn().toString());

        FileOutputStream fileStream = null;
        try {
            // FileOutputStream truncates the file, so each save replaces the previous entry. A
            // write failure is logged, and true is still returned.
            fileStream = new FileOutputStream(getIndexFile());
            SerializationUtils.serialize(adUserInfo, fileStream);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
        return true;
    }

    /**
     * Applies form encoding, so a space becomes '+' and '&' becomes "%26"; for example, "a b&c"
     * becomes "a+b%26c".
     */
    static String urlFormEncode(String input) throws UnsupportedEncodingException {
        return URLEncoder.encode(input, "UTF-8");
    }

    String buildTokenRequestMessage(final AdAuthenticationRequest request) throws UnsupportedEncodingException {
        // Builds a password-grant body with six pairs. grant_type and scope are literals; the
        // other values are encoded, for example
        // "resource=...&client_id=...&grant_type=password&username=...&password=...&scope=openid".
        return String.format("%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s",
                "resource", urlFormEncode(request.getResource()),
                "client_id", urlFormEncode(request.getClientId()),
                "grant_type", "password",
                "username", urlFormEncode(request.getUserId()),
                "password", urlFormEncode(request.getUserPassword()),
                "scope", "openid");
    }

    String buildRefreshTokenReqestMessage(final AdAuthenticationRequest request, String refreshToken)
            throws UnsupportedEncodingException {
        // Builds a refresh-grant body of four pairs. No resource is sent, and client_info is the
        // constant "1".
        return String.format("%s=%s&%s=%s&%s=%s&%s=%s",
                "grant_type", urlFormEncode("refresh_token"),
                "refresh_token", urlFormEncode(refreshToken), "client_id",
                urlFormEncode(request.getClientId()), "client_info",
                urlFormEncode("1"));
    }

    /**
     * Returns a new map on each call because postMessage adds a Content-length entry to the map it
     * receives.
     */
    private Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type",
                "application/x-www-form-urlencoded");
        return headers;
    }

    private void acquireToken(final String resource, final String clientId, final String username,
                              final String password, final AdAuthenticationCallback adCallback) {

        // Validation stops at the first failing check, and that error goes to the callback. A null
        // callback is thrown to the caller instead.
        boolean parameterValidationResult = checkPreRequirements(resource, clientId, adCallback);
        if (parameterValidationResult) {
            parameterValidationResult = checkADValidationRequirements(username, password, adCallback);
        }

        if (parameterValidationResult) {
            final AdAuthenticationRequest request = new AdAuthenticationRequest(mTokenEndpoint, resource,
                    clientId, username, password);

            // Runs the network call off the caller's thread. Anything thrown inside the task goes
            // to onError, and both callbacks run on the executor thread.
            THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        performAcquireTokenRequest(request, adCallback);
                    } catch (Exception e) {
                        adCallback.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Validate parameter for the low level api flows.
     *
     * @param resource resource id
     * @param clientId client id
     * @param callback callback
     * @return true if parameters are correct, false otherwise
     */
    private boolean checkPreRequirements(final String resource, final String clientId,
                                         final AdAuthenticationCallback callback) {
        boolean parameterValidationResult = true;
        // A null callback is thrown, not reported, because there is nowhere to report it.
        if (callback == null) throw new IllegalArgumentException("callback");
        try {
            // TextUtils.isEmpty treats both null and "" as empty.
            if (TextUtils.isEmpty(resource)) {
                throw new IllegalArgumentException("resource");
            }
            if (TextUtils.isEmpty(clientId)) {
                throw new IllegalArgumentException("clientId");
            }
        } catch (IllegalArgumentException e) {
            callback.onError(e);
            parameterValidationResult = false;
        }

        return parameterValidationResult;
    }

    /**
     * Validate parameters for channel.
     *
     * @param username username or userid
     * @param password password
     * @param callback callback
     * @return true if parameters are correct, false otherwise
     */
    private boolean checkADValidationRequirements(String username, String password,
                                                  final AdAuthenticationCallback callback) {
        boolean parameterValidationResult = true;
        if (callback == null) throw new IllegalArgumentException("callback");

        try {
            if (TextUtils.isEmpty(username)) {
                throw new IllegalArgumentException("username");
            }
            if (TextUtils.isEmpty(password)) {
                throw new IllegalArgumentException("password");
            }
        } catch (IllegalArgumentException e) {
            callback.onError(e);
            parameterValidationResult = false;
        }

        return parameterValidationResult;
    }

    private void acquireTokenByRefreshToken(final String clientId, final String refreshToken,
                                            final AdAuthenticationCallback adCallback) {
        // The resource is null because the refresh body built for this request does not include
        // one.
        final AdAuthenticationRequest request = new AdAuthenticationRequest(mTokenEndpoint, null,
                clientId);

        THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    performAcquireTokenByRefreshToken(refreshToken, request, adCallback);
                } catch (Exception e) {
                    adCallback.onError(e);
                }
            }
        });
    }

    /**
     * Synchronous wrapper that submits a refresh on the executor and waits for its callback. It
     * throws on empty arguments before anything is queued.
     */
    private AdAuthenticationResult acquireTokenSilentSync(String clientId,String refreshToken)
            throws AdAuthenticationException, InterruptedException {

        if (TextUtils.isEmpty(refreshToken)) {
            throw new IllegalArgumentException("Refresh token is not provided");
        }

        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("ClientId is not provided");
        }

        // These atomic references carry the outcome from the executor thread back to the waiting
        // caller.
        final AtomicReference<AdAuthenticationResult> authenticationResult = new AtomicReference<>();
        final AtomicReference<Exception> exception = new AtomicReference<>();

        final CountDownLatch latch = new CountDownLatch(1);

        acquireTokenByRefreshToken(clientId,refreshToken, new AdAuthenticationCallback() {
            @Override
            public void onSuccess(AdAuthenticationResult adAuthenticationResult) {
                authenticationResult.set(adAuthenticationResult);
                latch.countDown();
            }

            @Override
            public void onError(Exception exc) {
                exception.set(exc);
                latch.countDown();
            }
        });

        // Waits with no timeout. Each callback path counts down exactly once, so the wait ends
        // after either outcome.
        latch.await();

        // The original exception is replaced by a generic one, so the caller does not see the
        // cause.
        if (exception.get() != null) {
            throw new AdAuthenticationException("Server returned an error");
        }

        return authenticationResult.get();

    }

    /**
     * Performs the token request. Throws Authentication Exception if server error is observed.
     *
     * @param request  Incoming authentication request
     * @param callback Callback to notify the call status
     * @throws IOException
     */
    void performAcquireTokenRequest(AdAuthenticationRequest request, final AdAuthenticationCallback callback)
            throws IOException, AdAuthenticationException {

        String urlParams = buildTokenRequestMessage(request);

        AdAuthenticationResult result = postMessage(urlParams, getRequestHeaders());
        // Null means the JSON held neither "error" nor "access_token". A server error body still
        // arrives as a non-null result and goes to onSuccess.
        if (result == null) {
            throw new AdAuthenticationException("Server returned an error");
        }
        callback.onSuccess(result);
    }

    /**
     * Performs the token request. Throws Authentication Exception if server error is observed.
     * @param refreshToken refresh token
     * @param request  Incoming authentication request
     * @param callback Callback to notify the call status
     */
    void performAcquireTokenByRefreshToken(String refreshToken, AdAuthenticationRequest request,
                                           final AdAuthenticationCallback callback) {
        try {
            String urlParams = buildRefreshTokenReqestMessage(request, refreshToken);
            AdAuthenticationResult result = postMessage(urlParams, getRequestHeaders());
            // Unlike the password flow, this path rejects results without an access token, so
            // onSuccess only ever receives a usable token.
            if (result == null || TextUtils.isEmpty(result.getAccessToken())) {
                throw new AdAuthenticationException("Server returned an error");
            }
            callback.onSuccess(result);
        }catch (Exception e){
            callback.onError(e);
        }
    }

    private AdAuthenticationResult postMessage(String urlParameters, Map<String, String> headers)
            throws IOException, AdAuthenticationException {
        final String methodName = TAG + ":postMessage";
        HttpsURLConnection webRequest = null;
        try {
            if (headers == null) headers = new HashMap<>();
            headers.put("Content-length", String.valueOf(urlParameters.length()));
            URL url = new URL(mTokenEndpoint);
            // The cast assumes the endpoint URL uses https.
            webRequest = (HttpsURLConnection) url.openConnection();
            webRequest.setRequestMethod("POST");

            if (headers != null) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    webRequest.setRequestProperty(key, headers.get(key));
                }
            }
            webRequest.setUseCaches(false);
            webRequest.setDoInput(true);
            // setDoOutput is needed before getOutputStream can be used to send the body.
            webRequest.setDoOutput(true);

            OutputStream os = webRequest.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            try {
                writer.write(urlParameters);
            } finally {
                // Closing the writer flushes the body, which must happen before getResponseCode
                // sends the request.
                writer.close();
            }

            int responseCode = webRequest.getResponseCode();
            boolean success = responseCode == HttpURLConnection.HTTP_OK;

            // A 200 body is read from the input stream. A 400 or 401 body, which carries a JSON
            // error, is read from the error stream. Any other status throws without reading a
            // body.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String response = success ? getResponseString(webRequest) : getErrorString(webRequest);
                return parseJsonResponse(response);
            } else {
                throw new AdAuthenticationException();
            }

        } catch (IOException e) {
            // The IOException is logged and rethrown. The finally block still disconnects.
            Log.i(methodName, "Error ");
            throw e;
        } finally {
            if (webRequest != null) {
                webRequest.disconnect();
            }
        }

    }

    private String getResponseString(HttpURLConnection webRequest) throws IOException {
        InputStream inStream = webRequest.getInputStream();
        String response = IOUtils.toString(inStream, "UTF-8");
        IOUtils.closeQuietly(inStream);
        return response;
    }

    private String getErrorString(HttpURLConnection webRequest) throws IOException {
        // HttpURLConnection exposes non-2xx bodies only through getErrorStream, not
        // getInputStream.
        InputStream inStream = webRequest.getErrorStream();
        String errorResponse = IOUtils.toString(inStream, "UTF-8");
        IOUtils.closeQuietly(inStream);
        return errorResponse;
    }


    private AdAuthenticationResult parseJsonResponse(String response){
        Map<String, String> extractedItems = AWSdkUtils.parseJsonAsMap(response);
        return processResponseItems(extractedItems);
    }


    private AdAuthenticationResult processResponseItems(Map<String, String> extractedItems)  {

        AdAuthenticationResult result = null;
        // When both keys are present, "error" wins. error_codes is passed through as its raw
        // string.
        if (extractedItems.containsKey("error")) {
            result = new AdAuthenticationResult(extractedItems.get("error"),
                    extractedItems.get("error_description"),
                    extractedItems.get("error_codes"));

        } else if (extractedItems.containsKey("access_token")) {
            String exipresIn = extractedItems.get("expires_in");
            Calendar expirationTime = new GregorianCalendar();

            // A missing or empty expires_in counts as 3600 seconds. For example, "3599" sets the
            // expiry to now plus 3599 seconds. A non-numeric value throws NumberFormatException,
            // which reaches the callback's onError.
            Long expiresIn = exipresIn != null && !exipresIn.isEmpty() ? Long
                    .parseLong(exipresIn) : 3600;

            int secondsToAdd = exipresIn != null && !exipresIn.isEmpty() ? Integer.parseInt(exipresIn) : 3600;
            expirationTime.add(Calendar.SECOND, secondsToAdd);

            boolean multiResourceRefreshToken = false;
            String refreshToken = extractedItems.get("refresh_token");
            String resource = null;
            // The resource is recorded, and the token marked multi-resource, only when a non-empty
            // refresh token came with it.
            if (extractedItems.containsKey("resource")
                    && !AWSdkUtils.isEmptyOrNull(refreshToken)) {
                resource = extractedItems.get("resource");
                multiResourceRefreshToken = true;
            }

            result = new AdAuthenticationResult(
                    extractedItems.get("access_token"),
                    refreshToken, expirationTime.getTime(), multiResourceRefreshToken,
                    extractedItems.get("id_token"),
                    null /*tenantId*/,
                    null /*userId*/);
            result.setResource(resource);
            result.setExpiresIn(expiresIn);

            // The extended expiry is also measured from now, with 3600 seconds used when the value
            // is empty.
            if (extractedItems.containsKey("ext_expires_in")) {
                // extension granted
                String extendedLifeTime = extractedItems.get("ext_expires_in");
                Calendar extendedlifeTimeExpiration = new GregorianCalendar();
                int extendedlifeTimeSecondsToAdd = !AWSdkUtils.isEmptyOrNull(extendedLifeTime) ? Integer
                        .parseInt(extendedLifeTime) : 3600;
                extendedlifeTimeExpiration.add(Calendar.SECOND, extendedlifeTimeSecondsToAdd);
                result.setExtendedExpiresOn(extendedlifeTimeExpiration.getTime());
                result.setIsExtendedLifeTimeToken(true);
            }

        }
        return result;
    }

    /**
     * Adapts the low-level callback to the SDK's Response objects. Both methods run on the
     * executor thread.
     */
    private AdAuthenticationCallback getCallback(final Activity activity, final SdkCallback callback){

        return  new AdAuthenticationCallback(){

            @Override
            public void onError(Exception exc) {

                // The failure text is a localized string read through the activity.
                if(callback != null)
                    callback.onCompletion(new Response(false,activity.getString(
                            com.selnenia.ddgmobilesdk.lanrilor.R.string.saas_login_failure)));
            }

            @Override
            public void onSuccess(AdAuthenticationResult result) {

                // A server error body arrives here as a result without an access token. It is
                // passed on and not cached.
                if(!TextUtils.isEmpty(result.getErrorDescription())
                        || TextUtils.isEmpty(result.getAccessToken())){
                    Response response = new Response();
                    response.setSuccess(false);
                    response.setErrorMessage(!TextUtils.isEmpty(result.getErrorDescription())
                            ? result.getErrorDescription()
                            : activity.getString(com.selnenia.ddgmobilesdk.lanrilor.R.string.saas_login_failure));
                    callback.onCompletion(response);
                }else {
                    // The result is saved before completion is reported, so isAuthenticated
                    // already returns true inside the caller's callback.
                    saveAuthResult(result);
                    callback.onCompletion(new Response(true,TenantInfo.getAzureUserId()));
                }
            }
        };
    }

    /**
     * Returns at once after queueing the request, with resource and client ids taken from
     * TenantInfo. The outcome arrives later through adCallback.
     */
    public void login(Activity activity, String username, String password, SdkCallback adCallback){

String resourceId = TenantInfo.getResourceId();
        String clientId = TenantInfo.getClientAppId();
        acquireToken(
                resourceId,
                clientId,
                username,password,getCallback(activity,adCallback));
    }

    public void silentRefresh()
    {

        // Any failure, including a network or server error, is caught and ignored, so the existing
        // cache is left in place.
        try {
            // Refreshes only when a cached entry exists and has expired. getAuthResult fills
            // adUserInfo first, so the field read that follows sees the loaded value.
            if(getAuthResult()!= null && adUserInfo.isExpired()){
                Log.d(TAG,"Refreshing the authentication token.");

                // Blocks the calling thread until the executor completes the refresh request.
                AdAuthenticationResult result = acquireTokenSilentSync(
                        TenantInfo.getClientAppId(),
                        adUserInfo.getRefreshToken());

                // Replaces both the cached file and the token in TenantInfo with the refreshed
                // result.
                saveAuthResult(result);

            }
        }catch (Exception e){

        }
    }

    /**
     * Makes no network call; it returns true only when a cached entry loads and has not expired.
     */
    public boolean isAuthenticated(){

        if(getAuthResult() != null)
            return !adUserInfo.isExpired();
        return false;
    }

}
