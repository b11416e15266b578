/*
 * Carries one Azure AD token answer in one of two shapes: an error from the first constructor,
 * whose token fields and expiry stay null, or tokens from the second, with resource, expires-in
 * and extended-lifetime extras set afterwards. The code here reads back only the access and
 * refresh tokens, the expiry and the error description.
 */
package com.selnenia.ddgmobilesdk;

import java.io.Serializable;
import java.util.Date;

/**
 * Answer of the Azure AD token endpoint: the tokens with their expiry, or the error. Kept with
 * Java serialization in AdLoginMgr's index file.
 */
class AdAuthenticationResult implements Serializable {
    /**
     * Fixed so that stored instances still read back after edits. Changing it makes results saved
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String mAccessToken;
    private String mRefreshToken;
    private Date mExpiresOn;
    private boolean mIsMultiResourceRefreshToken;
    private String mIdToken;
    private String mTenantId;
    private String mUserId;
    private String mResource;
    private Long mExpiresIn;
    private Date mExtendedExpiresOn;
    private boolean mIsExtendedLifeTimeToken;

    private String mError;
    private String mErrorDescription;
    private String mErrorCodes;

    /**
     * Leaves mExpiresOn null, so isExpired is always true for an error result.
     */
    AdAuthenticationResult(String error, String errorDescription, String errorCodes) {
        mError = error;
        mErrorDescription = errorDescription;
        mErrorCodes = errorCodes;
    }

    AdAuthenticationResult(String accessToken, String refreshToken, Date expiresOn, boolean isMultiResourceRefreshToken,
                           String idToken, String tenantId, String userId) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresOn = expiresOn;
        mIsMultiResourceRefreshToken = isMultiResourceRefreshToken;
        mIdToken = idToken;
        mTenantId = tenantId;
        mUserId = userId;
    }

    void setResource(String resource) {
        mResource = resource;
    }

    void setExpiresIn(Long expiresIn) {
        mExpiresIn = expiresIn;
    }

    void setExtendedExpiresOn(Date extendedExpiresOn) {
        mExtendedExpiresOn = extendedExpiresOn;
    }

    void setIsExtendedLifeTimeToken(boolean isExtendedLifeTimeToken) {
        mIsExtendedLifeTimeToken = isExtendedLifeTimeToken;
    }

    String getAccessToken() {
        return mAccessToken;
    }

    String getRefreshToken() {
        return mRefreshToken;
    }

    Date getExpiresOn() {
        return mExpiresOn;
    }

    String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * An error result, or one without expiry, counts as expired.
     */
    boolean isExpired() {
        // after is strict, so an expiry equal to the current instant already counts as expired.
        // For example, with both at 10:00:00.000, after returns false and this returns true.
        return mExpiresOn == null || !mExpiresOn.after(new Date());
    }
}
