// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): a sign-in service is
// not rebuilt. This context issues no tokens: interactive sign-in reports that the service is not
// available, and a silent refresh finds no cached token.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AuthenticationContext {
    private final String mAuthority;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        mAuthority = authority;
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             String loginHint, PromptBehavior prompt, String extraQueryParameters,
                             AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new Exception("Sign-in service " + mAuthority + " is not available"));
    }

    public AuthenticationResult acquireTokenSilentSync(String resource, String clientId, String userId) {
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
