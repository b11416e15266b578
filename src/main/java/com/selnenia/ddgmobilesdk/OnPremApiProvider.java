package com.selnenia.ddgmobilesdk;

import android.os.Build;
import android.util.Base64;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OnPremApiProvider extends BaseApiProvider {
    private static final String TAG = "OnPremApiProvider";

    /**
     * Endpoint description for the OAuth service. Its methods call getTargetUrl() on each use, so
     * one instance built in the constructor follows whichever server setTargetUrl chose last.
     */
    private XendowApi mXendowApi;
    /**
     * Signs and executes every OAuth call in this class; the OAuth token exchange in authenticate
     * also goes through it.
     */
    private OAuth10aService mOAuthService;
    /**
     * Token and secret are kept as plain strings beside mOAuthAccessToken because these strings
     * are what saveServerApiSession persists. mDomain is the server name without the defaulted
     * port and path; it is the value stored and later passed back to setTargetUrl.
     */
    private String mOAuthToken, mOAuthTokenSecret, mDomain ;
    /**
     * All three URLs are derived together in setTargetUrl from one server address. logOff nulls
     * them, logout does not.
     */
    private String mTargetUrl, mAuditUrl, mSupportUrl;

    /**
     * Presence of this token is the only thing isValidToken and the early "return 50011" checks
     * test; nothing here tracks its expiry.
     */
    private OAuth1AccessToken mOAuthAccessToken;

    /**
     * Key pair made by generateCSR. The private key signs both the certificate request and every
     * audit JWT, so it must stay the one that matches mX509Cert.
     */
    private PrivateKey mCsrPrivateKey;
    private PublicKey mCsrPublicKey;

    /**
     * Client RSA key pair held as encoded bytes. The public half is sent at activation; the
     * private half decrypts the server public key, the policy and all key material returned by the
     * key endpoints.
     */
    private byte[] mClientPrivateKey;
    private byte[] mClientPublicKey;

    /**
     * Certificate issued for the CSR key and used as the JWT thumbprint source in audit uploads.
     */
    private X509Certificate mX509Cert;
    /**
     * Set when the audit endpoint answers 401, so sendCertificateSigningRequest skips reloading
     * the persisted certificate and asks for a new one; cleared once a new certificate is parsed.
     */
    private boolean mCertRejected;

    /**
     * Initializes the OPM API Provider instance
     */
    public OnPremApiProvider() {
        // The API object is an inner-class instance so its endpoint methods can reach this
        // provider's getTargetUrl; the service is built from it once and reused for every request.
        mXendowApi = new XendowApi();
        mOAuthService = new ServiceBuilder("YOUR_CONSUMER_KEY")
                .apiSecret("YOUR_CONSUMER_SECRET").build(mXendowApi);
    }

    /**
     * Recreates the previously created API session.
     *
     * @return true if a valid API session is available
     */
    @Override
    public boolean recreateApiSession() {
        boolean apiSessionConfigured;

        // Restores every session field from OnPremAuthSessionPersister and rebuilds the URLs from
        // the stored domain. The session counts as configured only when token, secret, both client
        // keys and the persisted server public key are all non-null; the certificate and CSR key
        // are loaded but not tested, so they may be null and are fetched or requested later by the
        // audit and CSR code. Any throwable during the restore yields false instead of
        // propagating.
        try {
            mOAuthToken = OnPremAuthSessionPersister.getToken();
            mOAuthTokenSecret = OnPremAuthSessionPersister.getSecret();
            mOAuthAccessToken = new OAuth1AccessToken(mOAuthToken, mOAuthTokenSecret);

            mClientPrivateKey = OnPremAuthSessionPersister.getClientPvtKey();
            mClientPublicKey = OnPremAuthSessionPersister.getClientPublicKey();

            mX509Cert = OnPremAuthSessionPersister.getX509Certificate();
            mCsrPrivateKey = OnPremAuthSessionPersister.getCSRPrivateKey();

            setTargetUrl(OnPremAuthSessionPersister.getDomain());

            apiSessionConfigured = (mOAuthToken != null) && (mOAuthTokenSecret != null)
                    && (mClientPrivateKey != null) && (mClientPublicKey != null)
                    && (OnPremAuthSessionPersister.getServerPublicKey() != null);
        } catch (Throwable e) {
            apiSessionConfigured = false;
        }

        return apiSessionConfigured;
    }

    /**
     * Clears the app session
     */
    @Override
    public void logout() {
        // Clear cached session data
        OnPremAuthSessionPersister.clear();
        // Clears the shared preferences as well, so ent_uid, device_uid, the external-user flag,
        // username and support text all return to their defaults. The URLs, mDomain and
        // mCertRejected are left untouched.
        getSharedPrefs().edit().clear().commit();
        mOAuthToken = null;
        mOAuthTokenSecret = null;
        mOAuthAccessToken = null;
        mX509Cert = null;
        mCsrPrivateKey = null;
        mCsrPublicKey = null;
        mClientPrivateKey = null;
        mClientPublicKey = null;

    }

    @Override
    protected boolean isValidToken() {
        // A non-null token is treated as valid; no call to the server is made here.
        return mOAuthAccessToken != null;
    }

    public OAuth1AccessToken getOAuthAccessToken() {
        return mOAuthAccessToken;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getTargetUrl() {
        return mTargetUrl;
    }

    @Override
    protected BaseResponse apiCall(METHOD method, String apiUrl, String jsonBody) {
        // Every method other than GET is sent as POST.
        Verb verb = Verb.POST;
        if (method == METHOD.GET)
            verb = Verb.GET;

        String contentType;
        OAuthRequest oAuthRequest = new OAuthRequest(verb, apiUrl);
        contentType = "application/json";
        oAuthRequest.addHeader("Content-Type", contentType);
        // The versioned Accept header is sent only with non-GET requests.
        if (verb != Verb.GET)
            oAuthRequest.addHeader("Accept", "application/vnd.dell.api+json;v=2");
        if (jsonBody != null)
            oAuthRequest.setPayload(jsonBody);
        // Signed after headers and payload are set, so the request is complete when the signature
        // is added.
        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        // Any status the server returns, success or not, is passed through with its body. Only an
        // exception or a null response becomes the fixed status 50005 with an empty body.
        try {
            com.github.scribejava.core.model.Response apiResponse = mOAuthService
                    .execute(oAuthRequest);

            if (apiResponse != null) {
                int responseStatus = apiResponse.getCode();
                AppLogger.debugLog(TAG, "Response status= " + responseStatus);
                String body = apiResponse.getBody();
                AppLogger.debugLog(TAG, "Response body= " + body);
                return new BaseResponse(responseStatus, body, null);
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
        }
        return new BaseResponse(50005, "", null);
    }

    private void setTargetUrl(String serverAddr) {

        try {
            URL url = new URL(serverAddr);

            String protocol = url.getProtocol();
            if (SdkUtils.isEmptyOrNull(protocol)) {
                protocol = "https";
            }

            String host = url.getHost();
            int port = url.getPort();

            String serverName = protocol + "://" + host;
            // -1 means the address had no port. The default 8443 goes into the built URLs but not
            // into serverName, so the stored domain keeps the address as the user typed it.
            if (port == -1) {
                port = 8443;
            } else {
                serverName += ":" + port;
            }

            // getFile() gives the path plus any query string; when it is empty the fixed "/cloud"
            // path is used for the target URL only and, again, left out of serverName.
            String path = url.getFile();
            if (SdkUtils.isEmptyOrNull(path)) {
                path = "/cloud";
            } else {
                serverName += path;
            }

            mTargetUrl = new URL(protocol, host, port, path).toString();
            // Audit and support URLs share protocol, host and port with the target URL but always
            // sit at fixed paths from the root, whatever path the address carried.
            mAuditUrl = new URL(protocol, host, port, "/audit/events/add").toString();
            mSupportUrl = new URL(protocol, host, port, "/endpointsvc/public/serverProperties").toString();
            mDomain = serverName;

        } catch (Throwable thr) {
            // Reached when the address is not a parseable URL, such as a bare host name with no
            // scheme: the whole input is then used as the host with https and port 8443.
            mDomain = "https://" + serverAddr;
            mTargetUrl = "https://" + serverAddr + ":8443/cloud";
            mAuditUrl = "https://" + serverAddr + ":8443/audit/events/add";
            mSupportUrl = "https://" + serverAddr + ":8443/endpointsvc/public/serverProperties";
        }
        AppLogger.debugLog(TAG, "Target server url is set to " + mTargetUrl);
    }

    /**
     * Unlike logout, this nulls the URLs and token and calls clearAll, but keeps client keys,
     * certificate, CSR key and the shared preferences in memory and on disk.
     */
    private void logOff() {
        mTargetUrl = null;
        mSupportUrl = null;
        mAuditUrl = null;
        mOAuthToken = null;
        mOAuthTokenSecret = null;
        mOAuthAccessToken = null;
        OnPremAuthSessionPersister.clearAll();
    }

    @Override
    public Response authenticateUsingCredentials(String serverAddr, String username,
                                                 String password) {
        // Validates input in order (server address, username as an e-mail, password), so the first
        // bad field decides the returned code. Then runs authenticate, activateDevice,
        // sendCertificateSigningRequest and retrievePolicy in that order; each step needs what the
        // previous one stored (token, client keys and server public key, certificate). A failing
        // step returns at once, and unless its code is 401 or 50009 the partial session is dropped
        // with logOff.
        SdkSession sdkSession = SdkSession.getSdkSession();

        if (SdkUtils.isEmptyOrNull(serverAddr))
            return new Response(50013);

        if (!(SdkUtils.isValidServerUrl(serverAddr)
                || SdkUtils.isValidDomainName(serverAddr)))
            return new Response(50013);

        if (SdkUtils.isEmptyOrNull(username) || !SdkUtils.isValidEmail(username))
            return new Response(50014);

        if (SdkUtils.isEmptyOrNull(password))
            return new Response(50015);

        Response response = authenticate(serverAddr, username, password);
        if (!response.isSuccess()) {
            // 401 and 50009 (the code blacklistUser writes) skip logOff, so the URLs, token and
            // persisted state stay as they are after an unauthorized or blacklisted result.
            if (response.getErrorCode() != 401
                    && response.getErrorCode() != 50009)
                logOff();
            return response;
        }

        response = activateDevice(sdkSession);
        if (!response.isSuccess()) {
            if (response.getErrorCode() != 401
                    && response.getErrorCode() != 50009)
                logOff();
            // Any activation failure reaches the caller as 50048, but the logOff choice above is
            // made on the original code before it is overwritten.
            response.setErrorCode(50048);
            return response;
        }

        response = sendCertificateSigningRequest();
        if (!response.isSuccess()) {
            if (response.getErrorCode() != 401
                    && response.getErrorCode() != 50009)
                logOff();
            return response;
        }

        response = retrievePolicy();
        if (!response.isSuccess()) {
            if (response.getErrorCode() != 401
                    && response.getErrorCode() != 50009)
                logOff();
            return response;
        }

        // Checked only after the policy is stored. The logOff test reads the policy step's
        // response, not a new error, and the caller always gets 50034.
        if (DeviceUtil.isDeviceRooted()) {
            if (response.getErrorCode() != 401
                    && response.getErrorCode() != 50009)
                logOff();
            return new Response(50034);
        }

        // The username is recorded both in the SDK session and in this provider's own shared
        // preferences through saveUsername below.
        SdkSession.saveLoggedInUsername(username);

        // Reads the policy stored by retrievePolicy just above, so location updates start only if
        // that policy turns the audit log switch on.
        if(sdkSession.getPolicyProvider().isAuditLogMasterSwitchOn()) {
            SdkLocationProvider.getInstance().initiateLocationUpdates();
        }

        saveUsername(username);
        DdgPolicyPollService.startService(-1L, sdkSession.getPolicyProvider().getPolicyPollInterval(), true);

        // Requests one cache key on a background thread; on success its id, data and expiry become
        // the unique HMAC key. Login returns without waiting, so the HMAC key may not be set yet
        // when the caller continues, and a failure here is dropped silently.
        new Thread(() -> {
            Response keyResponse = createBatchKeys(1, true);
            if (keyResponse.isSuccess()) {
                sdkSession.getKeyProvider().setUniqueHmacKey(((KeyDetails)(keyResponse.getResponseData())).keyId,
                        ((KeyDetails)keyResponse.getResponseData()).keyData,
                        ((KeyDetails)keyResponse.getResponseData()).keyExpiry);
            }
        }).start();
        sdkSession.getKeyProvider().createEncryptionKeysIfNeeded();

        // Client keys, domain and token are persisted only after every step has passed;
        // recreateApiSession requires the token, secret and both client keys, so a failed login
        // cannot later be restored from storage.
        OnPremAuthSessionPersister.saveClientKeys(mClientPrivateKey, mClientPublicKey);
        OnPremAuthSessionPersister.saveServerApiSession(mDomain, mOAuthToken, mOAuthTokenSecret);
        return new Response(true, null);
    }

    @Override
    protected void blacklistUser(Response errorResponse) {
        // Persists the blacklist flag, marks the session unauthenticated and rewrites the response
        // code to 50009, the value callers compare against to recognize this case.
        OnPremAuthSessionPersister.setUserBlacklisted(true);
        OnPremAuthSessionPersister.setAuthenticated(false);
        errorResponse.setErrorCode(50009);
    }

    public Response authenticate(String serverAddr, String username,
                                 String password) {
        // OAuth 1.0a token exchange where the user's credentials are posted to the authorize
        // endpoint in place of a browser step: get a request token, authorize it with username and
        // password to obtain a verifier, then trade token and verifier for an access token.
        // setTargetUrl runs first because every endpoint is read from the target URL.
        Response response = new Response();

        setTargetUrl(serverAddr);

        AppLogger.debugLog(TAG, "Get Request Token");
        OAuth1RequestToken requestToken;

        try {
            // Configures self-signed certificate handling before the first HTTPS request of the
            // login chain.
            CertificateManager.getInstance().trustSelfSignedCertificates(false);
            requestToken = mOAuthService.getRequestToken();
        } catch (Throwable ex) {
            // Failures are split by connectivity: 50002 when no network is available, otherwise
            // 50003, each carrying the exception message.
            if (!SdkUtils.isNetworkAvailable())
                response.setFailureWithMessage(50002, ex.getMessage());
            else
                response.setFailureWithMessage(50003, ex.getMessage());
            AppLogger.debugLog(TAG, "Authentication error : " + response.toString());
            return response;
        }

        // The request token travels in the form body because XendowApi's authorization URL does
        // not embed it.
        Map<String, String> params = new HashMap<>();
        params.put("requestToken", requestToken.getToken());
        params.put("username", username);
        params.put("password", password);

        // Authorize request token and wait for access token verifier
        String authUrl = mXendowApi.getAuthorizationUrl(requestToken);
        Response authResponse = authorizeToken(authUrl, params);
        AppLogger.debugLog(TAG, authResponse.toString());
        // authorizeToken returns 50009 only on an HTTP 401 (through blacklistUser), which is
        // applied again here; any other failure clears the partial session with logOff. The
        // response data is nulled so no partial value reaches the caller.
        if (!authResponse.isSuccess()) {
            if (authResponse.getErrorCode() == 50009) {
                blacklistUser(authResponse);
            } else
                logOff();
            authResponse.setResponseData(null);
            return authResponse;
        }
        // A successful authorization lifts any earlier blacklist flag before the access token is
        // fetched.
        OnPremAuthSessionPersister.setUserBlacklisted(false);

        String verifier = (String) authResponse.getResponseData();
        AppLogger.debugLog(TAG, "OAuth Verifier Retrieved. Preaparing to obtain access Token");

        try {
            mOAuthAccessToken = mOAuthService.getAccessToken(requestToken, verifier);
        } catch (Throwable ex) {
            if (!SdkUtils.isNetworkAvailable())
                response.setFailureWithMessage(50002, ex.getMessage());
            else
                response.setFailureWithMessage(50003, ex.getMessage());
            AppLogger.debugLog(TAG, "Authentication error : " + response.toString());
            return response;
        }

        // Obtain the Access Token
        mOAuthToken = mOAuthAccessToken.getToken();
        mOAuthTokenSecret = mOAuthAccessToken.getTokenSecret();

        // The access token counts only when both token and secret are non-empty; otherwise 50011
        // is returned and the empty values stay in the fields.
        if (SdkUtils.isEmptyOrNull(mOAuthToken) || SdkUtils.isEmptyOrNull(mOAuthTokenSecret)) {
            response.setFailureWithMessage(50011,
                    "Invalid oauth token/secret");
            AppLogger.debugLog(TAG, response.toString());
            return response;
        }

        AppLogger.debugLog(TAG, "Authenticated with OAuth");
        response.setSuccess(true);
        return response;
    }

    /**
     * Posts the credentials form and reads the verifier from a 200 body. Example: a body
     * "oauth_verifier=abc" splits on "=" into ["oauth_verifier", "abc"], and "abc" becomes the
     * response data. A 401 marks the user blacklisted (code 50009), a 500 gives 50004 with the
     * status number as message, and any other status gives 50004 with the error stream text and
     * status.
     */
    private Response authorizeToken(String authUrl, Map<String, String> params) {
        Response response = new Response();

        AppLogger.debugLog(TAG, "Authorize Token");
        AppLogger.debugLog(TAG, "Request URL: " + authUrl);

        try {
            HttpURLConnection conn = HttpPoster.doPostUrlEncoded(authUrl, params);
            if (conn != null) {
                int responseStatus = conn.getResponseCode();
                AppLogger.debugLog(TAG, "Response status= " + responseStatus);

                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    String authResponse;
                    try (InputStream resp = conn.getInputStream()) {
                        authResponse = IOUtils.toString(resp,
                                Charset.defaultCharset());
                    } catch (Exception e) {
                        response.setFailureWithMessage(50005,
                                e.getMessage());
                        AppLogger.debugLog(TAG, response.toString());
                        return response;
                    }

                    String[] tokens = authResponse.split("=");

                    response.setSuccess(true);
                    response.setResponseData(tokens[1]);
                } else if (responseStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else if (responseStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    response.setFailureWithMessage(50004,
                            Integer.toString(responseStatus));
                } else {
                    try (InputStream resp = conn.getErrorStream()) {
                        response.setFailureWithMessage(50004,
                                String.format("Response: %s (ErrorCode : %s)",
                                        IOUtils.toString(resp, Charset.defaultCharset()),
                                        Integer.toString(responseStatus)));
                    }
                }
            } else {
                // HttpPoster returned no connection, so nothing was sent and there is no status to
                // inspect.
                response.setFailureWithMessage(50005,
                        "Token Authorization Error : Unable to post request");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (IOException e) {
            // Any IOException from posting or reading the status ends as 50004 with the exception
            // message.
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    private Response activateDevice(SdkSession sdkSession) {
        // A new client key pair is made only when none is held, so a pair restored by
        // recreateApiSession or made by an earlier attempt is reused and stays matched to the
        // server's copy of the public key.
        if (mClientPublicKey == null) {
            KeyPair keyPair = EncryptionUtils.setupRSAKeyPair();
            mClientPrivateKey = keyPair.getPrivate().getEncoded();
            mClientPublicKey = keyPair.getPublic().getEncoded();
        }
        JSONObject deviceProperties = new JSONObject();
        try {
            // Device description sent at activation; the plugin list holds one fixed identifier
            // that sendInventory reports again in its plugin entry.
            deviceProperties
                    .put("device_id", SdkUtils.getDeviceSecureId())
                    .put("model_id", "MobileDevice:Android:" + Build.MODEL)
                    .put("os_name", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("locale", Locale.getDefault().toString())
                    .put("agent_version", SdkUtils.getAppVersion())
                    .put("edition_type", 1)
                    .put("client_mode", "external")
                    .put("plugins", new JSONArray().put("9868b7fe-858a-4f7d-aebc-3d1527b4961e"));
            // Base64.DEFAULT adds line breaks to the encoded key, which JSONObject escapes in the
            // payload.
            deviceProperties.put("client_public_key", Base64.encodeToString(mClientPublicKey,
                    Base64.DEFAULT));

        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }

        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/activate/device/2"));
        AppLogger.debugLog(TAG, "JSON Data: " + deviceProperties.toString());

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/activate/device/2"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(deviceProperties.toString());

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        Response response = new Response();

        try {
            com.github.scribejava.core.model.Response apiResponse = mOAuthService
                    .execute(oAuthRequest);

            if (apiResponse != null) {
                AppLogger.debugLog(TAG, "Response status= " + apiResponse.getCode());

                if (apiResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    String body = apiResponse.getBody();
                    AppLogger.debugLog(TAG, "Activation Response: " + body);
                    // A change of ent_uid or device_uid against the stored value discards the
                    // stored policy, so a policy from another enterprise or device registration is
                    // not kept. The stored defaults are empty strings, so a non-empty id on first
                    // activation always triggers this reset and the save.
                    Map<String, String> map = SdkUtils.parseJsonAsMap(body);
                    String entUid = map.get("ent_uid");
                    if (!getServerEntUid().equals(entUid)) {
                        sdkSession.getPolicyProvider().resetStoredPolicy();
                        saveServerEntUid(SdkUtils.validateString(entUid));
                    }

                    String devUid = map.get("device_uid");
                    if (!getDeviceUid().equals(devUid)) {
                        sdkSession.getPolicyProvider().resetStoredPolicy();
                        saveDeviceUid(SdkUtils.validateString(devUid));
                    }

                    // user_type is compared ignoring case; only "External" marks the user as
                    // external.
                    String userType = map.get("user_type");
                    saveIsExternalUser(userType.equalsIgnoreCase("External"));
                    try {
                        // The server public key arrives encrypted to the client public key just
                        // sent. Success and the authenticated flag are set only after it decrypts;
                        // a failure gives 50004 even though the ids above were already saved.
                        byte[] serverPublicKey = EncryptionUtils.decryptSecurePayload(
                                map.get("server_public_key"), mClientPrivateKey);
                        response.setSuccess(true);
                        OnPremAuthSessionPersister.setAuthenticated(true);
                        OnPremAuthSessionPersister.saveServerPublicKey(serverPublicKey);
                    } catch (Exception e) {
                        AppLogger.debugLog(TAG, "Server Public Key missing");
                        AppLogger.debugLog(TAG, "Activation Error: " + response.toString());
                        response.setErrorCode(50004);
                    }
                } else {
                    // Non-200 answers take their code and message from the JSON body through
                    // getErrorStringFromApiResponse.
                    getErrorStringFromApiResponse(response, apiResponse.getBody());
                    AppLogger.debugLog(TAG, "Activation Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Activation Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Activation Error: " + response.toString());
        }

        return response;
    }

    @Override
    public Response retrievePolicy() {
        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }

        fetchCustomSupportDialogText();
        Response response = isPolicyUpdateAvailable();
        if (!response.isSuccess())
            return response;

        boolean policyUpdateAvailable = (Boolean) response.getResponseData();

        if (policyUpdateAvailable)
            return retrievePolicyFromServer();

        return new Response(true, null);
    }

    /**
     * Plain GET to the support URL with no OAuth signature. getString throws when
     * "custom.support.dialog" is missing, so a missing key or any other failure lands in the empty
     * catch and the previously stored text is kept.
     */
    private void fetchCustomSupportDialogText() {
        URL supportFetchUrl = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;

        try {
            supportFetchUrl = new URL(mSupportUrl);
            urlConnection = (HttpURLConnection)supportFetchUrl.openConnection();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            String responseStr = IOUtils.toString(inputStream, Charset.defaultCharset());
            JSONObject responseObj = new JSONObject(responseStr);
            String supportDialogText = responseObj.getString("custom.support.dialog");
            if(supportDialogText != null) {
                saveCustomSupportDialogText(supportDialogText);
            }
        }
        catch (Throwable e) { /*Ignore*/ }
        finally {
            IOUtils.closeQuietly(inputStream);
            if(urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Sends the current policy and user policy sequence numbers. A 200 body with suspended=true
     * gives 50012; otherwise the "available" flag is returned as a Boolean in the response data,
     * where a missing value parses to false. A 401 blacklists the user.
     */
    private Response isPolicyUpdateAvailable() {
        JSONObject jsonData ;
        try {
            jsonData = new JSONObject();
            jsonData.put("cur_user_policy_rev", DdgPolicyProvider.getCurrentUserSequence());
            jsonData.put("cur_policy_rev", DdgPolicyProvider.getCurrentSequence());

        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }

        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/policy/status/2"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonData.toString());

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/policy/status/2"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonData.toString());
        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);
        Response response = new Response();
        try {
            com.github.scribejava.core.model.Response apiResponse = mOAuthService
                    .execute(oAuthRequest);

            if (apiResponse != null) {
                if (apiResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    Map<String, String> map = SdkUtils.parseJsonAsMap(apiResponse.getBody());
                    boolean suspended = Boolean.parseBoolean(map.get("suspended"));
                    if (suspended) {
                        response.setErrorCode(50012);
                        return response;
                    }
                    boolean policyUpdateAvailable = Boolean.parseBoolean(map.get("available"));
                    response.setSuccess(true);
                    response.setResponseData(policyUpdateAvailable);
                } else if (apiResponse.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else {
                    getErrorStringFromApiResponse(response, apiResponse.getBody());
                    AppLogger.debugLog(TAG, "Policy update check : " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Policy update check : Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Policy update check : " + response.toString());
        }
        return response;
    }

    /**
     * Sends -1 for both revisions so the server returns the full policy regardless of what is
     * stored. The body is read as UTF-8 and decrypted with the client private key; if decryption
     * throws, the policy stays null and the step fails with 50004 instead of storing anything.
     */
    private Response retrievePolicyFromServer() {
        AppLogger.debugLog(TAG, "Retrieving Policy..");
        JSONObject jsonData ;
        try {
            jsonData = new JSONObject();
            jsonData.put("cur_policy_rev", -1);
            jsonData.put("cur_user_policy_rev", -1);

        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }

        SdkSession sdkSession = SdkSession.getSdkSession();

        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/policy/retrieve/2"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonData.toString());

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/policy/retrieve/2"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonData.toString());
        Response response = new Response();
        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);
        try {
            com.github.scribejava.core.model.Response apiResponse = mOAuthService
                    .execute(oAuthRequest);
            if (apiResponse != null) {

                AppLogger.debugLog(TAG, "Response status= " + apiResponse.getCode());
                if (apiResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    String encryptedPolicy;
                    String decrypptedPolicy = null;
                    try {
                        encryptedPolicy = IOUtils.toString(apiResponse.getStream(), "UTF-8");
                        byte[] decryptedBytes = EncryptionUtils.decryptSecurePayload(
                                encryptedPolicy, mClientPrivateKey);
                        decrypptedPolicy = new String(decryptedBytes);
                        AppLogger.debugLog(TAG, "Retrieving Policy Response: " + decrypptedPolicy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (SdkUtils.isEmptyOrNull(decrypptedPolicy)) {
                        response.setFailureWithMessage(50004, "Invalid response");
                        AppLogger.debugLog(TAG, "Policy Retrieval Error: " + response.toString());
                    }
                    else {
                        sdkSession.getPolicyProvider().storePolicy(decrypptedPolicy);
                        response.setResponseData(decrypptedPolicy);
                        response.setSuccess(true);
                    }
                } else if (apiResponse.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else {
                    getErrorStringFromApiResponse(response, apiResponse.getBody());
                    AppLogger.debugLog(TAG, "Policy Retrieval Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Policy Retrieval Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
            // Runs whenever execute did not throw, even when the policy step failed; its result is
            // not checked and does not change this response.
            sendInventory(sdkSession);
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Policy Retrieval error : " + response.toString());
        }
        return response;
    }

    /**
     * Builds a multipart/form-data body by hand with one part holding an XML inventory, then posts
     * it signed. The body opens with CRLF, "--" and the boundary, and closes with "--", the
     * boundary and "--", as the multipart format requires. A 401 blacklists the user and any other
     * non-200 status gives 50004 with the body and status.
     */
    private Response sendInventory(SdkSession sdkSession) {
        Response response = new Response();

        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }

        DdgPolicyProvider policyProvider = (DdgPolicyProvider) sdkSession.getPolicyProvider();
        // Timestamp in the device's local time zone with no offset, used for both the enforced and
        // protection status times.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        String dateTime = dateFormat.format(date);

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "---------------------------14737809831466499882746641449";

        StringBuilder buf = new StringBuilder();
        buf.append(String.format("%s%s%s%s", end, twoHyphens, boundary, end));
        buf.append("Content-Disposition: form-data; name=\"inventory\"; filename=\"inventory\"\r\n");
        buf.append("Content-Type: application/octet-stream").append(end).append(end);
        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append("<Inventory xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        // Locale.US keeps the two %d sequence numbers in ASCII digits whatever the device locale
        // is.
        buf.append(String.format(Locale.US, "Hostname=\"%s\" Locale=\"%s\" PolicySequence=\"%d\" " +
                        "AgentVersion=\"%s\" PoliciesEnforced=\"true\" PoliciesEnforcedDateTime=\"%s\" "
                        + "oauthAccessToken=\"%s\" userPolicySequence=\"%d\">",
                SdkUtils.getDeviceSecureId(), SdkUtils.getLocale(),
                DdgPolicyProvider.getCurrentSequence(), SdkUtils.getAppVersion(),
                dateTime, mOAuthAccessToken.getToken(),
                DdgPolicyProvider.getCurrentUserSequence()));
        buf.append(String.format("<MachineInfo ProtectionStatus=\"Protected\" "
                + "ProtectionStatusDateTime=\"%s\">", dateTime));
        buf.append("</MachineInfo><Plugins>");
        buf.append(String.format("<Plugin Name=\"DMWPlugin\" Guid=\"%s\" LogId=\"DMW\" " +
                "Version=\"%s\" Description=\"\" Enabled=\"true\" State=\"External\" " +
                "PoliciesEnforced=\"true\" />", "9868b7fe-858a-4f7d-aebc-3d1527b4961e", SdkUtils.getAppVersion()));
        buf.append("</Plugins></Inventory>");
        buf.append(String.format("%s%s%s%s%s", end, twoHyphens, boundary, twoHyphens, end));

        byte[] body;

        // Sent as UTF-8 bytes so the payload matches the XML declaration's encoding.
        body = buf.toString().getBytes(Charset.forName("UTF-8"));

        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/inventory/upload"));

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/inventory/upload"));
        String contentType = "multipart/form-data; boundary=" + boundary;

        // The part's disposition is repeated as a request header besides appearing inside the
        // body.
        oAuthRequest.addHeader("Content-Disposition",
                "form-data; name=\"inventory\"; filename=\"inventory\"");
        oAuthRequest.addHeader("Content-Type", contentType);
        oAuthRequest.setPayload(body);

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        try {
            com.github.scribejava.core.model.Response result = mOAuthService
                    .execute(oAuthRequest);

            if (result != null) {
                int respStatus = result.getCode();
                AppLogger.debugLog(TAG, "sendInventory Response status= " + respStatus);
                if (respStatus == HttpURLConnection.HTTP_OK) {
                    response.setSuccess(true);
                } else if (result.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else {
                    response.setFailureWithMessage(50004,
                            String.format("Response: %s (ErrorCode : %s)", result.getBody(),
                                    Integer.toString(respStatus)));
                    AppLogger.debugLog(TAG, "Inventory upload error : " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Inventory upload Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Inventory upload error : " + response.toString());
        }

        return response;
    }

    @Override
    public Response createBatchKeys(int batchSize, boolean forCache) {
        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }

        Response response = new Response();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("key_type", forCache ? 1 : 0)
                    .put("key_restriction", 0);
            for(int i =0;i<batchSize; i++)
                jsonArray.put(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }
        String jsonDataStr = jsonArray.toString();
        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/key/create_batch"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonDataStr);

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/key/create_batch"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonDataStr);

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        try {
            com.github.scribejava.core.model.Response createKeyResp = mOAuthService
                    .execute(oAuthRequest);

            if (createKeyResp != null) {
                int respStatus = createKeyResp.getCode();
                AppLogger.debugLog(TAG, "Create Batch Keys Response status= " + respStatus);
                if (respStatus == HttpURLConnection.HTTP_OK) {
                    BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
                    String keyResponse = createKeyResp.getBody();
                    try {
                        JSONObject keysList = new JSONObject(keyResponse);
                        // optJSONArray returns null when "keys" is absent; keys.length() then
                        // throws and the Throwable catch reports 50005.
                        JSONArray keys = keysList.optJSONArray("keys");
                        for (int index = 0; index < keys.length(); index++) {
                            JSONObject nextKey = keys.getJSONObject(index);
                            String keyId = nextKey.getString("key_id");
                            String encKeyData = nextKey.getString("key_data");
                            byte[] keyData = EncryptionUtils.decryptSecurePayload(encKeyData,
                                    mClientPrivateKey);
                            String validTTL = nextKey.getString("valid_ttl");
                            int keyRestriction = nextKey.getInt("key_restriction");
                            // The embargo flag is only logged here; the restriction is not passed
                            // to the key provider.
                            boolean isKeyEmbargoed = keyRestriction == 1;
                            AppLogger.debugLog(TAG, "keyId = "+ keyId + " , Embargo = "+isKeyEmbargoed);
                            if (keyProvider != null) {
                                // For cache keys each one is cached and the response data is
                                // overwritten, so the caller receives the last key's details; with
                                // batchSize 1, as login uses, that is the only key. Pool keys
                                // leave the response data null.
                                if(forCache) {
                                    keyProvider.cacheEncryptionKey(keyId, keyData, validTTL);
                                    response.setResponseData(new KeyDetails(keyId, keyData, validTTL));
                                }
                                else {
                                    keyProvider.addKeyToKeypool(keyId, keyData, validTTL);
                                }
                            }
                        }
                        response.setSuccess(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        response.setFailureWithMessage(50005,
                                e.getMessage());
                    }
                } else {
                    AppLogger.debugLog(TAG, "Create Batch Keys Response: " + createKeyResp.getBody());

                    // A 500 keeps the raw body as the message; other non-200 codes other than 401
                    // take code and message from the JSON body.
                    if (respStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        response.setFailureWithMessage(50004, createKeyResp.getBody());
                    } else if (createKeyResp.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        blacklistUser(response);
                    } else
                        getErrorStringFromApiResponse(response, createKeyResp.getBody());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Create Batch Keys Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Create Batch Keys error : " + response.toString());
        }

        return response;
    }

    @Override
    public Response retrieveKey(String keyId) {

        // Cache first: keyData starts as an empty array so a missing key provider also falls
        // through. Only a non-empty cached value is returned directly; null or empty goes to the
        // server.
        if(SdkUtils.isEmptyOrNull(keyId)) {
            return new Response(50016);
        }
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
        byte[] keyData = "".getBytes();
        if(keyProvider != null)
            keyData = keyProvider.getKeyDataToDecryptFromCache(keyId);
        if((keyData != null) && (keyData.length > 0))
            return new Response(true, keyData);

        return retrieveKeyFromServer(keyId);
    }

    @Override
    public Response retrieveKeyFromServer(String keyId) {
        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }
        if(SdkUtils.isEmptyOrNull(keyId)) {
            return new Response(50016);
        }
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("key_id", keyId);
            jsonArray.put(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }
        String jsonDataStr = jsonArray.toString();
        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/key/retrieve_batch"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonDataStr);
        Response response = new Response();

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/key/retrieve_batch"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonDataStr);

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        try {
            com.github.scribejava.core.model.Response createKeyResp = mOAuthService
                    .execute(oAuthRequest);

            if (createKeyResp != null) {
                int respStatus = createKeyResp.getCode();
                AppLogger.debugLog(TAG, "Response status= " + respStatus);
                if (respStatus == HttpURLConnection.HTTP_OK) {
                    String keyResponse = createKeyResp.getBody();
                    try {
                        JSONObject keysList = new JSONObject(keyResponse);
                        JSONArray keys = keysList.optJSONArray("keys");
                        if ((keys == null) || (keys.length() != 1 )) {
                            JSONArray errorArray = keysList.optJSONArray("errors");
                            if((errorArray != null) && (errorArray.length()> 0)) {
                                JSONObject errorObject = errorArray.getJSONObject(0);
                                String errorCode = errorObject.getString("code");
                                if(errorCode.equals("111")) {
                                    response.setFailureWithMessage(50021,
                                            "Key Retrieval Error: Key not found on Server");
                                    return response;
                                } else if(errorCode.equals("177")) {
                                    response.setFailureWithMessage(50022,
                                            "Key Retrieval Error: Key not found on Server");
                                    return response;
                                } else if(errorCode.equals("193")) {
                                    response.setFailureWithMessage(50022,
                                            "Key Retrieval Error: Key not found on Server");
                                    return response;
                                }
                            }
                            AppLogger.debugLog(TAG, "Key Retrieval Error: Invalid server response");
                            response.setFailureWithMessage(50004,
                                    "Key Retrieval Error: Invalid server response");
                            return response;
                        }
                        JSONObject nextKey = keys.getJSONObject(0);

                        if(nextKey != null) {
                            String encKeyData = nextKey.getString("key_data");
                            byte[] keyData = EncryptionUtils.decryptSecurePayload(encKeyData,
                                    mClientPrivateKey);
                            String validTTL = nextKey.getString("valid_ttl");
                            int keyRestriction = nextKey.getInt("key_restriction");
                            boolean isKeyEmbargoed = keyRestriction == 1;
                            String validFrom = "";
                            String validTo = "";
                            // Embargoed keys (restriction 1) carry a time window: valid_from must
                            // be present because getString throws otherwise, while a missing
                            // valid_to becomes an empty string.
                            if(isKeyEmbargoed) {
                                validTo = nextKey.optString("valid_to");
                                validFrom = nextKey.getString("valid_from");
                            }
                            if (keyProvider != null) {
                                keyProvider.cacheEncryptionKey(keyId, keyData, validTTL, validFrom, validTo);
                                // The key is cached before its expiry is checked, so an expired
                                // key is stored yet the expiry failure is what the caller
                                // receives.
                                Response keyValidityResponse = keyProvider.checkKeyExpiry(keyId);
                                if (!keyValidityResponse.isSuccess()) {
                                    return keyValidityResponse;
                                }
                            }
                            response.setSuccess(true);
                            response.setResponseData(keyData);

                            return response;
                        }

                    } catch (Throwable e) {
                        // Parse or decryption failures of a 200 body end as 50005 with the
                        // exception message.
                        e.printStackTrace();
                        response.setFailureWithMessage(50005,
                                e.getMessage());
                    }
                } else {
                    AppLogger.debugLog(TAG, "Key Retrieval Response: " + createKeyResp.getBody());

                    if (respStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        response.setFailureWithMessage(50004,
                                createKeyResp.getBody());
                    } else if (createKeyResp.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        blacklistUser(response);
                    } else
                        getErrorStringFromApiResponse(response, createKeyResp.getBody());
                    AppLogger.debugLog(TAG, "Key Retrieval Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Key Retrieval Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Key Retrieval error : " + response.toString());
        }

        return response;
    }

    private Response sendCertificateSigningRequest() {
        Response response = new Response();

        // A certificate that is already held or persisted, unless the server refused it, ends the
        // step with success. No new key pair is made in that case, which keeps the stored CSR key
        // matched to it.
        if (mX509Cert == null && !mCertRejected)
            mX509Cert = OnPremAuthSessionPersister.getX509Certificate();

        if (mX509Cert != null)
            return new Response(true, null);

        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }

        // Each call makes a fresh key pair through generateCSR and stores its private key, so the
        // CSR key on file follows the most recent request.
        String certRequest = generateCsrPEMString();

        if(SdkUtils.isEmptyOrNull(certRequest)) {
            return new Response(50005);
        }

        // The DER request is one unwrapped Base64 line, so only the PEM header and footer need
        // adding.
        certRequest = "-----BEGIN CERTIFICATE REQUEST-----\n"
                + certRequest
                + "\n-----END CERTIFICATE REQUEST-----\n";

        AppLogger.debugLog(TAG, "Sending CertificateSigningRequest..");
        JSONObject jsonData ;

        try {
            jsonData = new JSONObject();
            jsonData.put("csr", certRequest);

        } catch (JSONException e) {
            e.printStackTrace();
            return new Response(50005);
        }

        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/activate/idcert"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonData.toString());

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/activate/idcert"));
        oAuthRequest.addHeader("Accept", "application/vnd.dell.api+json;v=2");
        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonData.toString());

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        try {
            com.github.scribejava.core.model.Response apiResponse = mOAuthService
                    .execute(oAuthRequest);

            if (apiResponse != null) {
                AppLogger.debugLog(TAG, "Response status= " + apiResponse.getCode());

                if (apiResponse.getCode() == HttpURLConnection.HTTP_OK) {
                    String body = apiResponse.getBody();
                    AppLogger.debugLog(TAG, "CSR Response: " + body);
                    Map<String, String> map = SdkUtils.parseJsonAsMap(body);
                    String cert = map.get("cert");
                    // Both CRLF and LF forms of the PEM markers are stripped so only the Base64
                    // body is left to decode.
                    cert = cert.replace("-----BEGIN CERTIFICATE-----\r\n","")
                            .replace("-----BEGIN CERTIFICATE-----\n","")
                            .replace("-----END CERTIFICATE-----\r\n","")
                            .replace("-----END CERTIFICATE-----\n","");
                    try {
                        final byte[] certByteVal = Base64.decode(cert, Base64.NO_WRAP
                                | Base64.NO_PADDING);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        mX509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certByteVal));
                        // The new certificate is persisted and the rejection flag cleared, so
                        // later calls and recreateApiSession use it.
                        OnPremAuthSessionPersister.saveX509Certificate(mX509Cert);
                        mCertRejected = false;
                        response.setSuccess(true);
                    } catch (CertificateException e) {
                        e.printStackTrace();
                        response.setFailureWithMessage(50005,
                                e.getMessage());
                    }
                } else if (apiResponse.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else {
                    getErrorStringFromApiResponse(response, apiResponse.getBody());
                    AppLogger.debugLog(TAG, response.toString());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "CSR Retrieval Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "CSR Retrieval error : " + response.toString());
        }
        return response;
    }

    @Override
    public Response escrowOfflineKeys(Map<String, String> keyDetails) {
        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }

        String validFrom = KeyDetails.getFormattedTime(null);
        String validTo = KeyDetails.getDefaultExpiryTime();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonData ;
        try {
            Iterator<String> itr = keyDetails.keySet().iterator();
            while (itr.hasNext()) {
                String keyId = itr.next();
                jsonData = new JSONObject();
                jsonData.put("key_id", keyId);
                jsonData.put("key_type", 0);
                jsonData.put("key_restriction", 0);
                jsonData.put("valid_from", validFrom);
                jsonData.put("valid_to", validTo);
                jsonData.put("key_data", EncryptionUtils.generateKeyData(
                        keyDetails.get(keyId),
                        OnPremAuthSessionPersister.getServerPublicKey()));

                jsonArray.put(jsonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(50005);
        }
        Response response = new Response();

        String jsonDataStr = jsonArray.toString();
        AppLogger.debugLog(TAG, "Request URL: " + getApiEndpoint("/key/upload_batch"));
        AppLogger.debugLog(TAG, "JSON Data: " + jsonDataStr);

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST, getApiEndpoint("/key/upload_batch"));

        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonDataStr);

        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        try {
            com.github.scribejava.core.model.Response escrowKeyResp = mOAuthService
                    .execute(oAuthRequest);

            if (escrowKeyResp != null) {
                int respStatus = escrowKeyResp.getCode();
                String keyResponse = escrowKeyResp.getBody();
                AppLogger
                        .debugLog(TAG, "escrowOfflineKeys Response status= " + respStatus);
                AppLogger.debugLog(TAG, "escrowOfflineKeys Response: "
                        + escrowKeyResp.getBody());
                if (respStatus == HttpURLConnection.HTTP_OK) {
                    // Success is set before the body is read; if parsing fails, the response stays
                    // successful with whatever key ids were collected, possibly none.
                    response.setSuccess(true);
                    List<String> keyIds = new ArrayList<String>();
                    try {
                        JSONObject keysList = new JSONObject(keyResponse);
                        JSONArray keys = keysList.optJSONArray("keys");
                        for (int index = 0; index < keys.length(); index++) {
                            JSONObject nextKey = keys.getJSONObject(index);
                            String keyId = nextKey.getString("key_id");
                            keyIds.add(keyId);
                        }
                    } catch (Exception e) {

                    }
                    response.setResponseData(keyIds);

                } else if (respStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    response.setFailureWithMessage(50004,
                            Integer.toString(respStatus));
                } else if (escrowKeyResp.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else
                    getErrorStringFromApiResponse(response, escrowKeyResp.getBody());
            } else {
                response.setFailureWithMessage(50004,
                        "Key escrow Error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Key escrow error : " + response.toString());
        }

        return response;
    }

    @Override
    public Response requestKeysAccess(String[] encryptionKeys, String[] signingKeys,
                                      String[] fileNames) {
        if (getOAuthAccessToken() == null) {
            return new Response(50011);
        }
        JSONObject jsonData = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < encryptionKeys.length; i++) {
                JSONObject keyDetails = new JSONObject();
                keyDetails.put("encryption_key_id", encryptionKeys[i]);
                keyDetails.put("signing_key_id", signingKeys[i]);
                keyDetails.put("file_name", fileNames[i]);
                jsonArray.put(keyDetails);
            }
            jsonData.put("file_key_list", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(50005);
        }

        String jsonDataStr = jsonData.toString();
        AppLogger.debugLog(TAG, "Request URL: "
                + getApiEndpoint("/key/request_access"));

        AppLogger.debugLog(TAG, "JSON Data: " + jsonDataStr);

        OAuthRequest oAuthRequest = new OAuthRequest(Verb.POST,
                getApiEndpoint("/key/request_access"));
        oAuthRequest.addHeader("Content-Type", "application/json");
        oAuthRequest.setPayload(jsonDataStr);
        mOAuthService.signRequest(getOAuthAccessToken(), oAuthRequest);

        Response response = new Response();
        try{
            com.github.scribejava.core.model.Response accessKeyResp = mOAuthService
                    .execute(oAuthRequest);

            if (accessKeyResp != null) {
                int respStatus = accessKeyResp.getCode();
                String keyResponse = accessKeyResp.getBody();
                AppLogger.debugLog(TAG, "requestKeysAccess Response status= " + respStatus);
                AppLogger.debugLog(TAG, "requestKeysAccess Response: " + accessKeyResp.getBody());
                if (respStatus == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject keysList = new JSONObject(keyResponse);
                        // An empty encryptionKeys array makes this index throw inside the try,
                        // which gives 50004.
                        String localKeyId = encryptionKeys[0];

                        JSONArray successArray = keysList.getJSONArray("success");
                        for (int index = 0; index < successArray.length(); index++) {
                            JSONObject nextKey = successArray.getJSONObject(index);
                            String keyId = nextKey.getString("encryption_key_id");
                            if(localKeyId.equalsIgnoreCase(keyId)){
                                response.setSuccess(true);
                                response.setResponseData(null);
                                return response;
                            }
                        }

                        JSONArray errorArray = keysList.getJSONArray("error");
                        for (int index = 0; index < errorArray.length(); index++) {
                            JSONObject nextKey = errorArray.getJSONObject(index);
                            String keyId = nextKey.getString("encryption_key_id");
                            if (localKeyId.equalsIgnoreCase(keyId)) {
                                response.setFailureWithMessage(50033,
                                        accessKeyResp.getBody());
                                return response;
                            }
                        }
                    } catch (Exception e) {
                        response.setFailureWithMessage(50004, e.getMessage());
                    }
                } else if (respStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    response.setFailureWithMessage(50004,
                            Integer.toString(respStatus));
                } else if (accessKeyResp.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    blacklistUser(response);
                } else {
                    getErrorStringFromApiResponse(response, accessKeyResp.getBody());
                }
            } else {
                response.setFailureWithMessage(50004,
                        "Request key access error: Null Api Response");
                AppLogger.debugLog(TAG, response.toString());
            }

        }
        catch(Exception e){
            e.printStackTrace();
            response.setFailureWithMessage(50004, e.getMessage());
            AppLogger.debugLog(TAG, "Request key access error : " + response.toString());
        }
        return response;
    }

    @Override
    public synchronized boolean uploadAuditLog() {
        File pendingLogDir = AuditLog.getPendingLogs();
        File[] logFileArray = pendingLogDir.listFiles();
        if(logFileArray.length < 1) {
            AppLogger.debugLog(TAG, "AuditLog - No pending logs to upload");
            return true;
        }
        boolean success = false;
        for(int x=0; x<2; x++) {
            // Send certificate signing request if x509 certificate is not available.
            if (mX509Cert == null) {
                // Without a certificate the JWT cannot be built, so the upload stops with false
                // when the request does not produce one.
                sendCertificateSigningRequest();
                if (mX509Cert == null) {
                    AppLogger.debugLog(TAG, "AuditLog - Unable to generate x509 certificate.");
                    return false;
                }
            }
            for (File logFile : logFileArray) {
                String jsonData = null;
                try {
                    jsonData = FileUtils.readFileToString(logFile,
                            Charset.defaultCharset());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An empty or unreadable file is deleted without upload, since there is nothing to
                // send.
                if ((jsonData != null) && !jsonData.isEmpty()) {
                    byte[] gzipData = SdkUtils.gzipData(jsonData);
                    // An empty gzip result means compression failed; the file is kept for a later
                    // attempt.
                    if (gzipData.length == 0) {
                        AppLogger.debugLog(TAG, "AuditLog - No gzipped data to upload, check for exception");
                    } else {
                        AppLogger.debugLog(TAG, "AuditLog - Uploading from File : " + logFile.getName());
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(mAuditUrl);
                            connection = (HttpURLConnection) url.openConnection();
                            // A new JWT is generated for each file, each with its own jti and time
                            // window.
                            connection.setRequestProperty("Authorization",
                                    "Bearer " + generateJavaWebToken());
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type",
                                    "application/vnd.dell.api+gzip;v1");
                            connection.setRequestProperty("Content-Length", "" + gzipData.length);
                            connection.setUseCaches(false);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                            output.write(gzipData);
                            output.flush();
                            output.close();

                            //get response
                            int responseCode = connection.getResponseCode();
                            AppLogger.debugLog(TAG, "AuditLog upload Response code  :  " + responseCode);
                            // Only a 200 deletes the file; any other status keeps it for the next
                            // pass or call.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                logFile.delete();
                            } else {
                                try (InputStream resp = connection.getErrorStream()) {
                                    AppLogger.debugLog(TAG, "AuditLog upload Error Response message  :  "
                                            + IOUtils.toString(resp, Charset.defaultCharset()));
                                }
                                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // Drop the certificate so it is requested again on the next pass.
                                    mX509Cert = null;
                                    mCertRejected = true;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (CertificateEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } finally {
                            if (connection != null)
                                connection.disconnect();
                        }
                    }
                } else {
                    AppLogger.debugLog(TAG, "AuditLog - No pending logs to upload in File : " + logFile.getName());
                    logFile.delete();
                }
            }
            // Re-listed after each pass so the check and the second pass see only files that are
            // still pending.
            logFileArray = pendingLogDir.listFiles();
            if(logFileArray.length<1)
                return true;
        }
        return success || (pendingLogDir.listFiles().length < 1);
    }

    /**
     * Builds an RS256 JWT signed with the CSR private key. Validity starts now and ends 864000
     * seconds later, which is 864000 / 86400 = 10 days. The header names the certificate twice
     * from one SHA-1 digest of its DER encoding: x5t as unpadded standard Base64 and kid as
     * lowercase hex. Certificate and key fall back to the persisted copies when the fields are
     * null.
     */
    private String generateJavaWebToken() throws JSONException, CertificateEncodingException, NoSuchAlgorithmException {


        long currentTimeInSecs = System.currentTimeMillis()/1000;
        JSONObject jwtPayload = new JSONObject();
        jwtPayload.put("sub", "AUDIT_UPLOADER")
                .put("aud", mAuditUrl)
                .put("jti", UUID.randomUUID().toString())
                .put("nbf", currentTimeInSecs)
                .put("iat", currentTimeInSecs)
                .put("exp", currentTimeInSecs + 864000)
                .put("iss", "AUDIT_POC");

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        if(mX509Cert == null)
            mX509Cert = OnPremAuthSessionPersister.getX509Certificate();

        digest.update(mX509Cert.getEncoded());
        byte[] userCertificateSHA1 = digest.digest();

        String x5tHdrVal = Base64.encodeToString(userCertificateSHA1, Base64.NO_WRAP
                | Base64.NO_PADDING);

        String kid = Hex.toHexString(userCertificateSHA1);

        Map<String, Object> jwsHeaderParams = new HashMap<String, Object>();
        jwsHeaderParams.put("typ","JWT");
        jwsHeaderParams.put("kid", kid);
        jwsHeaderParams.put("x5t", x5tHdrVal);

        if(mCsrPrivateKey == null)
            mCsrPrivateKey = OnPremAuthSessionPersister.getCSRPrivateKey();

        String jwtToken = Jwts.builder().signWith(
                SignatureAlgorithm.RS256, mCsrPrivateKey)
                .setPayload(jwtPayload.toString())
                .setHeaderParams(jwsHeaderParams).compact();

        return jwtToken;
    }

    private PKCS10CertificationRequest generateCSR() {
        // Fresh RSA pair on every call, replacing the fields; the old CSR key is no longer held
        // once this runs.
        KeyPair keyPair = EncryptionUtils.setupRSAKeyPair();
        mCsrPrivateKey = keyPair.getPrivate();
        mCsrPublicKey = keyPair.getPublic();
        X500Principal subject = new X500Principal("C=US, O=Dell, OU=Data Guardian");
        ContentSigner signer = null;

        try {
            // SHA1withRSA signs the request; if the signer cannot be built, null is returned and
            // the new key is not persisted.
            signer = new JcaContentSignerBuilder("SHA1withRSA").build(mCsrPrivateKey);
        } catch (OperatorCreationException e) {
            e.printStackTrace();
            return null;
        }
        // Saved before the request is sent, so the stored key can belong to a CSR whose
        // certificate never arrives; a certificate persisted earlier does not match this key.
        OnPremAuthSessionPersister.saveCSRPrivateKey(mCsrPrivateKey);
        return new JcaPKCS10CertificationRequestBuilder(subject, mCsrPublicKey).build(signer);
    }

    /**
     * Returns the DER encoding of a new CSR as one unpadded Base64 line, or null when the CSR or
     * its encoding fails.
     */
    private String generateCsrPEMString() {
        PKCS10CertificationRequest csr = generateCSR();
        if(csr == null) return null;
        byte[] CSRByteVal = null;
        try {
            CSRByteVal = csr.getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        final String CSRVal =
                Base64.encodeToString(CSRByteVal, Base64.NO_WRAP
                        | Base64.NO_PADDING);

        return CSRVal;
    }

    @Override
    protected void getErrorStringFromApiResponse(Response response, String body) {
        String errorMsg = "";
        String errorCode = "";

        try {
            JSONObject resp = new JSONObject(body);
            try {
                int code = resp.optInt("code", 50004);
                if(response != null)
                    response.setErrorCode(code);
                errorCode = "" + code;
            } catch (Exception ignore) {
            }

            errorMsg = SdkUtils.validateString(resp.optString("message"));
            errorMsg = String.format("Response: %s (ErrorCode : %s)", errorMsg, errorCode);

        } catch (Throwable e) {
            AppLogger.errorLog(TAG, e.getMessage());
            AppLogger.log(TAG, "Exception caught : ", e);
        }

        if (response != null) {
            response.setErrorMessage(errorMsg);
        }
    }

    protected String getApiEndpoint(String path) {
        return getTargetUrl() + path;
    }

    private void saveServerEntUid(String entId) {
        getSharedPrefs().edit().putString("ent_uid", entId).commit();
    }

    @Override
    public String getServerEntUid() {
        // Defaults to an empty string, so the first activation that returns an id always counts as
        // a change.
        return getSharedPrefs().getString("ent_uid", "");
    }

    public void saveDeviceUid(String devId) {
        getSharedPrefs().edit().putString("device_uid", devId).commit();
    }

    @Override
    public String getDeviceUid() {
        return getSharedPrefs().getString("device_uid", "");
    }

    private void saveIsExternalUser(boolean isExternalUser) {
        getSharedPrefs().edit().putBoolean("is_ext_user", isExternalUser).commit();
    }

    @Override
    public boolean isExternalUser() {
        // Defaults to true when activation has never stored the flag.
        return getSharedPrefs().getBoolean("is_ext_user", true);
    }

    private void saveUsername(String username) {
        getSharedPrefs().edit().putString("username", username).commit();
    }

    private void saveCustomSupportDialogText(String customTxt) {
        getSharedPrefs().edit().putString("support_dialog", customTxt).commit();
    }

    @Override
    public String getCustomSupportDialogText() {
        return getSharedPrefs().getString("support_dialog", "");
    }

    /**
     * OAuth endpoint set rooted at the current target URL. The authorization URL ignores its
     * request token argument because authenticate posts the token in the form body instead.
     */
    public class XendowApi extends DefaultApi10a {

        @Override
        public String getAccessTokenEndpoint() {
            return getTargetUrl() + "/oauth/access_token";
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            return getTargetUrl() + "/oauth/authorize";
        }

        @Override
        public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
            return getTargetUrl() + "/oauth/authorize";
        }

        @Override
        public String getRequestTokenEndpoint() {
            return getTargetUrl() + "/oauth/request_token";
        }

    }

    @Override
    public Response authenticateUsingToken() {
        return null;
    }

    @Override
    public boolean isSaas() {
        return false;
    }
}
