// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): only what the SDK calls.
package com.microsoft.aad.adal;

import java.io.Serializable;

/**
 * The signed-in user of a token.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mDisplayableId;

    public UserInfo(String displayableId) {
        mDisplayableId = displayableId;
    }

    public String getDisplayableId() {
        return mDisplayableId;
    }
}
