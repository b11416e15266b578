/*
 * Serializable wrapper around one authentication result, stored in the token cache file. A null
 * result counts as expired and has no refresh token.
 */
package com.selnenia.ddgmobilesdk;

import java.io.Serializable;

class AdUserInfo implements Serializable {

    private AdAuthenticationResult auth;

    public AdUserInfo(AdAuthenticationResult authenticationResult) {
        this.auth = authenticationResult;
    }
    
    public String getRefreshToken(){
        return auth != null? auth.getRefreshToken(): null;
    }

    public boolean isExpired(){
        return auth != null ? auth.isExpired() : true;
    }
}
