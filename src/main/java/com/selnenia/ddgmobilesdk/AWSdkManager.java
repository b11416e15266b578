/*
 * Wraps the SDKManager behind a single shared instance that starts the SDK on a background thread
 * and reports progress through a three-method callback. init runs SDKManager.init on a pool
 * thread. Back on the main thread, it checks service connection, enrollment, API permission and
 * stored credentials in that order. It sets the two status flags and calls onFailure with the
 * first failing check's code, or onSuccess if all pass. The credential, authentication and
 * permission methods all read the static SDKManager, so they assume init has completed.
 * authenticateUser checks a password on a pool thread and reports through the same callback type.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SecureAppInfo;

class AWSdkManager {
    private static String TAG = AWSdkManager.class.getSimpleName();
    /**
     * Assigned only by the initializer task and shared by every instance method that talks to the
     * SDK.
     */
    private static SDKManager sSDKManager = null;
    private static AWSdkManager sAWSdkManagerInstance = null;
    private boolean mIsInitialized = false;
    /**
     * Becomes true only when init passes every check, including the credential check.
     */
    private boolean mIsAWServicesAvailable = false;

    /**
     * onStart runs on the caller's thread before any work starts. The init outcome arrives on the
     * main thread, but the authenticateUser outcome arrives on a worker thread.
     */
    public interface AWSdkCallback {
        void onStart();

        void onFailure(AWSdkException exception);

        void onSuccess();
    }

    public static synchronized AWSdkManager getInstance() {
        if (sAWSdkManagerInstance == null) {
            sAWSdkManagerInstance = new AWSdkManager();
        }

        return sAWSdkManagerInstance;
    }

    public void init(AWSdkCallback callback) {
        if (callback != null) {
            callback.onStart();
        }

        // Each call starts a new task, which reassigns the shared SDKManager when it succeeds.
        AWSdkInitializerTask initializerTask = new AWSdkInitializerTask(callback);
        initializerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean isAWServicesAvailable() {
        return mIsAWServicesAvailable;
    }

    /**
     * Returns the SDK's enrollment username converted by prepareEmailAddress. Returns null when
     * there is no SecureAppInfo or the SDK throws; the exception is logged.
     */
    public String getEnrollmentUsername() {
        String username = null;
        try {
            SecureAppInfo secureAppInfo = sSDKManager.getSecureAppInfo();
            if (secureAppInfo != null) {
                username = secureAppInfo.getEnrollmentUsername();
                username = prepareEmailAddress(username);
            }
        } catch (LanriLorSDKException e) {
            Log.e(TAG, "Unable to retrieve username", e);
        }
        return username;
    }

    public String getEnrollmentPassword() {
        String password = null;
        try {
            SecureAppInfo secureAppInfo = sSDKManager.getSecureAppInfo();
            if (secureAppInfo != null) {
                password = secureAppInfo.getEnrollmentPassword();
            }
        } catch (LanriLorSDKException e) {
            Log.e(TAG, "Unable to retrieve password", e);
        }
        return password;
    }

    /**
     * Username and password are read separately through the SDK. Either one being empty, or the
     * converted username failing Android's email pattern, makes this false; init uses this result
     * to decide whether AW services are available.
     */
    public boolean isCredentialsAvailable() {
        String username = getEnrollmentUsername();
        String password = getEnrollmentPassword();

        if (AWSdkUtils.isEmptyOrNull(username) || !AWSdkUtils.isValidEmail(username) ||
                AWSdkUtils.isEmptyOrNull(password)) {
            return false;
        }
        return true;
    }

    protected void authenticateUser(String password, AWSdkCallback callback) {
        if (callback != null) {
            callback.onStart();
        }

        // Unlike init, the outcome of this task is delivered from the background thread.
        AWSdkAuthenticateUserTask authenticateUserTask = new AWSdkAuthenticateUserTask(password, callback);
        authenticateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected boolean updateCredentials(String password) {
        try {
            SecureAppInfo secureAppInfo = sSDKManager.getSecureAppInfo();
            // Saves the username as the SDK returns it, not the converted email form, together
            // with the new password. Returns false if the SDK throws.
            return secureAppInfo.updateEnrollmentCredentials(secureAppInfo.getEnrollmentUsername(), password);
        } catch (LanriLorSDKException e) {
            return false;
        }
    }

    public void launchIntentForAuth(Activity activity, int actionCode) {
        // The authorization activity returns RESULT_OK only after a successful password check; any
        // other exit returns RESULT_CANCELED with this actionCode.
        Intent intent = new Intent(activity, AWSdkUserAuthorization.class);
        activity.startActivityForResult(intent, actionCode);
    }

    public boolean hasAPIPermission() {
        boolean hasAPIPermission = false;
        try {
            // An SDK exception is swallowed, so callers see false.
            hasAPIPermission = sSDKManager.hasAPIPermission();
        } catch (LanriLorSDKException e) {
        }
        return hasAPIPermission;
    }

    /**
     * Prepares email id, if the input is in the format of <domain_name>\\<user_name>
     */
    private String prepareEmailAddress(String emailAddress) {
        if (emailAddress == null) {
            return null;
        }
        String preparedEmailAddress = emailAddress;
        String[] addressInfo = preparedEmailAddress.split("\\\\");
        if (addressInfo.length == 2) {
            preparedEmailAddress = String.format("%s@%s", addressInfo[1], addressInfo[0]);
        }
        return preparedEmailAddress;
    }

    private class AWSdkAuthenticateUserTask extends AsyncTask<Void, Void, Void> {
        private AWSdkCallback mCallback;
        private String mPassword;

        public AWSdkAuthenticateUserTask(String password, AWSdkCallback callback) {
            mCallback = callback;
            mPassword = password;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                SecureAppInfo secureAppInfo = sSDKManager.getSecureAppInfo();
                // Authenticates with the username as the SDK stores it. A false result maps to
                // INVALID_CREDENTIALS; an SDK exception maps to PERMISSION_DENIED and carries the
                // cause.
                if (sSDKManager.authenticateUser(secureAppInfo.getEnrollmentUsername(), mPassword)) {
                    mCallback.onSuccess();
                } else {
                    mCallback.onFailure(new AWSdkException(AWSdkErrorCode.INVALID_CREDENTIALS));
                }
            } catch (LanriLorSDKException e) {
                // SDK permission denied
                mCallback.onFailure(new AWSdkException(AWSdkErrorCode.PERMISSION_DENIED, e));
            }
            return null;
        }
    }

    private class AWSdkInitializerTask extends AsyncTask<Void, Void, Void> {
        private AWSdkCallback mCallback;

        public AWSdkInitializerTask(AWSdkCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws, sSDKManager keeps whatever value an earlier successful init left
                // there, and onPostExecute tests that value.
                sSDKManager = SDKManager.init(SdkSession.getAppContext());
            } catch (LanriLorSDKException e) {
                Log.e(TAG, "LanriLorSDKException: ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null SDKManager means initialization failed, so both flags are cleared.
            if (sSDKManager == null) {
                mIsInitialized = false;
                mIsAWServicesAvailable = false;
                if (mCallback != null) {
                    mCallback.onFailure(new AWSdkException(AWSdkErrorCode.INITIALIZATION_ERROR));
                }
                return;
            }

            // Set before the remaining checks, so it stays true even when a later check fails.
            mIsInitialized = true;

            try {
                if (!SDKManager.isServiceConnected()) {
                    if (mCallback != null) {
                        mCallback.onFailure(new AWSdkException(AWSdkErrorCode.BROKER_APP_CONNECTION_ERROR));
                    }
                    return;
                }

                if (!sSDKManager.isEnrolled()) {
                    if (mCallback != null) {
                        mCallback.onFailure(new AWSdkException(AWSdkErrorCode.BROKER_APP_NOT_ENROLLED));
                    }
                    return;
                }

                if (!sSDKManager.hasAPIPermission()) {
                    if (mCallback != null) {
                        mCallback.onFailure(new AWSdkException(AWSdkErrorCode.PERMISSION_DENIED));
                    }
                    return;
                }

                // The server URL is stored before the credential check, so it is saved even when
                // the credentials are missing.
                getApplicationConfiguration();
                if (isCredentialsAvailable()) {
                    mIsAWServicesAvailable = true;
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onFailure(new AWSdkException(AWSdkErrorCode.CONFIGURATION_ERROR));
                    }
                }
            } catch (LanriLorSDKException e) {
                if (mCallback != null) {
                    // The SDK exception's own error code is carried into the AWSdkException.
                    mCallback.onFailure(new AWSdkException(e.getErrorCode()));
                }
            }

        }

        private void getApplicationConfiguration() throws LanriLorSDKException {
            Bundle appConfiguration = sSDKManager.getApplicationConfiguration();
            if (appConfiguration != null) {
                String ddpServerUrl = appConfiguration.getString("DDPServerUrl");

                // Only a non-empty URL is written, so a missing key leaves any previously saved
                // URL in place.
                if (!TextUtils.isEmpty(ddpServerUrl)) {
                    AWSdkUtils.saveDDPServerUrl(ddpServerUrl);
                }
            }
        }
    }
}
