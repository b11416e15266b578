package com.selnenia.ddgmobilesdk;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;

/**
 * CognitoLoginMgr handles SDK Azure Authentication
 */
public class CognitoLoginMgr {

    private static CognitoLoginMgr sCognitoInstance = null;
    private static String TAG = CognitoLoginMgr.class.getSimpleName();
    private CognitoUserSession mCurrSession;
    private SdkCallback mCallback;
    private CognitoUserPool mUserPool;
    private String mPassword;

    /**
     * Singleton instance
     */
    public static CognitoLoginMgr getInstance() {
        if (sCognitoInstance == null) {
            sCognitoInstance = new CognitoLoginMgr();
        }
        return sCognitoInstance;
    }

    /**
     * Set the authentication details for Azure AD login
     *
     * @param authenticationContinuation - continuation for choosing authentication type
     * @param userId - user id passed as param
     */
    private void getUserAuthentication(AuthenticationContinuation authenticationContinuation,
                                       String userId) {
        AuthenticationDetails authenticationDetails
                = new AuthenticationDetails(userId, mPassword, null);
        // Save as null explicitly
        mPassword = null;
        authenticationContinuation.setAuthenticationDetails(authenticationDetails);
        authenticationContinuation.continueTask();
    }

    private CognitoUserPool getUserPool() {
        if (mUserPool == null) {
            // Create a user pool without a client secret
            mUserPool = new CognitoUserPool(SdkSession.getAppContext(),
                    TenantInfo.getCognitoUserPoolId(),
                    TenantInfo.getCognitoWebAppId(),
                    null,
                    getRegion());
        }

        return mUserPool;
    }

    /**
     * Reset the classes to initialize
     */
    public void reset() {
        mCallback = null;
        mPassword = null;
        getUserPool();
    }

    /**
     * Pick the region type based on the URL
     */
    private static Regions getRegion() {
        for (Regions region : Regions.values()) {
            if (TenantInfo.getCognitoLoginUrl().contains(region.getName())) {
                return region;
            }
        }
        return Regions.DEFAULT_REGION;
    }

    /**
     * Start login process
     *
     * @param password - password for authentication
     * @param completionCallback - callback to be notified once auth is completed
     */
    public void loginAsync(String password, SdkCallback completionCallback) {
        mCallback = completionCallback;
        mPassword = password;

        String userName = TenantInfo.getAzureUserId();
        CognitoUser cognitoUser = getUserPool().getUser(userName);
        // Calling getSession starts authentication with cognito
        cognitoUser.getSessionInBackground(new CognitoAuthenticationHandler());
    }

    /**
     * Handler for cognito authentication
     */
    private class CognitoAuthenticationHandler implements AuthenticationHandler {

        private boolean isSuccess = false;

        @Override
        public void onSuccess(CognitoUserSession userSession,
                              CognitoDevice trustedDevice) {
            Log.d(TAG, " -- Auth Success");
            isSuccess = true;
            mCurrSession = userSession;
            TenantInfo.setAzureToken(mCurrSession.getIdToken().getJWTToken());
            // The login callback is answered once; a later session check must not re-run it
            SdkCallback callback = mCallback;
            mCallback = null;
            if (callback != null) {
                callback.onCompletion(new Response(true, null));
            }
        }

        @Override
        public void getAuthenticationDetails(
                AuthenticationContinuation authenticationContinuation,
                String userId) {
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(
                MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // MFA is not handled; continue without a code
            multiFactorAuthenticationContinuation.continueTask();
        }

        @Override
        public void onFailure(Exception e) {
            if (!isSuccess) {
                Log.d(TAG, " -- Auth Failure");
                SdkCallback callback = mCallback;
                mCallback = null;
                if (callback != null) {
                    callback.onCompletion(new Response());
                }
            }
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Challenges are not handled; the continuation goes on unchanged
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
            } else if ("SELECT_MFA_TYPE".equals(continuation.getChallengeName())) {
            }
            continuation.continueTask();
        }
    }

    /**
     * Checks if the user is authenticated or not
     *
     * @return boolean - true if authenticated
     */
    public boolean isAuthenticated() {
        // Refresh mCurrSession from the current user of mUserPool
        CognitoUserPool userPool = getUserPool();
        if (userPool != null) {
            CognitoUser user = getUserPool().getCurrentUser();
            if (user != null) {
                user.getSession(new CognitoAuthenticationHandler() {
                    @Override
                    public void getAuthenticationDetails(
                            AuthenticationContinuation authenticationContinuation,
                            String userId) {
                        // A session check does not sign in and leaves any pending login alone
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, " -- Session check failed");
                    }
                });
            }
        }

        if (mCurrSession != null) {
            return mCurrSession.isValidForThreshold();
        }
        return false;
    }
}
