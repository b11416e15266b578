package com.selnenia.ddgmobilesdk;

/**
 * One token request to the Azure AD token endpoint: a password grant, or (without resource and
 * credentials) a refresh grant.
 */
class AdAuthenticationRequest {
    private final String mEndpoint;
    private final String mResource;
    private final String mClientId;
    private final String mUserId;
    private final String mPassword;

    AdAuthenticationRequest(String endpoint, String resource, String clientId, String userId, String password) {
        mEndpoint = endpoint;
        mResource = resource;
        mClientId = clientId;
        mUserId = userId;
        mPassword = password;
    }

    AdAuthenticationRequest(String endpoint, String resource, String clientId) {
        this(endpoint, resource, clientId, null, null);
    }

    String getEndpoint() {
        return mEndpoint;
    }

    String getResource() {
        return mResource;
    }

    String getClientId() {
        return mClientId;
    }

    String getUserId() {
        return mUserId;
    }

    String getUserPassword() {
        return mPassword;
    }
}
