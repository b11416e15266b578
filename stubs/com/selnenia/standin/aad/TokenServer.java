/*
 * Stand-in, not the real service: the Azure AD token endpoint (POST /<tenant domain>/oauth2/token,
 * a form) that the SDK signs a user in with by password. A password grant is granted when user
 * and password match a user that the key server stand-in holds; a refresh-token grant, for a
 * refresh token this server issued. The access token is an unsigned JWT naming the user (upn,
 * unique_name). Reached as https://login.microsoftonline.com/... through LoopbackRoutes.
 */
package com.selnenia.standin.aad;

import com.eclipsesource.json.Json;
import com.selnenia.standin.StandInServer;
import com.selnenia.standin.keyserver.KeyServer;
import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class TokenServer extends StandInServer {
    public static final String HOST = "login.microsoftonline.com";

    private final KeyServer mKeys;
    // refresh token -> user
    private final Map<String, String> mRefreshTokens = new HashMap<>();

    public TokenServer(KeyServer keys) {
        mKeys = keys;
    }

    @Override
    protected void handle(HttpExchange ex, String path) throws Exception {
        Map<String, String> form = params(readText(ex));
        String grant = path.endsWith("/oauth2/token") ? form.get("grant_type") : null, user = null;
        if ("password".equals(grant)) {
            KeyServer.User u = mKeys.user(form.getOrDefault("username", ""));
            user = u != null && u.password.equals(form.get("password")) ? u.email : null;
        } else if ("refresh_token".equals(grant)) {
            synchronized (this) {
                user = mRefreshTokens.get(form.getOrDefault("refresh_token", ""));
            }
        }
        if (user == null) {
            send(ex, HttpURLConnection.HTTP_BAD_REQUEST, Json.object().add("error", "invalid_grant")
                    .add("error_description", "The user or password is incorrect, or the grant is not known.").toString());
            return;
        }
        String refresh = randomId();
        synchronized (this) {
            mRefreshTokens.put(refresh, user);
        }
        long now = System.currentTimeMillis() / 1000;
        String claims = Json.object().add("upn", user).add("unique_name", user).add("aud", form.getOrDefault("resource", ""))
                .add("appid", form.getOrDefault("client_id", "")).add("iss", "https://" + HOST + path)
                .add("iat", now).add("exp", now + 3600).toString();
        String token = b64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64url(claims) + ".";
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("token_type", "Bearer").add("access_token", token).add("id_token", token)
                .add("refresh_token", refresh).add("expires_in", "3600").toString());
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
