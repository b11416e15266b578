/*
 * Adapts the platform BiometricPrompt callbacks, on Android P and later, to the app's
 * FingerprintCallback. Each override calls the base method and then forwards success, help, error
 * or failure with the same codes and texts. The authentication result object is not passed on.
 */
package com.selnenia.ddpsl.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.P)
public class FingerprintCallbackV28 extends BiometricPrompt.AuthenticationCallback {

    /**
     * Must be non-null, because every override calls it without a check.
     */
    private FingerprintCallback fingerprintCallback;

    public FingerprintCallbackV28(FingerprintCallback fingerprintCallback) {
        this.fingerprintCallback = fingerprintCallback;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        fingerprintCallback.onAuthenticationSuccessful();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        fingerprintCallback.onAuthenticationHelp(helpCode,helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        fingerprintCallback.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        fingerprintCallback.onAuthenticationFailed();
    }
}
