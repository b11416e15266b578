// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): only what the SDK calls.
package com.microsoft.aad.adal;

import java.io.Serializable;
import java.util.Date;

/**
 * A token that the sign-in service issued, with its user and expiry.
 */
public class AuthenticationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mAccessToken;
    private final Date mExpiresOn;
    private final UserInfo mUserInfo;

    public AuthenticationResult(String accessToken, Date expiresOn, UserInfo userInfo) {
        mAccessToken = accessToken;
        mExpiresOn = expiresOn;
        mUserInfo = userInfo;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpiresOn() {
        return mExpiresOn;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public boolean isExpired() {
        return mExpiresOn == null || !mExpiresOn.after(new Date());
    }
}
