package com.selnenia.ddpsl.app;

/**
 * FingerprintCallbackV28 forwards the first four events. FingerprintDialogMarshMallow raises
 * onAuthenticationCancelled when its button is clicked.
 */
public interface FingerprintCallback {

    /**
     * Called when all conditions are met and registered fingerprint is successfully
     * validated by hardware.
     */
    void onAuthenticationSuccessful();

    /**
     * Called when a recoverable problem occurs during authentication.
     *
     * @param helpMsgId the help message id
     * @param helpString a readable string of {@code helpMsgId}
     */
    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

    /**
     * Called on fatal error with a registered fingerprint resulting in abortion
     *
     * @param errorMsgId the error message id
     * @param errString a readable string of {@code errorMsgId}
     */
    void onAuthenticationError(int errorMsgId, CharSequence errString);

    /**
     * Called when a fingerprint is recognized, but not validated.
     */
    void onAuthenticationFailed();

    /**
     * Called when the user cancels authentication.
     */
    void onAuthenticationCancelled();

    /**
     * Called when the fingerprint sensor is not available on the device.
     */
    void onBiometricAuthenticationNotSupported();

    /**
     * Called when the sdk version is not supported.
     */
    void onSdkVersionNotSupported();

    /**
     * Called when the permission to use biometric authentication is not granted.
     */
    void onBiometricAuthenticationPermissionNotGranted();

    /**
     * Called when biometric authentication is not available.
     */
    void onBiometricAuthenticationNotAvailable();

    /**
     * Called when an internal error occurred due to which biometric authentication could not happen.
     *
     * @param errorMessage Error description.
     */
    void onBiometricAuthenticationInternalError(String errorMessage);
}
