package com.lanrilor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * Utility for verification of application signing certificates.
 */
public final class AppSignatureUtility {

    /**
     * Determine if the anchor app is allowed
     *
     * @param packageName Anchor app package name
     * @param context The application context
     * @param allowedKeys The array of allowed keys
     * @return True if the allowed keys array contains the key for the app package, otherwise false
     */
    public static boolean isAnchorAppAllowed(final String packageName, final Context context, final String[] allowedKeys) {
        final PackageManager manager = context.getPackageManager();
        final byte[] appPublicKey = AppSignatureUtility.getAppPublicKey(packageName, manager);
        final PublicKey publicKey = AppSignatureUtility.getPublicKey(appPublicKey);

        // If the app's key doesn't exist, return false
        if(publicKey == null) {
            return false;
        }

        // Each entry is Base64 of a whole X.509 certificate, not a bare key. Entries that fail to
        // parse are skipped, and an empty array returns false.
        for(final String key : allowedKeys) {
            final PublicKey allowedPublicKey = AppSignatureUtility.getPublicKey(Base64.decode(key, Base64.DEFAULT));

            // If the allowed key exists, and matches the app's public key, return true
            if(allowedPublicKey != null && Arrays.equals(allowedPublicKey.getEncoded(), publicKey.getEncoded())) {
                Log.d("LanriLorSDK", "AppPermissionUtility appKey match");
                return true;
            }
        }
        return false;
    }

    /**
     * Get a public key from a given application.
     *
     * @param packageName The application package name.
     * @param manager     The package manager.
     * @return The public key.
     */
    public static byte[] getAppPublicKey(final String packageName, final PackageManager manager) {
        // A null or empty name, or a null manager, returns null instead of throwing.
        if((packageName == null) || (packageName.length() == 0)) {
            return null;
        }

        if(manager == null) {
            return null;
        }

        try {
            final PackageInfo pInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used. A missing package or any other exception
            // returns null.
            return pInfo.signatures[0].toByteArray();
        }
        catch(Exception e) {
            Log.d("LanriLorSDK", "AppPermissionUtility Certificate info extraction issue " + e.toString(), e);
            return null;
        }
    }

    /**
     * From a given byte array, get a X509 certificate in order to retrieve the public key.
     *
     * @param key The byte array payload to retrieve the key.
     * @return The public key.
     */
    public static PublicKey getPublicKey(final byte[] key) {
        if(key == null) {
            return null;
        }

        // Any parse failure returns null, so callers treat bad bytes the same as a missing key.
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X509");
            final Certificate cert = cf.generateCertificate(new ByteArrayInputStream(key));
            return cert.getPublicKey();
        }
        catch(Exception e) {
            Log.d("LanriLorSDK", "AppPermissionUtility Certificate converting public key issue " + e.toString(), e);
            return null;
        }
    }
}
