/*
 * Runs fingerprint authentication through a small builder: the caller sets a title, a description
 * and the negative button text, then calls authenticate with a FingerprintCallback. authenticate
 * checks the SDK version, the permission, the hardware and fingerprint availability, in that
 * order, and reports the first failed check to the callback. When all pass, it starts either the
 * BiometricPrompt path or the compat path with FingerprintDialogMarshMallow. Results reach the
 * callback directly or through FingerprintCallbackV28.
 */
package com.selnenia.ddpsl.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.selnenia.ddpsl.utility.Utils;

/**
 * Asks for the user's fingerprint: BiometricPrompt from Android P, FingerprintManagerCompat with
 * the bottom-sheet dialog on Android M to O. Results go to a FingerprintCallback.
 */
public class FingerprintManager {

    /**
     * Holds the prompt texts until authenticate is called; build returns the same instance, so
     * setters called after build still take effect.
     */
    public static class BiometricBuilder {

        private final Activity activity;
        private String title;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Activity activity) {
            this.activity = activity;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricBuilder build() {
            return this;
        }

        /**
         * The first failed check ends the chain with exactly one callback, and authentication
         * starts only when all four checks pass.
         */
        public void authenticate(FingerprintCallback callback) {
            if (!Utils.isSdkVersionSupported()) {
                callback.onSdkVersionNotSupported();
            } else if (!Utils.isPermissionGranted(activity)) {
                callback.onBiometricAuthenticationPermissionNotGranted();
            } else if (!Utils.isHardwareSupported(activity)) {
                callback.onBiometricAuthenticationNotSupported();
            } else if (!Utils.isFingerprintAvailable(activity)) {
                callback.onBiometricAuthenticationNotAvailable();
            } else {
                try {
                    if (Utils.isBiometricPromptEnabled()) {
                        authenticateV28(callback);
                    } else {
                        authenticateV23(callback);
                    }
                } catch (RuntimeException e) {
                    callback.onBiometricAuthenticationInternalError(e.getMessage());
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.P)
        private void authenticateV28(final FingerprintCallback callback) {
            // The prompt's callbacks run on the activity's main executor. The negative button
            // calls onAuthenticationCancelled and not an error method.
            new BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setDescription(description)
                    .setNegativeButton(negativeButtonText, activity.getMainExecutor(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onAuthenticationCancelled();
                                }
                            })
                    .build()
                    .authenticate(new CancellationSignal(), activity.getMainExecutor(),
                            new FingerprintCallbackV28(callback));
        }

        @TargetApi(Build.VERSION_CODES.M)
        private void authenticateV23(final FingerprintCallback callback) {
            // The compat API takes the CancellationSignal from androidx.core.os, not the platform
            // class used on the P path.
            final androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
            final FingerprintDialogMarshMallow dialog = new FingerprintDialogMarshMallow(activity, callback);
            // Dismissing the dialog in any way cancels the scan, so the sensor stops listening
            // once the dialog is gone.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    signal.cancel();
                }
            });
            dialog.setTitle(title);
            dialog.setDescription(description);
            dialog.setButtonText(negativeButtonText);
            dialog.show();
            // No CryptoObject is passed, so a success only confirms the fingerprint and unlocks no
            // key.
            FingerprintManagerCompat.from(activity).authenticate(null, 0, signal,
                    new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                            dialog.dismiss();
                            callback.onAuthenticationSuccessful();
                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            // Help and error texts are shown in the dialog and also passed on. A
                            // success dismisses the dialog first, while a failed attempt leaves it
                            // open for another try.
                            dialog.updateStatus(String.valueOf(helpString));
                            callback.onAuthenticationHelp(helpMsgId, helpString);
                        }

                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            dialog.updateStatus(String.valueOf(errString));
                            callback.onAuthenticationError(errMsgId, errString);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            callback.onAuthenticationFailed();
                        }
                    }, null);
        }
    }
}
