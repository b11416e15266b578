package com.selnenia.ddgmobilesdk;

import com.lanrilor.sdk.SDKManager;

/**
 * The app's entry to sign-in: the auth provider to register with SdkSession, and the MDM agent
 * bridge (AWSdkManager) for devices that the agent manages.
 */
public class AWAuthHelper {
    private static AWAuthHelper sInstance;

    private final AWDefaultUiAuthProvider mAuthProvider = new AWDefaultUiAuthProvider();

    private AWAuthHelper() {
    }

    public static synchronized AWAuthHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AWAuthHelper();
        }
        return sInstance;
    }

    public BaseAuthProvider getAuthProvider() {
        return mAuthProvider;
    }

    /**
     * Whether an MDM agent manages the app on this device.
     */
    public boolean isWSAuthorized() {
        return SDKManager.isServiceConnected();
    }

    public boolean isAWSDKInitialized() {
        return AWSdkManager.getInstance().isInitialized();
    }

    /**
     * Connects to the MDM agent and reads its configuration (the server URL); the result goes to
     * the callback, if any.
     */
    public void initAWSdk(final SdkCallback callback) {
        AWSdkManager.getInstance().init(new AWSdkManager.AWSdkCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(AWSdkException exception) {
                if (callback != null) {
                    callback.onCompletion(new Response(false, exception));
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompletion(new Response(true, null));
                }
            }
        });
    }

    /**
     * Whether the user signs in to a SaaS tenant (not an on-premises server).
     */
    public boolean isSaasAuthorized() {
        return mAuthProvider.isSaas();
    }
}
