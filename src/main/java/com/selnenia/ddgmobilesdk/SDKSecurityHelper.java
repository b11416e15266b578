/*
 * Static helpers around the secondary master key. Reading returns it Base64-encoded on one line,
 * or null on any failure. Setting decodes the key supplied by Dg25UpgradeHandler and stores it
 * through SecurityMgr. The root check is delegated to DeviceUtil.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Base64;

import com.selnenia.ddpsl.app.Dg25UpgradeHandler;

public class SDKSecurityHelper {

    /**
     * Callers must handle null, because any failure here is swallowed and not thrown.
     */
    public static String getMasterKeyString() {
        try {
            return Base64.encodeToString(SecurityMgr.getSecondaryMasterKey(), Base64.NO_WRAP);
        } catch (Throwable t) {

        }
        return null;
    }

    public static void setSecondaryMasterKey() {
        try {
            // Any failure reading, decoding or storing the key is reported to the caller as an
            // IllegalStateException.
            SecurityMgr.setSecondaryMasterKey(Base64.decode(Dg25UpgradeHandler.getMasterKey(), Base64.DEFAULT));
        } catch (Throwable t) {
            throw new IllegalStateException("Unable to store secondary master key", t);
        }
    }

    public static boolean isDeviceRooted() {
        return DeviceUtil.isDeviceRooted();
    }
}
