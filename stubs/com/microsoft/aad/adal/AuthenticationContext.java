// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): a sign-in service is
// not rebuilt, and no request leaves the device. Interactive sign-in signs in the user that the
// caller hints (the user id it already holds) and issues a token for that user: an unsigned JWT
// naming the user (upn), the resource (aud) and the app (appid), valid one hour. A silent refresh
// issues a new token for a user signed in through this context before.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationContext {
    private static final long TOKEN_LIFETIME_MS = 3600 * 1000L;
    // Users signed in through any context of this process
    private static final Set<String> sSignedIn = new HashSet<>();

    private final String mAuthority;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        mAuthority = authority;
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             String loginHint, PromptBehavior prompt, String extraQueryParameters,
                             AuthenticationCallback<AuthenticationResult> callback) {
        if (loginHint == null || loginHint.isEmpty()) {
            callback.onError(new Exception("Sign-in service " + mAuthority + " needs the user"));
            return;
        }
        synchronized (sSignedIn) {
            sSignedIn.add(loginHint.toLowerCase());
        }
        callback.onSuccess(issue(resource, clientId, loginHint));
    }

    public AuthenticationResult acquireTokenSilentSync(String resource, String clientId, String userId) {
        synchronized (sSignedIn) {
            if (userId == null || !sSignedIn.contains(userId.toLowerCase())) {
                return null;
            }
        }
        return issue(resource, clientId, userId);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private AuthenticationResult issue(String resource, String clientId, String user) {
        Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        String claims;
        try {
            claims = new JSONObject().put("upn", user).put("unique_name", user).put("aud", resource)
                    .put("appid", clientId).put("iss", mAuthority).put("exp", expires.getTime() / 1000).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims) + ".";
        return new AuthenticationResult(token, expires, new UserInfo(user));
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
