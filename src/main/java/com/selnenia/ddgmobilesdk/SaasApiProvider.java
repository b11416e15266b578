/*
 * Drives the device side of a tenant session. It fetches a registration configuration, registers
 * the device with an RSA client key and a PKCS#10 request, activates the user and pulls the
 * encrypted policy, in that order. Each request after registration is signed with a JWT built from
 * the CSR private key and thumbprints of the server certificate. Key calls (create, retrieve,
 * escrow, request access) decrypt returned key material with the stored client private key and
 * hand it to the session's key provider, together with a masked copy made from a tenant mask that
 * is decrypted once through a cloud client and then cached. Keys, certificate, ids and flags
 * persist in shared preferences, and the CSR private key is serialized to a file.
 * authenticateUsingToken stores what the later calls read, and recreateApiSession reloads it in a
 * new process.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.selnenia.awsclient.AWSSessionUserCredentials;
import com.selnenia.awsclient.DellAWSClient;
import com.selnenia.awsclient.IDellAWSClient;
import com.selnenia.awsclient.TenantMask;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key and certificate fields mirror values held in shared preferences or the CSR file; they
 * are filled lazily, by enrolment or by recreateApiSession, so a freshly built instance starts
 * with all of them null.
 */
class SaasApiProvider extends BaseApiProvider {
    private static final String TAG = "SaasApiProvider";

    /**
     * X.509 encoding of the client RSA public key, sent base64 in the registration body; null
     * until checkAndCreateRSAKeyPair loads or creates it.
     */
    private byte[] mClientPublicKey;
    /**
     * PKCS#8 encoding of the client private key; it decrypts each secure payload the server
     * returns: the server public key, the policy and every key's data.
     */
    private byte[] mClientPrivateKey;
    /**
     * DER bytes of the server-issued certificate with the PEM armour removed; the JWT header
     * carries SHA-1 and SHA-256 digests of exactly these bytes, so any change in how they are
     * decoded changes both thumbprints.
     */
    private byte[] mCertDataActivation;
    /**
     * Private half of the CSR key pair; it signs every JWT and is persisted by Java serialization
     * to the index file so it survives a restart.
     */
    private PrivateKey mCsrPrivateKey;
    /**
     * Used only while building the CSR; unlike the private half it is never persisted.
     */
    private PublicKey mCsrPublicKey;

    /**
     * Server base URL taken from the auth provider on first use; once non-null it stays fixed for
     * the life of this instance.
     */
    private String mDomain;

    public SaasApiProvider() {
    }

    private BaseAuthProvider getSaasAuthProvider() {
        return SdkSession.getSdkSession().getAuthProvider();
    }

    private String getDomain() {
        if (mDomain == null) {
            mDomain = getSaasAuthProvider().getServerUrl();
        }

        return mDomain;
    }

    public String getAuditUrl() {
        return getDomain();
    }

    /**
     * All REST endpoints hang off the domain plus /cloud, so getEndpoint of /jwt/key/getMask
     * yields the domain followed by /cloud/jwt/key/getMask; the audit upload uses getAuditUrl, the
     * bare domain, instead.
     */
    @Override
    protected String getTargetUrl() {
        return getDomain() + "/cloud";
    }

    private String getHost() {
        return getDomain().replace("https://", "").replace("http://", "");
    }

    /**
     * Used on HTTP 403; it only raises the persisted session-expired flag and leaves the token in
     * the auth provider untouched.
     */
    private void invalidateAuthToken() {
        setSessionExpired(true);
    }

    /**
     * Overwrites both cached halves from preferences, so either becomes null when nothing is
     * stored.
     */
    private void loadKeysFromStorage() {
        mClientPublicKey = getStoredClientPublicKey();
        mClientPrivateKey = getStoredClientPrivateKey();
    }

    /**
     * Lazily loads the stored private key; null is returned when none was ever saved.
     */
    private byte[] getClientPrivateKey() {
        if (mClientPrivateKey == null) {
            mClientPrivateKey = getStoredClientPrivateKey();
        }

        return mClientPrivateKey;
    }

    /**
     * Reuses the stored client pair when a public key exists; otherwise generates a new RSA pair
     * and commits both halves, so a registration retried after a failure keeps the same client
     * key.
     */
    private void checkAndCreateRSAKeyPair() {
        loadKeysFromStorage();

        // The test looks only at the public key, so the private half is whatever preferences
        // currently hold.
        if (mClientPublicKey == null) {
            KeyPair keys = EncryptionUtils.setupRSAKeyPair();

            mClientPrivateKey = keys.getPrivate().getEncoded();
            mClientPublicKey = keys.getPublic().getEncoded();

            saveClientPrivateKey(mClientPrivateKey);
            saveClientPublicKey(mClientPublicKey);
        }
    }

    /**
     * Runs the whole enrolment in a fixed order, each stage depending on what the previous one
     * stored: the API key for registration, the certificate and device uid for the JWT, the user
     * type for token refresh, the policy for the location and polling settings. A failing stage
     * returns its own Response, some with remapped codes; only reaching the end yields a fresh
     * success Response.
     */
    @Override
    public Response authenticateUsingToken() {
        SdkSession sdkSession = SdkSession.getSdkSession();

        Response response;

        // Locking on the class rather than the instance serializes enrolment across all instances,
        // so two runs cannot interleave and overwrite each other's keys and certificate.
        synchronized (SaasApiProvider.class) {
            // First get the Registration Configuration
            response = getRegistrationConfig();

            // The registration config must succeed first because registerDevice builds its Basic
            // credential from the apiKey stored here.
            if (!response.isSuccess()) {
                logOff();
                return response;
            }

            // Next register the device
            response = registerDevice();

            // Any registration failure is reported as 50048, replacing whatever code
            // registerDevice set.
            if (!response.isSuccess()) {
                logOff();
                response.setErrorCode(50048);
                return response;
            }

            // Next activate the user
            response = activateUser();

            // Server code 175 from activation is reported as 50009, the same code the blacklist
            // mapping uses; every other activation failure becomes 50049.
            if (!response.isSuccess()) {
                logOff();
                if (response.getErrorCode() == 175) {
                    response.setErrorCode(50009);
                } else {
                    response.setErrorCode(50049);
                }
                return response;
            }

            // Retrieve activation policy
            response = retrievePolicy();

            // A policy failure is returned with the code retrievePolicyFromServer set, already
            // remapped when it was 175 or 196.
            if (!response.isSuccess()) {
                logOff();
                return response;
            }

            // Check if device is rooted
            if (DeviceUtil.isDeviceRooted()) {
                // The root check runs only after policy retrieval, so a rooted device has already
                // registered and activated on the server before being refused with 50034.
                logOff();
                response = new Response(50034);
                return response;
            }

            // Save the Username
            SdkSession.saveLoggedInUsername(getSaasAuthProvider().getUsername());

            // The audit switch is read from the policy stored a moment ago by retrievePolicy.
            if (sdkSession.getPolicyProvider().isAuditLogMasterSwitchOn()) {
                // Start location listener
                SdkLocationProvider.getInstance().initiateLocationUpdates();
            }

            // Polling uses the interval from the freshly stored policy.
            DdgPolicyPollService.startService(-1L, sdkSession.getPolicyProvider().getPolicyPollInterval(), true);

            // Create Mask key
            TenantMask plainMask = null;
            // createOrGetPlainTextMask may call the network and the cloud client; a
            // RuntimeException there is logged and handled like a null mask.
            try {
                plainMask = createOrGetPlainTextMask();
            } catch (RuntimeException e) {
                AppLogger.errorLog(TAG, e.getMessage());
            }

            // Without a mask no key can be masked, so enrolment stops here with 50004.
            if (plainMask == null) {
                logOff();

                response = new Response(50004);

                return response;
            }

            // One cached key is requested on a background thread, so this method does not wait for
            // it; the thread can finish after the lock is released, and its failure is dropped
            // without any report.
            new Thread(() -> {
                Response r = createBatchKeys(1, true);

                if (r.isSuccess()) {
                    BaseKeyProvider keyEncryption = sdkSession.getKeyProvider();

                    // The cast holds because createBatchKeys with cacheKey true puts a KeyDetails
                    // for the last returned key into the response data.
                    KeyDetails keyDetails = (KeyDetails) r.getResponseData();
                    keyEncryption.setUniqueHmacKey(keyDetails.keyId, keyDetails.keyData, keyDetails.keyExpiry);
                }
            }).start();

            // Runs synchronously, while the HMAC key request above may still be in flight.
            sdkSession.getKeyProvider().createEncryptionKeysIfNeeded();
        }

        response = new Response(true, null);
        return response;
    }

    /**
     * Fills the response from the error-stream JSON, then maps two server codes onto persisted
     * flags: 175 marks the user blacklisted and becomes 50009, 196 marks the tenant suspended and
     * becomes 50010; any other code passes through unchanged.
     */
    private void parseResponseToDetectBlacklistedUser(HttpURLConnection httpCon, Response response) throws IOException {
        SdkUtils.prepareErrorResponseFromJson(response, getErrorString(httpCon));

        if (response != null) {
            if (response.getErrorCode() == 175) {
                setUserBlacklisted(true);
                response.setErrorCode(50009);
            } else if (response.getErrorCode() == 196) {
                setTenantSuspended(true);
                response.setErrorCode(50010);
            }
        }
    }

    /**
     * Same mapping for an error body that has already been read, as apiCall delivers it in
     * BaseResponse.
     */
    private void parseResponseToDetectBlacklistedUser(String errorString, Response response) throws IOException {
        SdkUtils.prepareErrorResponseFromJson(response, errorString);

        if (response != null) {
            if (response.getErrorCode() == 175) {
                setUserBlacklisted(true);
                response.setErrorCode(50009);
            } else if (response.getErrorCode() == 196) {
                setTenantSuspended(true);
                response.setErrorCode(50010);
            }
        }
    }

    /**
     * Reads the whole body in the platform default charset; getInputStream throws IOException for
     * error statuses, which is why callers read it only after a 200 check.
     */
    private String getResponseString(HttpURLConnection httpCon) throws IOException {
        InputStream is = httpCon.getInputStream();
        String responseString = IOUtils.toString(is, Charset.defaultCharset());
        IOUtils.closeQuietly(is);

        return responseString;
    }

    /**
     * Returns null when the connection has no error stream, as for a successful status.
     */
    private String getErrorString(HttpURLConnection httpCon) throws IOException {
        String errorString = null;
        InputStream is = httpCon.getErrorStream();
        if (is != null) {
            errorString = IOUtils.toString(is, Charset.defaultCharset());
            IOUtils.closeQuietly(is);
        }

        return errorString;
    }

    /**
     * Fetches the tenant's registration bundle with the auth provider's own bearer token, since
     * the JWT needs the certificate that registration has not yet issued. Success needs both HTTP
     * 200 and a bundle that saveRegistrationConfigResponse can parse.
     */
    public Response getRegistrationConfig() {
        Response response = new Response();

        AppLogger.debugLog(TAG, "getRegistrationConfig");

        String url = getEndpoint("/jwt/config/getRegistrationConfig");
        AppLogger.debugLog(TAG, "Request URL: " + url);

        try {
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Accept", "application/vnd.dell.api+json;v=3");
            requestHeaders.put("Content-Type", "application/json");
            // The Accept media type with v=3 is sent on every JSON call, so changing the API
            // version means changing each request.
            requestHeaders.put("Authorization", String.format("Bearer %s", getSaasAuthProvider().getToken()));


            AppLogger.debugLog(TAG, requestHeaders.keySet().toString());

            // The tenant name travels in the parameter map handed to doGet rather than in a body.
            Map<String, String> postData = new HashMap<>();
            postData.put("tenantName", getSaasAuthProvider().getTenantName());
            HttpsURLConnection httpCon = HttpPoster.doGet(url + BackdoorConfig.getRegConfigApiPostFix(), requestHeaders, postData);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);
                    AppLogger.debugLog(TAG, "getRegistrationConfig - Response received");

                    boolean success = saveRegistrationConfigResponse(responseString);
                    response.setSuccess(success);

                } else {
                    // A 403 also marks the session expired, but the caller still sees the generic
                    // 50004.
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }
                    response.setFailureWithMessage(50004, "Http Error");


                    AppLogger.debugLog(TAG, "getRegistrationConfig Error: " + response.toString());
                }
            } else {
                // A null connection means HttpPoster produced nothing, reported as 50005.
                response.setFailureWithMessage(50005, "Empty response");

                AppLogger.debugLog(TAG, "getRegistrationConfig Error: " + response.toString());
            }
        } catch (Exception e) {
            AppLogger.debugLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Registers this device: ensures the client RSA pair, builds a fresh CSR, posts device facts,
     * the client public key and the PEM CSR with Basic auth, and on 200 stores the tenant id,
     * device uid, enterprise uid, the issued certificate and the decrypted server public key.
     */
    public Response registerDevice() {
        // create keys
        checkAndCreateRSAKeyPair();

        JSONObject deviceDetails = new JSONObject();

        // Every call creates and saves a new CSR key pair, overwriting the index file, so the
        // certificate issued for this request pairs with that new key.
        String certificateContent = generateCsrPEMString();

        // Null or empty here means the signer or the DER encoding failed; nothing has been sent
        // yet.
        if (SdkUtils.isEmptyOrNull(certificateContent)) {
            return new Response(50005);
        }

        // Wraps the single-line base64 body in PEM armour; the body has no inner line breaks
        // because generateCsrPEMString encodes with NO_WRAP.
        StringBuilder certificateRequestString = new StringBuilder();
        certificateRequestString.append("-----BEGIN CERTIFICATE REQUEST-----\n").append(certificateContent)
                .append("\n").append("-----END CERTIFICATE REQUEST-----\n");

        AppLogger.debugLog(TAG, "Sending registerDevice..");

        try {
            // The plugin id is sent uppercased; activateUser sends the same id uppercased, while
            // sendInventory writes it in lower case.
            deviceDetails.put("device_id", SdkUtils.getDeviceSecureId())
                    .put("model_id", "MobileDevice:Android:" + Build.MODEL)
                    .put("os_name", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("locale", Locale.getDefault().toString())
                    .put("agent_version", SdkUtils.getAppVersion())
                    .put("edition_type", 1)
                    .put("client_mode", "external")
                    .put("plugins", new JSONArray().put("9868b7fe-858a-4f7d-aebc-3d1527b4961e".toUpperCase()));

            // Base64.DEFAULT wraps the encoding with newlines, which JSONObject escapes inside the
            // string value.
            deviceDetails.put("client_public_key", Base64.encodeToString(mClientPublicKey, Base64.DEFAULT));

            deviceDetails.put("csr", certificateRequestString.toString());
        } catch (JSONException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        Response response = new Response();

        String finalUrl = getEndpoint("/device/register");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + deviceDetails.toString());

        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Accept", "application/vnd.dell.api+json;v=3");
        // The credential is tenantName:apiKey in base64 without wrapping; when no apiKey is stored
        // getApiKey returns an empty string and the pair ends with the colon.
        requestHeaders.put("Authorization", String.format("Basic %s",
                Base64.encodeToString((getSaasAuthProvider().getTenantName() + ":" + getApiKey()).getBytes(), Base64.NO_WRAP)));
        requestHeaders.put("Content-Type", "application/json");

        try {
            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl + BackdoorConfig.getDeviceRegisterApiPostFix(), requestHeaders, deviceDetails.toString());
            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);
                    AppLogger.debugLog(TAG, "Device Registration Response: " + responseString);

                    // Tenant id, device uid and enterprise uid are stored before the certificate
                    // is processed, so they persist even when the certificate step fails.
                    Map<String, String> jsonData = saveDeviceRegistrationResponse(responseString);

                    try {
                        // Removes the armour lines whether the server ended them with CRLF or LF;
                        // a missing cert field throws NullPointerException here, which the outer
                        // handler reports as 50004.
                        String cert = jsonData.get("cert");
                        cert = cert.replace("-----BEGIN CERTIFICATE-----" + "\r\n", "")
                        .replace("-----BEGIN CERTIFICATE-----" + "\n", "")
                        .replace("-----END CERTIFICATE-----" + "\r\n", "")
                        .replace("-----END CERTIFICATE-----" + "\n", "");

                        // The armour-free string is stored as is; getStoredServerCert decodes it
                        // with the same flags, so recreateApiSession rebuilds identical bytes and
                        // identical JWT thumbprints.
                        saveServerCert(cert);
                        mCertDataActivation = Base64.decode(cert, Base64.NO_PADDING | Base64.NO_WRAP);

                        // The server public key arrives encrypted for the client key; once
                        // decrypted and stored, escrowOfflineKeys uses it to protect uploaded key
                        // data.
                        String payload = jsonData.get("server_public_key");
                        byte[] serverPublicKey = EncryptionUtils.decryptSecurePayload(payload, getClientPrivateKey());
                        saveServerPublicKey(serverPublicKey);

                        response.setSuccess(true);
                    } catch (CertificateException e) {
                        AppLogger.errorLog(TAG, e.getMessage());
                        response.setFailureWithMessage(50005, e.getMessage());
                    }
                } else {
                    // Any non-200 status is reported as 50004 without reading the error body.
                    logOff();
                    response.setFailureWithMessage(50004, "Http Error");


                    AppLogger.debugLog(TAG, "Device Registration Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");

                AppLogger.debugLog(TAG, "Device Registration Error: " + response.toString());
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Activates the user with a JWT built with refresh off, so no silent token refresh runs before
     * the call. On 200 it stores userId, which isUserActivated tests, and userType, which decides
     * isExternalUser.
     */
    public Response activateUser() {
        Response response = new Response();

        AppLogger.debugLog(TAG, "Sending activateUser..");

        JSONObject deviceDetails = new JSONObject();

        try {
            // userPlugin is an array holding one object whose pluginId is the uppercased plugin
            // id.
            deviceDetails.put("userPlugin",  new JSONArray().put(new JSONObject().put("pluginId", "9868b7fe-858a-4f7d-aebc-3d1527b4961e".toUpperCase())));
        } catch (JSONException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        String finalUrl = getEndpoint("/jwt/user/activate");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + deviceDetails.toString());

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            // generateSaasJavaWebToken reads the certificate and device uid that registerDevice
            // has just stored.
            headers.put("Authorization", String.format("Bearer %s", generateSaasJavaWebToken(false)));
            headers.put("Content-Type", "application/json");

            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl + BackdoorConfig.getActivateUserApiPostFix(), headers, deviceDetails.toString());

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);

                    // A field missing from the reply is passed on as null; putString with null
                    // removes that preference.
                    Map<String, String> jsonData = SdkUtils.parseJsonAsMap(responseString);

                    setUserActivated(jsonData.get("userId"));
                    saveUserType(jsonData.get("userType"));

                    response.setSuccess(true);

                    AppLogger.debugLog(TAG, "User Activation Response: " + responseString);
                } else {
                    // The error body supplies the response code, which authenticateUsingToken then
                    // checks for 175; if parsing it throws, the failure falls back to 50004.
                    logOff();
                    try {
                        SdkUtils.prepareErrorResponseFromJson(response, getErrorString(httpCon));
                    } catch (Exception e) {
                        response.setFailureWithMessage(50004, "Http Error");
                    }

                    AppLogger.debugLog(TAG, "User Activation Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");

                AppLogger.debugLog(TAG, "User Activation Error: " + response.toString());
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    @Override
    public Response retrievePolicy() {
        return retrievePolicyFromServer();
    }

    /**
     * Posts the current policy revisions through apiCall, decrypts the reply with the client
     * private key and stores the plaintext policy. An inventory upload follows in every outcome,
     * and its own result does not affect the Response returned.
     */
    public Response retrievePolicyFromServer() {
        Response response = new Response();

        AppLogger.debugLog(TAG, "Sending retrievePolicy..");

        JSONObject requestData = new JSONObject();

        try {
            // Both revisions come from getCurrentSequence and getCurrentUserSequence, the same
            // values sendInventory reports.
            requestData.put("cur_policy_rev", getCurrentSequence())
                    .put("cur_user_policy_rev", getCurrentUserSequence());
        } catch (JSONException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        String jsonRequest = requestData.toString();
        String finalUrl = getEndpoint("/jwt/policy/retrieve/2");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + jsonRequest);

        // apiCall never throws; transport failures arrive as a BaseResponse with code 50005.
        BaseResponse httpResponse = apiCall(METHOD.POST, finalUrl, jsonRequest);

        if (httpResponse != null) {

            // A 200 clears the blacklisted and suspended flags before decryption, so the flags are
            // reset even when the body then fails to decrypt.
            if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                setUserBlacklisted(false);
                setTenantSuspended(false);

                String responseString = httpResponse.getMessage();
                AppLogger.debugLog(TAG, "Retrieve Policy - Response: " + responseString);


                String decryptedResponse = null;

                // A decryption error is only logged; it leaves decryptedResponse null, and the
                // check below turns that into an Invalid response failure.
                try {
                    decryptedResponse = new String(EncryptionUtils.decryptSecurePayload(responseString, getClientPrivateKey()));

                    AppLogger.debugLog(TAG, "Retrieving Policy Response: " + decryptedResponse);
                } catch (Exception e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                }

                if (SdkUtils.isEmptyOrNull(decryptedResponse)) {

                    response.setFailureWithMessage(50004, "Invalid response");

                    AppLogger.debugLog(TAG, "Policy Retrieval Error: " + response.toString());
                } else {
                    SdkSession.getSdkSession().getPolicyProvider().storePolicy(decryptedResponse);

                    response.setResponseData(decryptedResponse);
                    response.setSuccess(true);
                }
            } else {
                // The 403 check runs before error parsing; both happen for a forbidden reply.
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    invalidateAuthToken();
                }
                // Extract error message
                try {
                    // The error body comes from apiCall's BaseResponse, so the string overload is
                    // used rather than reading the connection again.
                    parseResponseToDetectBlacklistedUser(httpResponse.getErrorMessage(), response);
                } catch (IOException e) {
                    e.printStackTrace();
                    response.setFailureWithMessage(50005, "Empty response");

                    AppLogger.debugLog(TAG, "Retrieve Policy Error: " + response.toString());
                }

                AppLogger.debugLog(TAG, "Policy Retrieval Error: " + response.toString());
            }
        } else {
            response.setFailureWithMessage(50005, "Empty response");

            AppLogger.debugLog(TAG, "Retrieve Policy Error: " + response.toString());
        }


        // Runs after success and failure alike.
        sendInventory();

        return response;
    }

    /**
     * Uploads a one-part multipart/form-data body holding an XML inventory report, authenticated
     * with a refreshed JWT. The boundary written into the body must equal the one in the
     * Content-Type header.
     */
    public Response sendInventory() {
        Response response = new Response();

        // The pattern has no zone field, so times are formatted in the device's default time zone
        // with no offset written.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String now = simpleDateFormat.format(new Date());

        String boundary = "---------------------------14737809831466499882746641449";

        // The body starts with CRLF, the opening delimiter and the part headers, then a blank
        // line, the XML, and the closing delimiter with two trailing dashes. Only the Inventory
        // attributes are formatted with Locale.US, which keeps the %d sequence values in ASCII
        // digits.
        String inventory = String.format("\r\n--%s\r\n", boundary) +
                "Content-Disposition: form-data; name=\"inventory\"; filename=\"inventory\"" + "\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n" +
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<Inventory xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                String.format(Locale.US, "Hostname=\"%s\" Locale=\"%s\" PolicySequence=\"%d\" AgentVersion=\"%s\" PoliciesEnforced=\"true\" PoliciesEnforcedDateTime=\"%s\" userPolicySequence=\"%d\">",
                        SdkUtils.getDeviceSecureId(), SdkUtils.getLocale(), getCurrentSequence(), SdkUtils.getAppVersion(), now, getCurrentUserSequence()) +
                String.format("<MachineInfo ProtectionStatus=\"Protected\" ProtectionStatusDateTime=\"%s\">", now) +
                "</MachineInfo>" +
                "<Plugins>" +
                String.format("<Plugin Name=\"DMWPlugin\" Guid=\"%s\" LogId=\"DMW\" Version=\"%s\" Description=\"\" Enabled=\"true\" State=\"External\" PoliciesEnforced=\"true\" />", "9868b7fe-858a-4f7d-aebc-3d1527b4961e", SdkUtils.getAppVersion()) +
                "</Plugins>" +
                "</Inventory>" +
                String.format("\r\n--%s--\r\n", boundary);

        // Encoded to UTF-8 once, so Content-Length can be the exact byte count.
        byte[] requestBody = inventory.getBytes(Charset.forName("UTF-8"));

        String finalUrl = getEndpoint("/jwt/inventory/upload");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));

            // Content-Length counts bytes, not characters, so a non-ASCII locale or version string
            // is still measured correctly.
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            // The host header carries the domain without its scheme, as getHost derives it.
            headers.put("host", getHost());

            String contentType = "multipart/form-data; boundary=" + boundary;
            String contentDisposition = "form-data; name=\"inventory\"; filename=\"inventory\"";

            headers.put("Content-Disposition", contentDisposition);
            headers.put("Content-Type", contentType);

            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl, headers, requestBody);

            if (httpCon != null) {

                int statusCode = httpCon.getResponseCode();
                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    response.setSuccess(true);
                } else {
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }

                    // Extract error message
                    parseResponseToDetectBlacklistedUser(httpCon, response);

                    // The error code has already been set by the blacklist mapping above; only the
                    // status is logged here.
                    AppLogger.debugLog(TAG, "Inventory upload Error Response status= " + statusCode);
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");
            }
        } catch (Exception e) {
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Asks the server for keyCount new keys. Each returned key is decrypted with the client
     * private key, cached (cacheKey true) or added to the key pool (false) in the key provider,
     * then masked through getOpaqueKey. A 200 also clears the blacklisted and suspended flags.
     */
    @Override
    public Response createBatchKeys(int keyCount, boolean cacheKey) {

        Response response = new Response();

        AppLogger.debugLog(TAG, "Sending createBatchKeys..");

        JSONArray requestData = new JSONArray();
        JSONObject keyDetails = new JSONObject();

        try {
            // key_type is 1 for a key to be cached and 0 for a pooled key; key_restriction is
            // always 0 in this request.
            keyDetails.put("key_type", cacheKey ? 1 : 0);
            keyDetails.put("key_restriction", 0);

            // The same JSON object is added keyCount times, so keyCount 2 with cacheKey false
            // serializes as two identical entries with key_type 0, and keyCount 0 or less sends an
            // empty array.
            for (int i = 0; i < keyCount; ++i) {
                requestData.put(keyDetails);
            }
        } catch (JSONException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        String jsonRequest = requestData.toString();
        String finalUrl = getEndpoint("/jwt/key/create_batch");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + jsonRequest);

        byte[] requestBody = jsonRequest.getBytes(Charset.forName("UTF-8"));

        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            headers.put("Content-Type", "application/json");
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("host", getHost());

            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl, headers, requestBody);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();
                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    setUserBlacklisted(false);
                    setTenantSuspended(false);

                    BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();

                    String responseString = getResponseString(httpCon);
                    AppLogger.debugLog(TAG, "Create Batch Keys - Response: " + responseString);

                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        // optJSONArray returns null when keys is absent; the length call then
                        // throws, and the Throwable handler below reports 50004.
                        JSONArray keysArray = jsonResponse.optJSONArray("keys");

                        for (int i = 0; i < keysArray.length(); ++i) {
                            JSONObject key = keysArray.getJSONObject(i);

                            String keyId = key.getString("key_id");
                            byte[] keyData = EncryptionUtils.decryptSecurePayload(key.getString("key_data"), getClientPrivateKey());
                            String keyExpiryTime = key.getString("valid_ttl");
                            int keyRestrictionValue = key.getInt("key_restriction");

                            AppLogger.debugLog(TAG, "keyId = " + keyId + " , Embargo = " + (keyRestrictionValue == 1));

                            if (keyProvider != null) {
                                // With cacheKey, each loop pass overwrites the response data, so
                                // it ends up holding the last key in the array.
                                if (cacheKey) {
                                    keyProvider.cacheEncryptionKey(keyId, keyData, keyExpiryTime);
                                    response.setResponseData(new KeyDetails(keyId, keyData, keyExpiryTime));
                                } else {
                                    keyProvider.addKeyToKeypool(keyId, keyData, keyExpiryTime);
                                }
                            }

                            // Store opaque
                            getOpaqueKey(keyId, keyData);
                        }

                        // Success is set only after the whole array is processed; a failure midway
                        // leaves earlier keys already cached or pooled.
                        response.setSuccess(true);
                    } catch (Throwable e) {
                        AppLogger.errorLog(TAG, e.getMessage());
                        response.setFailureWithMessage(50004, e.getMessage());
                    }
                } else {
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }

                    // For HTTP 500 the raw error body becomes the message and 500 itself the error
                    // code; other statuses go through the blacklist mapping.
                    if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        String errorString = getErrorString(httpCon);

                        response.setFailureWithMessage(statusCode, errorString);
                    } else {
                        // Extract error message
                        parseResponseToDetectBlacklistedUser(httpCon, response);

                        AppLogger.debugLog(TAG, "Create Batch Keys - Response: " + response.toString());
                    }
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    public int getCurrentSequence() {
        return -1;
    }

    public int getCurrentUserSequence() {
        return -1;
    }


    /**
     * Reloads what enrolment persisted and returns true only when all six pieces are present:
     * domain, both client keys, server public key, CSR private key and server certificate. Fields
     * loaded before a missing piece is found stay set even when false is returned.
     */
    @Override
    public boolean recreateApiSession() {
        try {
            mDomain = getDomain();
            mClientPrivateKey = getStoredClientPrivateKey();
            mClientPublicKey = getStoredClientPublicKey();
            mCsrPrivateKey = getCsrPrivateResult();
            mCertDataActivation = getStoredServerCert();

            // getDomain returns the auth provider's URL, so an empty string, unlike null, passes
            // this check.
            if (mDomain == null || mClientPrivateKey == null || mClientPublicKey == null || getStoredServerPublicKey() == null ||
                    mCsrPrivateKey == null || mCertDataActivation == null) {
                return false;
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isSaas() {
        return true;
    }

    /**
     * Returns the masked key for keyId, preferring local data: an existing masked copy returns at
     * once; cached raw data is masked locally through getOpaqueKey; only when neither exists is
     * the server asked. An empty or null id fails with 50016.
     */
    @Override
    public Response retrieveKey(String keyId) {
        if (SdkUtils.isEmptyOrNull(keyId)) {
            return new Response(50016);
        }

        Response response = new Response();

        SaasKeyProvider keyEncryption = (SaasKeyProvider) SdkSession.getSdkSession().getKeyProvider();

        // The first lookup needs no network, which keeps repeated calls for one key local.
        byte[] keyData = (keyEncryption == null) ? null : keyEncryption.getMaskedKeyDataById(keyId);

        if (keyData != null) {
            response.setSuccess(true);
            response.setResponseData(keyData);
            return response;
        }

        // Empty cached data counts as absent, so a zero-length entry sends the request to the
        // server.
        keyData = (keyEncryption == null) ? null : keyEncryption.getKeyDataFromCache(keyId);

        if (keyData != null && keyData.length > 0) {
            getOpaqueKey(keyId, keyData);
        } else {
            response = retrieveKeyFromServer(keyId);

            if (!response.isSuccess()) {
                return response;
            }
        }

        // Get the mask key
        keyData = keyEncryption.getMaskedKeyDataById(keyId);

        if (keyData != null) {
            response.setSuccess(true);
            response.setResponseData(keyData);
        }

        return response;
    }

    /**
     * Fetches one key by id from the batch-retrieve endpoint. Its data is decrypted, cached with
     * its TTL and, for a restricted key, its validity window, and checkKeyExpiry may then reject
     * it. On success the response data is the masked key, computed on demand when the provider has
     * none yet.
     */
    @Override
    public Response retrieveKeyFromServer(String keyId) {

        Response response = new Response();

        AppLogger.debugLog(TAG, "Sending createBatchKeys..");

        JSONArray requestData = new JSONArray();
        JSONObject keyDetails = new JSONObject();

        try {
            keyDetails.put("key_id", keyId);

            requestData.put(keyDetails);
        } catch (JSONException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        SaasKeyProvider keyProvider = (SaasKeyProvider) SdkSession.getSdkSession().getKeyProvider();

        String jsonRequest = requestData.toString();
        String finalUrl = getEndpoint("/jwt/key/retrieve_batch");

        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + jsonRequest);

        byte[] requestBody = jsonRequest.getBytes(Charset.forName("UTF-8"));

        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            headers.put("Content-Type", "application/json");
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("host", getHost());

            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl, headers, requestBody);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();
                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    setUserBlacklisted(false);
                    setTenantSuspended(false);

                    String responseString = getResponseString(httpCon);

                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        JSONArray keysArray = jsonResponse.optJSONArray("keys");

                        // Exactly one key must come back; zero keys or more than one falls through
                        // to the error parsing below.
                        if (keysArray != null && keysArray.length() == 1) {
                            JSONObject key = keysArray.getJSONObject(0);

                            if (key != null) {
                                byte[] keyData = EncryptionUtils.decryptSecurePayload(key.getString("key_data"), getClientPrivateKey());
                                String keyExpiryTime = key.getString("valid_ttl");
                                int keyRestrictionValue = key.getInt("key_restriction");

                                // Only a key with key_restriction 1 carries a window: valid_from
                                // is required and throws when missing, caught below as 50004,
                                // while valid_to defaults to an empty string; an unrestricted key
                                // caches both as empty strings.
                                String keyExpiryFromTime = "";
                                String keyExpiryToTime = "";

                                if (keyRestrictionValue == 1) {
                                    keyExpiryToTime = key.optString("valid_to");
                                    keyExpiryFromTime = key.getString("valid_from");
                                }

                                AppLogger.debugLog("DDPCE-3028:CloudStorage", "KeyId = '" + keyId + "'   , TTL Expiry = " + keyExpiryTime + "  , Embargo Expiry From: " + keyExpiryFromTime + "  to " + keyExpiryToTime);

                                if (keyProvider != null) {
                                    // The key is cached before checkKeyExpiry runs, so a key
                                    // rejected by the check stays cached, and the check's own
                                    // Response is returned.
                                    keyProvider.cacheEncryptionKey(keyId, keyData, keyExpiryTime, keyExpiryFromTime, keyExpiryToTime);

                                    response = keyProvider.checkKeyExpiry(keyId);

                                    if (!response.isSuccess()) {
                                        return response;
                                    }
                                }

                                // The raw key data set here is replaced by the masked data below;
                                // if no masked copy can be produced, the successful Response ends
                                // up carrying null data.
                                response.setSuccess(true);
                                response.setResponseData(keyData);

                                byte[] maskedKeyData = (keyProvider == null) ? null : keyProvider.getMaskedKeyDataById(keyId);

                                // Masking runs only when the provider has no masked copy yet, so a
                                // key fetched twice is combined with the mask once.
                                if (maskedKeyData == null) {
                                    getOpaqueKey(keyId, keyData);
                                    maskedKeyData = (keyProvider == null) ? null : keyProvider.getMaskedKeyDataById(keyId);
                                }

                                response.setResponseData(maskedKeyData);

                                return response;
                            }
                        }

                        // Parse errors
                        JSONArray errors = jsonResponse.optJSONArray("errors");

                        // Only the first error is examined: server code 111 maps to 50021, 177 and
                        // 193 both map to 50022; any other reply is an invalid response with
                        // 50004.
                        if (errors != null && errors.length() > 0) {
                            JSONObject error = errors.getJSONObject(0);

                            String errorCode = error.getString("code");

                            if (errorCode.equals("111")) {
                                response.setFailureWithMessage(50021, "Key Retrieval Error: Key not found on Server");
                                return response;
                            } else if (errorCode.equals("177")) {
                                response.setFailureWithMessage(50022, "Key Retrieval Error: Key not found on Server");
                                return response;
                            } else if (errorCode.equals("193")) {
                                response.setFailureWithMessage(50022, "Key Retrieval Error: Key not found on Server");
                                return response;
                            }
                        }

                        AppLogger.debugLog(TAG, "Key Retrieval Error: Invalid server response");
                        response.setFailureWithMessage(50004, "Key Retrieval Error: Invalid server response");
                        return response;
                    } catch (Throwable e) {
                        AppLogger.errorLog(TAG, e.getMessage());
                        response.setFailureWithMessage(50004, e.getMessage());
                    }
                } else {
                    // HTTP 500 keeps its raw body and status as code; other statuses go through
                    // the blacklist mapping, and a 403 also marks the session expired.
                    if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        String errorString = getErrorString(httpCon);

                        response.setFailureWithMessage(statusCode, errorString);
                    } else {
                        // Extract error message
                        parseResponseToDetectBlacklistedUser(httpCon, response);
                    }

                    // Kill session if forbidden
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }
                    AppLogger.debugLog(TAG, "Key Retrieval Error: " + response.getErrorMessage());
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Uploads locally generated keys: each map entry, key id to key material, becomes an
     * unrestricted key of type 0 valid from now to the default expiry, its data produced by
     * EncryptionUtils.generateKeyData with the stored server public key. A 200 is success even
     * when the server rejects some keys; their ids are the response data.
     */
    @Override
    public Response escrowOfflineKeys(Map<String, String> offlineKeysInfo) {

        Response response = new Response();

        AppLogger.debugLog(TAG, "Sending escrowOfflineKeys..");

        // Both times are computed once, so every key in the batch shares the same validity window.
        String currentTime = KeyDetails.getFormattedTime(null);
        String futureTime = KeyDetails.getDefaultExpiryTime();

        JSONArray requestData = new JSONArray();

        try {
            for (String id : offlineKeysInfo.keySet()) {
                JSONObject key = new JSONObject();
                key.put("key_id", id);
                key.put("key_type", 0);
                key.put("key_restriction", 0);
                key.put("valid_from", currentTime);
                key.put("valid_to", futureTime);
                // An exception for any single entry aborts the whole batch with 50005 before
                // anything is sent.
                key.put("key_data", EncryptionUtils.generateKeyData(offlineKeysInfo.get(id), getStoredServerPublicKey()));

                requestData.put(key);
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        String jsonRequest = requestData.toString();
        String finalUrl = getEndpoint("/jwt/key/upload_batch");
        AppLogger.debugLog(TAG, "Request URL: " + finalUrl);
        AppLogger.debugLog(TAG, "JSON Data: " + jsonRequest);

        byte[] requestBody = jsonRequest.getBytes(Charset.forName("UTF-8"));

        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            headers.put("Content-Type", "application/json");
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("host", getHost());

            HttpsURLConnection httpCon = HttpPoster.doPost(finalUrl, headers, requestBody);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();
                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);

                    // Success is set before the body is parsed, so a 200 always counts as success
                    // whatever the body holds.
                    response.setSuccess(true);

                    List<String> failedKeyIds = new ArrayList<>();

                    // A reply without a keys array throws on the null array; the empty catch
                    // swallows it and leaves the list empty, so an empty list means no keys were
                    // reported as failed.
                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        JSONArray failedKeys = jsonResponse.optJSONArray("keys");

                        for (int i = 0; i < failedKeys.length(); ++i) {
                            JSONObject errorItem = failedKeys.getJSONObject(i);
                            failedKeyIds.add(errorItem.getString("key_id"));
                        }
                    } catch (Exception e) {
                    }

                    response.setResponseData(failedKeyIds);
                } else {
                    if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        String errorString = getErrorString(httpCon);

                        response.setFailureWithMessage(statusCode, errorString);
                    } else {
                        // Extract error message
                        parseResponseToDetectBlacklistedUser(httpCon, response);
                    }

                    // Kill session if forbidden
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Requests access for files; the three arrays are read in parallel by index, so
     * fileSigningKeyIds and fileNames must be at least as long as fileEncryptionKeyIds, or the
     * index error is reported as 50005 before sending. Only the first file's encryption key id
     * decides the result, matched case-insensitively against the reply.
     */
    @Override
    public Response requestKeysAccess(String[] fileEncryptionKeyIds, String[] fileSigningKeyIds, String[] fileNames) {
        Response response = new Response();

        JSONObject requestJson = new JSONObject();

        try {
            JSONArray keysDataJsonArray = new JSONArray();

            // Example: ids a and b with signing ids c and d give a file_key_list of two objects,
            // one pairing a with c and the first name, one pairing b with d and the second name.
            for (int i = 0; i < fileEncryptionKeyIds.length; ++i) {

                JSONObject requestData = new JSONObject();

                requestData.put("encryption_key_id", fileEncryptionKeyIds[i]);
                requestData.put("signing_key_id", fileSigningKeyIds[i]);
                requestData.put("file_name", fileNames[i]);

                keysDataJsonArray.put(requestData);
            }

            requestJson.put("file_key_list", keysDataJsonArray);
        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return new Response(50005);
        }

        String url = getEndpoint("/jwt/key/request_access");

        String data = requestJson.toString();

        AppLogger.debugLog(TAG, "Request URL: " + url);
        AppLogger.debugLog(TAG, "JSON Data: " + data);

        byte[] requestBody = data.getBytes(Charset.forName("UTF-8"));

        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            headers.put("Content-Type", "application/json");
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("host", getHost());

            HttpsURLConnection httpCon = HttpPoster.doPost(url, headers, requestBody);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String responseString = getResponseString(httpCon);
                    AppLogger.debugLog(TAG, "requestKeysAccess Response status= " + statusCode);
                    AppLogger.debugLog(TAG, "requestKeysAccess Response: " + responseString);
                    try {
                        JSONObject responseJson = new JSONObject(responseString);

                        // Index 0 throws for an empty input array; the catch below reports that as
                        // 50004, after the request has already been sent.
                        String firstFileEncryptionId = fileEncryptionKeyIds[0];

                        JSONArray successArray = responseJson.getJSONArray("success");
                        for (int i = 0; i < successArray.length(); ++i) {
                            JSONObject successObject = successArray.getJSONObject(i);

                            String encryptionKeyId = successObject.getString("encryption_key_id");

                            if (firstFileEncryptionId.equalsIgnoreCase(encryptionKeyId)) {
                                response.setSuccess(true);
                                response.setResponseData(responseJson);

                                return response;
                            }
                        }

                        // The error array is required: when the first id is absent from success
                        // and the reply has no error array, getJSONArray throws and the result is
                        // 50004.
                        JSONArray errorArray = responseJson.getJSONArray("error");
                        for (int i = 0; i < errorArray.length(); ++i) {
                            JSONObject errorObject = errorArray.getJSONObject(i);

                            String encryptionKeyId = errorObject.getString("encryption_key_id");

                            if (firstFileEncryptionId.equalsIgnoreCase(encryptionKeyId)) {
                                // The failure carries HTTP status 200 as its code and the whole
                                // reply body as its message.
                                response.setFailureWithMessage(statusCode, responseString);

                                return response;
                            }
                        }
                    } catch (Exception e) {
                        response.setFailureWithMessage(50004, e.getMessage());
                    }
                } else {
                    // The error body is read once, before the branch, because the stream can be
                    // consumed only once and both paths need it.
                    String errorString = getErrorString(httpCon);
                    if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        response.setFailureWithMessage(statusCode, errorString);
                    } else {
                        // Extract error message
                        parseResponseToDetectBlacklistedUser(errorString, response);
                    }
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");
            }
        } catch (Exception e) {
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Gzips each pending audit log file and uploads it to the server
     */
    @Override
    public synchronized boolean uploadAuditLog() {

        // result stays false unless the pending directory is empty after the passes below.
        boolean result = false;

        File pendingLogDir = AuditLog.getPendingLogs();

        // Makes up to two passes, each starting from a fresh listing, so a file that failed in the
        // first pass is retried once and files added meanwhile are picked up. An empty listing at
        // the start of either pass returns true at once.
        for (int i = 0; i < 2; ++i) {
            File[] logFiles = pendingLogDir.listFiles();

            int logCount = logFiles.length;

            if (logCount < 1) {
                AppLogger.debugLog(TAG, "AuditLog - No pending logs to upload");
                return true;
            }

            for (File logFile : logFiles) {
                HttpsURLConnection httpCon = null;

                String logString = null;
                try {
                    logString = FileUtils.readFileToString(logFile, Charset.defaultCharset());
                } catch (IOException e1) {
                    AppLogger.errorLog(TAG, e1.getMessage());
                }

                // A file that cannot be read or holds nothing is deleted without being uploaded.
                if (logString == null || logString.isEmpty()) {
                    AppLogger.debugLog(TAG, "AuditLog - No pending logs to upload in File : " + logFile.getName());

                    logFile.delete();

                    continue;
                }

                // gzipData yields an empty array on failure; the file is then kept for the next
                // pass or call.
                byte[] gzipData = SdkUtils.gzipData(logString);

                if (gzipData.length == 0) {
                    AppLogger.debugLog(TAG, "AuditLog - No gzipped data to upload, check for exception");
                    continue;
                }

                AppLogger.debugLog(TAG, "AuditLog - Uploading from File : " + logFile.getName());

                try {
                    Map<String, String> requestHeaders = new HashMap<>();

                    // The body is the gzip bytes themselves, so Content-Length is the compressed
                    // size, not the log's length.
                    requestHeaders.put("Accept", "application/vnd.dell.api+gzip;v1");
                    requestHeaders.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
                    requestHeaders.put("Content-Type", "application/vnd.dell.api+gzip;v1");
                    requestHeaders.put("Content-Length", "" + gzipData.length);
                    requestHeaders.put("Accept-Encoding", "gzip, deflate");
                    requestHeaders.put("host", getHost());

                    // Audit events go to the bare domain, outside the /cloud prefix the other
                    // endpoints use.
                    httpCon = HttpPoster.doPost(getAuditUrl() + "/audit/events/add", requestHeaders, gzipData);

                    // A null connection throws NullPointerException here, which the handler below
                    // catches; the file is kept.
                    int responseCode = httpCon.getResponseCode();

                    AppLogger.debugLog(TAG, "AuditLog upload Response code  :  " + responseCode);

                    // Only a 200 deletes the file, so any failure leaves it pending for a retry.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        logFile.delete();
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            invalidateAuthToken();
                        }

                        // A throwaway response is passed only to update the blacklisted and
                        // suspended flags.
                        parseResponseToDetectBlacklistedUser(httpCon, new Response());
                    }
                } catch (IOException e) {
                    // Every handled exception is only logged; the file stays and the loop moves to
                    // the next one.
                    AppLogger.errorLog(TAG, e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                } catch (CertificateEncodingException e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                } catch (JSONException e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                } catch (NullPointerException e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                } finally {
                    // Each connection is disconnected per file, whatever the outcome.
                    if (httpCon != null) {
                        httpCon.disconnect();
                    }
                }
            }
        }

        // A final listing decides the result: three files with one that keeps failing in both
        // passes leave one file, so false is returned.
        File[] logFiles = pendingLogDir.listFiles();
        if (logFiles.length < 1) {
            result = true;
        }

        return result;
    }

    /**
     * Used by every request after activation, so internal users get a silent token refresh before
     * each call.
     */
    private String refreshSaasJavaWebToken() throws JSONException, CertificateEncodingException, NoSuchAlgorithmException {
        return generateSaasJavaWebToken(true);
    }

    /**
     * Builds an RS256 JWT signed with the CSR private key: sub is the tenant name, agentGuid and
     * iss are both the device uid, tid the tenant id, idToken the auth provider's token, and jti a
     * random UUID. iat is now in epoch seconds and exp 864,000 seconds later, so iat 1,000,000
     * gives exp 1,864,000.
     */
    private String generateSaasJavaWebToken(boolean refreshToken) throws JSONException, CertificateEncodingException, NoSuchAlgorithmException {
        // The refresh runs only for internal users; an unset userType counts as external, so no
        // refresh happens before activation has stored a type.
        if (refreshToken && !isExternalUser()) {
            getSaasAuthProvider().silentRefresh();
        }

        long utcTime = System.currentTimeMillis();
        utcTime = (utcTime / 1000);

        JSONObject payload = new JSONObject();
        payload.put("sub", getSaasAuthProvider().getTenantName())
                .put("jti", UUID.randomUUID().toString())
                .put("agentGuid", getDeviceUid())
                .put("iat", utcTime).put("exp", utcTime + 10 * 24 * 60 * 60) // 10 days from now
                .put("tid", getTenantId())
                .put("idToken", getSaasAuthProvider().getToken())
                .put("iss", getDeviceUid());

        // After a process restart the certificate bytes are loaded lazily from preferences.
        if (mCertDataActivation == null) {
            mCertDataActivation = getStoredServerCert();
        }

        // SHA-1 of the decoded certificate (without headers and footers)
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        // A 20-byte SHA-1 digest encodes to 27 base64url characters without padding, and the
        // 32-byte SHA-256 digest to 43.
        byte[] sha1_result = sha1Digest.digest(mCertDataActivation);
        String x5t = Base64.encodeToString(sha1_result, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
        byte[] sha256_result = sha256Digest.digest(mCertDataActivation);
        String x5t_s256 = Base64.encodeToString(sha256_result, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        Map<String, Object> headers = new HashMap<>();
        // Both thumbprint headers identify the server certificate by digest, so the server can
        // match the token to the certificate it issued.
        headers.put("alg", "RS256");
        headers.put("x5t", x5t);
        headers.put("x5t#S256", x5t_s256);

        // The signing key comes from getCsrPrivateResult, so it must be the key whose CSR the
        // stored certificate answers.
        String token = Jwts.builder().signWith(SignatureAlgorithm.RS256, getCsrPrivateResult()).setPayload(payload.toString()).setHeaderParams(headers).compact();

        return token;
    }

    /**
     * Creates a new RSA pair for every CSR and saves its private half before signing, so the
     * stored JWT key always belongs to the latest CSR built. Returns null only when the content
     * signer cannot be created.
     */
    private PKCS10CertificationRequest generateCSR() {
        KeyPair keys = EncryptionUtils.setupRSAKeyPair();
        mCsrPrivateKey = keys.getPrivate();
        mCsrPublicKey = keys.getPublic();

        saveCsrPrivateResult(mCsrPrivateKey);

        // The subject is a fixed X.500 name; no device or user detail goes into it.
        X500Principal subject = new X500Principal("C=US, O=Dell, OU=Data Guardian");
        ContentSigner signGen;

        try {
            // The request itself is signed with SHA1withRSA, separately from the RS256 used for
            // JWTs.
            signGen = new JcaContentSignerBuilder("SHA1withRSA").build(mCsrPrivateKey);
        } catch (OperatorCreationException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return null;
        }

        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, mCsrPublicKey);

        PKCS10CertificationRequest csr = builder.build(signGen);

        return csr;
    }

    /**
     * Encodes the DER request as one unbroken base64 line without padding; registerDevice adds the
     * PEM armour around it.
     */
    private String generateCsrPEMString() {

        PKCS10CertificationRequest csr = generateCSR();

        if (csr == null) {
            return null;
        }

        byte[] p10Bytes = null;

        try {
            p10Bytes = csr.getEncoded();
        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
            return null;
        }

        // Returns null when building or encoding fails, which registerDevice maps to 50005.
        return Base64.encodeToString(p10Bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Joins the /cloud target URL and the relative path with no separator, so every path passed in
     * must start with a slash.
     */
    public String getEndpoint(String endpoint) {
        return getTargetUrl() + endpoint;
    }

    /**
     * Callers receive null rather than a Response.
     */
    @Override
    public Response authenticateUsingCredentials(String username, String password, String domain) {
        // Not supported for SaaS
        return null;
    }

    /**
     * Fetches the tenant's encrypted mask and stores mask, maskId and maskVersion in preferences;
     * the raw JSON also becomes the response data. getTemporaryToken calls it when no mask id is
     * stored.
     */
    public Response getMask() {

        Response response = new Response();

        AppLogger.debugLog(TAG, "Getting Mask");

        String url = getEndpoint("/jwt/key/getMask");
        AppLogger.debugLog(TAG, "Request URL: " + url);

        try {
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Accept", "application/vnd.dell.api+json;v=3");
            requestHeaders.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            requestHeaders.put("Content-Type", "application/json");

            AppLogger.debugLog(TAG, requestHeaders.keySet().toString());

            HttpsURLConnection httpCon = HttpPoster.doGet(url, requestHeaders);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);
                    AppLogger.debugLog(TAG, "Mask - Response: " + responseString);

                    response.setSuccess(true);
                    response.setResponseData(responseString);

                    Map<String, String> jsonData = SdkUtils.parseJsonAsMap(responseString);

                    // The mask string is stored as received, and getCipherTextMask later
                    // base64-decodes it, so the server value must be base64.
                    setCipherTextMask(jsonData.get("mask"));
                    setMaskId(jsonData.get("maskId"));
                    setMaskVersion(jsonData.get("maskVersion"));
                } else {
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }

                    response.setFailureWithMessage(50004, "Http Error");

                    AppLogger.debugLog(TAG, "Mask Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");

                AppLogger.debugLog(TAG, "Mask Error: " + response.toString());
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Returns, as the raw JSON string, the temporary credentials for the stored mask id; a missing
     * mask id triggers getMask first, and a failure there is returned as is.
     */
    public Response getTemporaryToken() {
        if (SdkUtils.isEmptyOrNull(getMaskId())) {
            Response maskResponse = getMask();

            if (!maskResponse.isSuccess()) {
                return maskResponse;
            }
        }

        AppLogger.debugLog(TAG, "Getting Temporary Token");

        // The mask id is appended to the query unencoded.
        String url = getEndpoint("/jwt/key/getTemporaryToken?maskId=" + getMaskId());
        AppLogger.debugLog(TAG, "Request URL: " + url);

        Response response = new Response();

        try {
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Accept", "application/vnd.dell.api+json;v=3");
            requestHeaders.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            requestHeaders.put("Content-Type", "application/json");

            AppLogger.debugLog(TAG, requestHeaders.keySet().toString());

            HttpsURLConnection httpCon = HttpPoster.doGet(url, requestHeaders);

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String responseString = getResponseString(httpCon);

                    response.setSuccess(true);
                    response.setResponseData(responseString);

                    AppLogger.debugLog(TAG, "Temporary Token Response received");
                } else {
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        invalidateAuthToken();
                    }

                    response.setFailureWithMessage(50004, "Http Error");


                    AppLogger.debugLog(TAG, "Temporary Token Error: " + response.toString());
                }
            } else {
                response.setFailureWithMessage(50005, "Empty response");

                AppLogger.debugLog(TAG, "Temporary Token Error: " + response.toString());
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, "Exception : " + e.getMessage());
            response.setFailureWithMessage(50004, e.getMessage());
        }

        return response;
    }

    /**
     * Holds the fields of the temporary-token JSON; a field the JSON lacks stays null.
     * createOrGetPlainTextMask reads every field except maskId.
     */
    public class Opaque {
        String accessKeyId;
        String cmkArn;
        String cmkId;
        String maskId;
        String secretAccessKey;
        String sessionToken;

        public Opaque(String opaqueString) {
            Map<String, String> jsonData = SdkUtils.parseJsonAsMap(opaqueString);

            accessKeyId = jsonData.get("accessKeyId");
            cmkArn = jsonData.get("cmkArn");
            cmkId = jsonData.get("cmkId");
            maskId = jsonData.get("maskId");
            secretAccessKey = jsonData.get("secretAccessKey");
            sessionToken = jsonData.get("sessionToken");
        }
    }

    /**
     * Returns a TenantMask holding ciphertext and plaintext, with id set to the tenant id and
     * version always 1. On first use the plaintext comes from decrypting the ciphertext through
     * the cloud client with temporary credentials, and is then cached in preferences, so later
     * calls need no network. A failed token request gives null.
     */
    private TenantMask createOrGetPlainTextMask() {
        TenantMask.TenantMaskBuilder maskBuilder;
        TenantMask mask;

        byte[] plainText = getPlainTextMask();

        if (plainText == null) {
            Response tokenResponse = getTemporaryToken();

            if (!tokenResponse.isSuccess()) {
                return null;
            }

            // The token response data is the JSON string getTemporaryToken read.
            String opaqueString = tokenResponse.getResponseData().toString();
            Opaque opaque = new Opaque(opaqueString);
            com.selnenia.awsclient.TenantInfo tentantInfo = new com.selnenia.awsclient.TenantInfo(getTenantId(), opaque.cmkId, opaque.cmkArn);
            AWSSessionUserCredentials cred = new AWSSessionUserCredentials(opaque.accessKeyId, opaque.secretAccessKey, opaque.sessionToken);

            IDellAWSClient dellClient = new DellAWSClient(tentantInfo, cred);

            // The ciphertext is read only after getTemporaryToken, which may just have stored it
            // through getMask.
            maskBuilder = new TenantMask.TenantMaskBuilder()
                    .withId(getTenantId())
                    .withVersion(1L)
                    .withCiphertextMask(getCipherTextMask());

            mask = maskBuilder.build();
            dellClient.decryptTenantMask(mask);
            setPlainTextMask(mask.getPlaintextMask());
        } else {
            // The cached path rebuilds the mask from preferences alone, with no network call.
            maskBuilder = new TenantMask.TenantMaskBuilder()
                    .withId(getTenantId())
                    .withVersion(1L)
                    .withCiphertextMask(getCipherTextMask())
                    .withPlaintextMask(getPlainTextMask());

            mask = maskBuilder.build();
        }

        return mask;
    }

    /**
     * The mask setters write with apply, which returns before the disk write, unlike the key and
     * certificate setters, which use commit.
     */
    public void setCipherTextMask(String mask) {
        getSharedPrefs().edit().putString("cipherMask", mask).apply();
    }

    public void setPlainTextMask(byte[] mask) {
        getSharedPrefs().edit().putString("plainMask", Base64.encodeToString(mask, Base64.DEFAULT)).apply();
    }

    public void setMaskId(String mask) {
        getSharedPrefs().edit().putString("maskId", mask).apply();
    }

    public void setMaskVersion(String mask) {
        getSharedPrefs().edit().putString("maskVersion", mask).apply();
    }

    /**
     * An empty stored value yields null rather than an empty array.
     */
    public byte[] getCipherTextMask() {
        String mask = getSharedPrefs().getString("cipherMask", "");
        return SdkUtils.isEmptyOrNull(mask) ? null : Base64.decode(mask, Base64.DEFAULT);
    }

    public byte[] getPlainTextMask() {
        String mask = getSharedPrefs().getString("plainMask", "");
        return SdkUtils.isEmptyOrNull(mask) ? null : Base64.decode(mask, Base64.DEFAULT);
    }

    /**
     * Returns an empty string when no mask id has been stored, which getTemporaryToken treats as
     * missing.
     */
    public String getMaskId() {
        String mask = getSharedPrefs().getString("maskId", "");
        return mask;
    }

    /**
     * Combines a key with the tenant mask and stores the result as that key's masked data in the
     * key provider; it may hit the network when no plaintext mask is cached yet. Null inputs, a
     * missing mask or any throwable leave the stored masked data unchanged.
     */
    public void getOpaqueKey(String keyId, byte[] keyData) {
        if (keyId == null || keyData == null) return;

        try {
            TenantMask mask = createOrGetPlainTextMask();

            if (mask == null) return;

            byte[] maskedData = mask.combineWithKey(keyId, keyData);

            SaasKeyProvider keyEncryption = (SaasKeyProvider) SdkSession.getSdkSession().getKeyProvider();

            if (keyEncryption != null) {
                keyEncryption.updateMaskedKeyData(keyId, maskedData);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the opaque key locally from the stored plain text mask
     *
     * @param keyId   the key id for which opaque key is to be created
     * @param keyData the key data of given key
     */
    @Override
    public void createOpaqueKeyLocally(String keyId, byte[] keyData) {
        if (keyId == null || keyData == null) return;

        // Unlike getOpaqueKey it never fetches a mask: with no cached plaintext mask it returns,
        // storing nothing.
        if (getPlainTextMask() == null) return;

        try {
            TenantMask.TenantMaskBuilder maskBuilder = new TenantMask.TenantMaskBuilder()
                    .withId(getTenantId())
                    .withVersion(1L)
                    .withCiphertextMask(getCipherTextMask())
                    .withPlaintextMask(getPlainTextMask());

            TenantMask mask = maskBuilder.build();

            if (mask != null) {
                byte[] maskedData = mask.combineWithKey(keyId, keyData);

                SaasKeyProvider keyEncryption = (SaasKeyProvider) SdkSession.getSdkSession().getKeyProvider();

                if (keyEncryption != null) {
                    keyEncryption.updateMaskedKeyData(keyId, maskedData);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all instances; points at csv_index.json in the SDK work directory, which holds the
     * serialized CSR private key.
     */
    private static File sCsrPvtFile;

    /**
     * The path is rebuilt whenever the file does not exist, creating the directory on the way; a
     * failed mkdir is only logged, and the later open then fails.
     */
    private static File getIndexFile() {
        if (sCsrPvtFile == null || !sCsrPvtFile.exists()) {
            File ddgInstallDir = new File(SdkSession.getNgdsWorkDir());

            // if the directory does not exist, create it
            if (!ddgInstallDir.exists()) {
                try {
                    FileUtils.forceMkdir(ddgInstallDir);
                } catch (IOException e) {
                    AppLogger.errorLog(TAG, "Unable to create " + ddgInstallDir.getAbsolutePath() + " " + e.getMessage());
                    AppLogger.debugLog(TAG, "Exception caught : " + e.getMessage());
                }
            }

            sCsrPvtFile = new File(ddgInstallDir, "csv_index.json");
        }
        return sCsrPvtFile;
    }

    /**
     * Deserializes the key from the file once per instance; a missing file raises
     * FileNotFoundException, which is printed, and null is returned.
     */
    private PrivateKey getCsrPrivateResult() {
        try {
            if (mCsrPrivateKey == null) {
                mCsrPrivateKey = SerializationUtils.<PrivateKey>deserialize(new FileInputStream(getIndexFile()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mCsrPrivateKey;
    }

    /**
     * Overwrites the file with the new key; an IO failure is only printed, so the in-memory key
     * and the file can then differ.
     */
    private void saveCsrPrivateResult(PrivateKey key) {
        try {
            SerializationUtils.serialize(key, new FileOutputStream(getIndexFile()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts agentConfigBundle.payload, decodes it from base64 as UTF-8 JSON and stores apiKey,
     * dgPortalServerName and installId. A reply without the bundle or payload returns false; a
     * missing field removes that preference, because putString with null acts as remove.
     */
    private boolean saveRegistrationConfigResponse(String response) throws UnsupportedEncodingException {

        String encoded = null;

        try {
            JSONObject json = new JSONObject(response);

            json = json.getJSONObject("agentConfigBundle");

            encoded = json.getString("payload");
        } catch (Throwable e) {
            return false;
        }

        // Invalid base64 throws IllegalArgumentException to getRegistrationConfig, which reports
        // it as 50004.
        Map<String, String> jsonData = SdkUtils.parseJsonAsMap(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8"));

        getSharedPrefs().edit()
                .putString("apiKey", jsonData.get("apiKey"))
                .putString("dgPortalServerName", jsonData.get("dgPortalServerName"))
                .putString("installId", jsonData.get("installId"))
                .apply();

        return true;
    }

    private String getApiKey() {
        return getSharedPrefs().getString("apiKey", "");
    }

    /**
     * Stores tenant_id and device_uid, then derives the enterprise uid from the tenant id; any
     * error there is swallowed, and the parsed map is returned either way.
     */
    private Map<String, String> saveDeviceRegistrationResponse(String response) {
        Map<String, String> jsonData = SdkUtils.parseJsonAsMap(response);

        String value = jsonData.get("tenant_id");

        try {
            saveTenantId(value);
            saveDeviceUid(jsonData.get("device_uid"));

            // The first character is dropped and the rest split 8-4-4-4-rest: a tenant id of T
            // followed by 0123456789abcdef0123456789abcdef gives
            // 01234567-89ab-cdef-0123-456789abcdef. An id shorter than 21 characters throws in
            // substring, so no enterprise uid is saved.
            value = value.substring(1);
            StringBuilder uid = new StringBuilder();
            uid.append(value.substring(0, 8)).append("-").append(value.substring(8, 12)).append("-").append(value.substring(12, 16)).append("-").append(value.substring(16, 20)).append("-").append(value.substring(20));

            saveServerEntUid(uid.toString());
        } catch (Throwable t) {
        }

        return jsonData;
    }

    /**
     * The key setters use commit, so the value is written before any later read in this process or
     * the next.
     */
    public void saveClientPrivateKey(byte[] keyData) {
        getSharedPrefs().edit().putString("clt_pr", Base64.encodeToString(keyData, Base64.DEFAULT)).commit();
    }

    public byte[] getStoredClientPrivateKey() {
        String key = getSharedPrefs().getString("clt_pr", "");

        return SdkUtils.isValidString(key) ? Base64.decode(key, Base64.DEFAULT) : null;
    }

    public void saveClientPublicKey(byte[] keyData) {
        getSharedPrefs().edit().putString("clt_pub", Base64.encodeToString(keyData, Base64.DEFAULT)).commit();
    }

    public byte[] getStoredClientPublicKey() {
        String key = getSharedPrefs().getString("clt_pub", "");

        return SdkUtils.isValidString(key) ? Base64.decode(key, Base64.DEFAULT) : null;
    }

    public void saveServerPublicKey(byte[] keyData) {
        getSharedPrefs().edit().putString("ser_pub", Base64.encodeToString(keyData, Base64.DEFAULT)).commit();
    }

    public byte[] getStoredServerPublicKey() {
        String key = getSharedPrefs().getString("ser_pub", "");

        return SdkUtils.isValidString(key) ? Base64.decode(key, Base64.DEFAULT) : null;
    }

    public void saveServerCert(String cert) {
        getSharedPrefs().edit().putString("cert", cert).commit();
    }

    /**
     * Decodes with the same flags registerDevice used, so the bytes match those hashed into the
     * JWT.
     */
    public byte[] getStoredServerCert() {
        String key = getSharedPrefs().getString("cert", "");

        return SdkUtils.isValidString(key) ? Base64.decode(key, Base64.NO_PADDING | Base64.NO_WRAP) : null;
    }

    /**
     * Writes and broadcasts only when the value changes, so repeated 200 replies clearing the flag
     * send no intents; the second sendBroadcast argument limits receivers to holders of a
     * permission named after the app's package.
     */
    private void setTenantSuspended(boolean flag) {
        if (isTenantSuspended() != flag) {
            getSharedPrefs().edit().putString("tenant_suspended", String.valueOf(flag)).commit();

            Intent intent = flag ? new Intent("com.selnenia.ddgmobilesdk.action.TENANT_SUSPENDED") : new Intent("com.selnenia.ddgmobilesdk.action.TENANT_UNSUSPENDED");
            SdkSession.getAppContext().sendBroadcast(intent, SdkSession.getAppContext().getPackageName());
        }
    }

    /**
     * Stored as the text true or false; parseBoolean reads anything else as false.
     */
    public boolean isTenantSuspended() {
        return Boolean.parseBoolean(getSharedPrefs().getString("tenant_suspended", "false"));
    }

    public void setUserBlacklisted(boolean flag) {
        if (isUserBlacklisted() != flag) {
            getSharedPrefs().edit().putString("user_blacklisted", String.valueOf(flag)).commit();


            Intent intent = flag ? new Intent("com.selnenia.ddgmobilesdk.action.USER_BLACKLISTED") : new Intent("com.selnenia.ddgmobilesdk.action.USER_UNBLACKLISTED");
            SdkSession.getAppContext().sendBroadcast(intent, SdkSession.getAppContext().getPackageName());
        }
    }

    public boolean isUserBlacklisted() {
        return Boolean.parseBoolean(getSharedPrefs().getString("user_blacklisted", "false"));
    }

    public void saveUserType(String userData) {
        getSharedPrefs().edit().putString("userType", userData).commit();
    }

    private String getUserType() {
        return getSharedPrefs().getString("userType", "");
    }

    /**
     * Compared case-insensitively, so only a userType of internal in any casing counts as
     * internal, and an empty value counts as external.
     */
    @Override
    public boolean isExternalUser() {
        return !getUserType().equalsIgnoreCase("internal");
    }

    public void setUserActivated(String id) {
        getSharedPrefs().edit().putString("user_id", id).apply();
    }

    /**
     * Activation is recorded only as a non-empty stored user id.
     */
    public boolean isUserActivated() {
        return SdkUtils.isValidString(getSharedPrefs().getString("user_id", ""));
    }

    public void saveDeviceUid(String id) {
        getSharedPrefs().edit().putString("device_uid", id).commit();
    }

    @Override
    public String getDeviceUid() {
        return getSharedPrefs().getString("device_uid", "");
    }

    public void saveServerEntUid(String id) {
        getSharedPrefs().edit().putString("ent_uid", id).commit();
    }

    @Override
    public String getServerEntUid() {
        return getSharedPrefs().getString("ent_uid", "");
    }

    public void saveTenantId(String id) {
        getSharedPrefs().edit().putString("tenant_id", id).commit();
    }

    public String getTenantId() {
        return getSharedPrefs().getString("tenant_id", "");
    }

    public String getInstallId() {
        return getSharedPrefs().getString("installId","");
    }

    public String getCoverPageServerLink() {
        String serverName = getSharedPrefs().getString("dgPortalServerName","");

        serverName = serverName.replaceAll("https://","");
        serverName = serverName.replaceAll("http://","");

        return "https://" + serverName + "/edap-ui/#/" + getSaasAuthProvider().getTenantName();
    }

    /**
     * Raised by invalidateAuthToken on HTTP 403; it is read back with false as the default.
     */
    public void setSessionExpired(boolean sessionExpired) {
        getSharedPrefs().edit().putBoolean("session_expired", sessionExpired).commit();
    }

    public boolean isSessionExpired() {
        return getSharedPrefs().getBoolean("session_expired", false);
    }

    /**
     * Loads a localized HTML asset chosen by the current_lang string resource; an empty value
     * selects support_dialog/support_dialog.htm with no suffix. Any failure to open or read yields
     * an empty string.
     */
    @Override
    public String getCustomSupportDialogText() {
        // Look for Localized String
        String locale = SdkSession.getAppContext().getString(R.string.current_lang).trim();

        // Example filename: support_dialog_en.htm
        String templateFile = String.format("support_dialog/support_dialog%1$s.htm",
                locale.isEmpty() ? locale : ("_" + locale));

        String template;
        try (InputStream is = SdkSession.getAppContext().getAssets().open(templateFile)) {
            template = IOUtils.toString(is, "UTF-8");
        } catch (Exception e) {
            template = "";
        }

        return template;
    }

    /**
     * Only checks that the auth provider holds a non-empty token, not whether it has expired.
     */
    @Override
    protected boolean isValidToken() {
        return !TextUtils.isEmpty(getSaasAuthProvider().getToken());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Generic JWT-authenticated request: POSTs or GETs the UTF-8 body and wraps status, success
     * body and error body in a BaseResponse; retrievePolicyFromServer goes through it. A null
     * connection gives code 50005 with an empty message, and an exception gives 50005 with the
     * exception text as message.
     */
    @Override
    protected BaseResponse apiCall(METHOD method, String url, String request) {
        HttpsURLConnection httpCon = null;

        BaseResponse response = null;

        SaasKeyProvider keyEncryption = (SaasKeyProvider) SdkSession.getSdkSession().getKeyProvider();

        // A null or empty request becomes an empty body, so Content-Length is 0.
        if (TextUtils.isEmpty(request)) {
            request = "";
        }

        byte[] requestBody = request.getBytes(Charset.forName("UTF-8"));

        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("Accept", "application/vnd.dell.api+json;v=3");
            headers.put("Authorization", String.format("Bearer %s", refreshSaasJavaWebToken()));
            headers.put("Content-Type", "application/json");
            headers.put("Content-Length", "" + requestBody.length);
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("host", getHost());

            if (method == METHOD.POST) {
                httpCon = HttpPoster.doPost(url, headers, requestBody);
            } else {
                httpCon = HttpPoster.doGet(url, headers);
            }

            if (httpCon != null) {
                int statusCode = httpCon.getResponseCode();

                AppLogger.debugLog(TAG, "Response status= " + statusCode);

                // An error status has no input stream; its body is the error string below
                String message = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? getResponseString(httpCon) : "";
                String errorMessage = null;
                try {
                    // The error stream is read for every status; it is null for successful
                    // replies, and a read failure is only logged.
                    errorMessage = getErrorString(httpCon);
                } catch (Exception e) {
                    AppLogger.errorLog(TAG, e.getMessage());
                }

                response = new BaseResponse(statusCode, message, errorMessage);

                AppLogger.debugLog("Response", message);
            } else {
                // 50005 here is not an HTTP status, so callers comparing against HTTP_OK treat it
                // as an error.
                response = new BaseResponse(50005, "", null);
            }
        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
            response = new BaseResponse(50005, e.getMessage(), null);
        }

        return response;
    }

    /**
     * Sets the same flag and code that the 175 mapping uses.
     */
    @Override
    protected void blacklistUser(Response response) {
        setUserBlacklisted(true);
        response.setErrorCode(50009);
    }

    /**
     * Turns an error JSON body into a message of the form Response, the text, then the code in
     * parentheses, and sets the response's code from the body. An empty body gives an empty
     * message and leaves the code untouched; unparsable JSON is logged and also gives an empty
     * message.
     */
    @Override
    protected void getErrorStringFromApiResponse(Response response, String errorMessage) {
        String message = "";

        if (TextUtils.isEmpty(errorMessage)) {
            response.setErrorMessage(message);

            return;
        }

        try {
            JSONObject errorObject = new JSONObject(errorMessage);

            String errorCode = "";

            try {
                // optInt falls back to 50004 when code is absent or not numeric, so a body with
                // code 196 sets 196 and one with no code sets 50004.
                int code = errorObject.optInt("code", 50004);

                if (response != null) {
                    response.setErrorCode(code);
                }

                errorCode += ("" + code);

            } catch (Exception e) {

            }

            message = String.format("Response: %s (ErrorCode : %s)", SdkUtils.validateString(errorObject.optString("message")),
                    errorCode);
        } catch (Throwable t) {
            AppLogger.errorLog(TAG, t.getMessage());
            AppLogger.log(TAG, "Exception caught : ", t);
        }

        if (response != null) {
            response.setErrorMessage(message);
        }
    }

    private void logOff() {
    }
}
