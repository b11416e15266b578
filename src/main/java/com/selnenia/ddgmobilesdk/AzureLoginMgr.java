/*
 * Wraps one shared ADAL AuthenticationContext for signing a user in to Azure AD and keeping the
 * result. login starts token acquisition, and its callback passes the result to saveAuthResult.
 * saveAuthResult accepts only the expected user, hands the access token to TenantInfo and
 * serializes the result to azure_index.json in the NGDS work dir. isAuthenticated and
 * silentRefresh load that file lazily into mResult; getInstance() returns null until
 * getInstance(Context) has run.
 */
package com.selnenia.ddgmobilesdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public class AzureLoginMgr {
    private static AzureLoginMgr sAzureLoginManager;
    private static File sCachedTokenFile;
    private final static String TAG = "AzureLoginMgr";

    private AuthenticationContext mAuthContext;
    private AuthenticationResult mResult;

    /**
     * Creates the shared instance and resolves the token file on the first call. Later calls only
     * create the auth context if it is still missing, for example after an earlier call with a
     * null context.
     */
    public static AzureLoginMgr getInstance(Context context) {
        if (sAzureLoginManager == null) {
            sAzureLoginManager = new AzureLoginMgr(context);
            getIndexFile();
        }

        if (sAzureLoginManager != null) {
            sAzureLoginManager.getAuthContext(context);
        }

        return sAzureLoginManager;
    }

    public static AzureLoginMgr getInstance() {
        return sAzureLoginManager;
    }

    private AuthenticationContext getAuthContext(Context context) {
        if (mAuthContext == null) {
            createAuthContext(context);
        }
        return mAuthContext;
    }

    /**
     * Synchronized and checked again inside, so concurrent callers create at most one context; a
     * null context leaves it unset. The false argument turns off authority validation.
     */
    private synchronized void createAuthContext(Context context) {
        if (mAuthContext == null) {
            if (context != null)
                mAuthContext = new AuthenticationContext(context, TenantInfo.getAuthorityUrl(), false);
        }
    }

    /**
     * Re-resolves the path when none is cached or the file is gone, creating the work dir first. A
     * mkdir failure is only logged, and the path is still returned.
     */
    private static File getIndexFile() {
        if (sCachedTokenFile == null || !sCachedTokenFile.exists()) {
            File defDir = new File(SdkSession.getNgdsWorkDir());
            if (!defDir.exists()) {
                try {
                    //Always init if not defined
                    FileUtils.forceMkdir(defDir);
                } catch (IOException ex) {
                    AppLogger.errorLog(TAG, "Unable to create " + defDir.getAbsolutePath() + " " + ex.getMessage());
                    AppLogger.log(TAG, "Exception caught : ", ex);
                }
            }
            sCachedTokenFile = new File(defDir, "azure_index.json");
        }
        return sCachedTokenFile;
    }

    /**
     * Reads the file only when no result is cached; a missing or unreadable file prints the error
     * and yields null.
     */
    private AuthenticationResult getAuthResult() {
        try {
            if (mResult == null) {
                FileInputStream fis = new FileInputStream(getIndexFile());
                mResult = SerializationUtils.deserialize(fis);
            }
        } catch (IOException | SerializationException ex) {
            ex.printStackTrace();
        }

        return mResult;
    }

    /**
     * Stores nothing and returns false when result is null, which also deletes the token file. It
     * does the same when the result's user differs from TenantInfo's expected user ignoring case,
     * which clears TenantInfo's token. A result without user info skips that check, and true is
     * returned even if writing the file fails.
     */
    private boolean saveAuthResult(AuthenticationResult result) {

        if (result == null) {
            getIndexFile().delete();
            return false;
        }

        if (result.getUserInfo() != null) {
            String receivedUser = result.getUserInfo().getDisplayableId();
            String expectedUser = TenantInfo.getAzureUserId();
            if (!expectedUser.equalsIgnoreCase(receivedUser)) {
                TenantInfo.setAzureToken("");
                return false;
            }
        }

        mResult = result;

        TenantInfo.setAzureToken(result.getAccessToken());

        AppLogger.debugLog(TAG, "Authentication result - Token Expires ON " + result.getExpiresOn().toString());

        try {
            FileOutputStream fos = new FileOutputStream(getIndexFile());
            SerializationUtils.serialize(mResult, fos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * createInstance must run before clearSessionCookie, because on versions before Lollipop that
     * path calls CookieSyncManager.getInstance().
     */
    public AzureLoginMgr(Context context) {
        CookieSyncManager.createInstance(context);
        clearSessionCookie();
        try {
            getAuthContext(context);
        } catch (Exception ignore) {
        }
    }

    /**
     * Setting showDlg to true forces the sign-in prompt; otherwise the library may finish without
     * one. The expected user id is passed as the login hint.
     */
    public void login(final Activity act, boolean showDlg, SdkCallback callback) {
        getAuthContext(act).acquireToken(act,
                TenantInfo.getResourceId(),
                TenantInfo.getClientAppId(),
                TenantInfo.getRedirectUrl(),
                TenantInfo.getAzureUserId(),
                (showDlg) ? PromptBehavior.Always : PromptBehavior.Auto,
                "nux=1",
                getCallback(act, callback));
    }

    /**
     * Session cookies are cleared after either outcome. An error mentioning connection is not
     * available maps to the offline message and any other error to the generic failure. A success
     * rejected by saveAuthResult maps to the different-login message, and one without user info to
     * the generic failure.
     */
    private AuthenticationCallback<AuthenticationResult> getCallback(final Activity act, final SdkCallback callback) {
        return new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onError(Exception e) {
                clearSessionCookie();
                if (callback != null) {
                    if ((e.getMessage()).toLowerCase().contains("connection is not available")) {
                        callback.onCompletion(new Response(false, act.getString(com.selnenia.ddgmobilesdk.uiauth.R.string.offline_error)));
                    } else {
                        callback.onCompletion(new Response(false, act.getString(com.selnenia.ddgmobilesdk.uiauth.R.string.saas_login_failure)));
                    }
                }
            }

            @Override
            public void onSuccess(AuthenticationResult result) {
                boolean isSuccess = saveAuthResult(result);
                clearSessionCookie();
                if (callback != null) {
                    if (isSuccess) {
                        if (mResult.getUserInfo() != null) {
                            callback.onCompletion(new Response(true, null));
                        } else {
                            callback.onCompletion(new Response(false, act.getString(com.selnenia.ddgmobilesdk.uiauth.R.string.saas_login_failure)));
                        }
                    } else {
                        callback.onCompletion(new Response(false, act.getString(com.selnenia.ddgmobilesdk.uiauth.R.string.different_login_id)));
                    }
                }
            }
        };
    }

    /**
     * getAuthContext(null) cannot create a context, so this is true only if one was built earlier
     * and the stored result has not expired.
     */
    public boolean isAuthenticated() {
        AuthenticationResult result = getAuthResult();
        return (result != null) && (!mResult.isExpired()) && (getAuthContext(null) != null);
    }

    /**
     * Only an expired stored result triggers a silent, blocking token request for the expected
     * user. The result goes through saveAuthResult, and any failure is swallowed.
     */
    public void silentRefresh(Context context) {
        try {
            if (getAuthResult() != null && mResult.isExpired()) {
                AppLogger.debugLog(TAG, "Refreshing the authentication token.");
                AuthenticationContext ctx = getAuthContext(context);
                saveAuthResult(ctx.acquireTokenSilentSync(TenantInfo.getResourceId(), TenantInfo.getClientAppId(), TenantInfo.getAzureUserId()));
            }
        } catch (Throwable ignore) {
        }
    }

    private void clearSessionCookie() {
        CookieManager.getInstance().removeSessionCookie();
        flushSessionCookie();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void flushCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * Lollipop and later flush CookieManager directly; older versions sync through
     * CookieSyncManager.
     */
    private void flushSessionCookie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flushCookies();
        } else {
            android.webkit.CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Other request codes are ignored. The context must already exist, since none can be created
     * from a null Context, and errors are swallowed.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the sign-in activity started by acquireToken
        if (requestCode == 1001) {
            try {
                getAuthContext(null).onActivityResult(requestCode, resultCode, data);
            } catch (Throwable ignore) {
            }
        }
    }
}
