/*
 * Persists tenant sign-in settings, along with the Azure token and user id, in a preference store
 * named sdkpref_tenantInfo and reads them back through static getters.
 * saveAuthenticationConfigFile copies fields from a JSON configuration into the store, each getter
 * returns an empty string when its key is unset, and clearAllInfo wipes the store. Every member is
 * static, so all callers share one store.
 */
package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Map;

/**
 * this class is to get TenantInfo for authentication<bR>
 */
public class TenantInfo implements Serializable {
    private static SharedPreferences sPref;

    /**
     * Created on first use and then kept, so every getter and setter works on the same instance.
     */
    private static SharedPreferences getSharedPref() {
        if (sPref == null) {
            sPref = new SdkSharedPreferences("sdkpref_tenantInfo");
        }
        return sPref;
    }

    /**
     * setAzureToken
     *
     * @param token
     *            : authentication token
     */
    public static void setAzureToken(String token) {
        getSharedPref().edit().putString("azure_token", token).apply();
    }

    /**
     * setAzureUserId
     *
     * @param userId
     *            authenticated user id
     */
    public static void setAzureUserId(String userId) {
        getSharedPref().edit().putString("azure_user_id", userId).apply();
    }

    /**
     * Parses the JSON into a string map and stores eleven of its entries in one edit; the JSON
     * appId entry is stored under client_app_id, which is the key getClientAppId reads. A key
     * absent from the JSON makes the map return null, and that null is what gets passed to
     * putString.
     */
    public static void saveAuthenticationConfigFile(String jsonFile) {
        Map<String, String> configFileMap = SdkUtils.parseJsonAsMap(jsonFile);

        getSharedPref().edit()
                .putString("tenantName", configFileMap.get("tenantName"))
                .putString("coreServer", configFileMap.get("coreServer"))
                .putString("serverAppResource", configFileMap.get("serverAppResource"))
                .putString("tenantDomain", configFileMap.get("tenantDomain"))
                .putString("client_app_id", configFileMap.get("appId"))
                .putString("nativeAppRedirectUri", configFileMap.get("nativeAppRedirectUri"))
                .putString("cognitoLoginUrl", configFileMap.get("cognitoLoginUrl"))
                .putString("cognitoDomain", configFileMap.get("cognitoDomain"))
                .putString("cognitoWebAppId", configFileMap.get("cognitoWebAppId"))
                .putString("cognitoUserPoolId", configFileMap.get("cognitoUserPoolId"))
                .putString("dgPortalServerName", configFileMap.get("dgPortalServerName")).apply();
    }

    /**
     * getAuthorityUrl
     *
     * @return authority Url
     */
    public static String getAuthorityUrl() {
        // Appends the stored tenant domain to a fixed sign-in base; with no domain stored, the
        // result is the base alone.
        return "https://login.microsoftonline.com/" + TenantInfo.getTenantDomain();
    }

    /**
     * getTenantDomain
     *
     * @return tenant domain
     */
    public static String getTenantDomain() {
        return getSharedPref().getString("tenantDomain", "");
    }

    /**
     * getClientAppId
     *
     * @return app client id
     */
    public static String getClientAppId() {
        // Reads the value saved from the JSON appId field.
        return getSharedPref().getString("client_app_id", "");
    }

    /**
     * getRedirectUrl
     *
     * @return redirect Url
     */
    public static String getRedirectUrl() {
        return getSharedPref().getString("nativeAppRedirectUri", "");
    }

    /**
     * getResourceId
     *
     * @return server resource Id
     */
    public static String getResourceId() {
        return getSharedPref().getString("serverAppResource", "");
    }

    public static String getTenantName() {
        return getSharedPref().getString("tenantName", "");
    }

    public static String getCoreServer() {
        return getSharedPref().getString("coreServer", "");
    }

    /**
     * getAzureToken
     *
     * @return azure token
     */
    public static String getAzureToken() {
        return getSharedPref().getString("azure_token", "");
    }

    /**
     * getAzureUserId
     *
     * @return azure user Id
     */
    public static String getAzureUserId() {
        return getSharedPref().getString("azure_user_id", "");
    }

    public static String getCognitoUserPoolId() {
        return getSharedPref().getString("cognitoUserPoolId", "");
    }

    public static String getCognitoWebAppId() {
        return getSharedPref().getString("cognitoWebAppId", "");
    }

    public static String getCognitoLoginUrl() {
        return getSharedPref().getString("cognitoLoginUrl", "");
    }

    /**
     * clearAllInfo
     */
    public static void clearAllInfo() {
        // Any Throwable from clearing is swallowed, so the call never fails but also gives no sign
        // when nothing was cleared.
        try {
            getSharedPref().edit().clear().apply();
        } catch (Throwable t) {

        }
    }

}
