package com.selnenia.ddpsl.ddp;

import android.content.Context;

import com.selnenia.ddgmobilesdk.CipherClass;
import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

import java.io.InputStream;

/**
 * Singleton that reports the encryption policy for each cloud provider and reads files through the
 * SDK with the Dg stream cipher.
 */
public class DDPManager {
    private static final String TAG = "DDPManager";

    private static DDPManager              sDdpManager; //Singleton

    private Context mContext      = null;
    private CipherClass            mCipherClass = null;

    private DDPManager() {
        if (null == mContext) {
            // The context comes from the application, not from a caller.
            mContext = SecureLifecycleApp.getAppContext();
        }
    }

    public static DDPManager getInstance() {
        // Created lazily on the first call, with no lock.
        if (sDdpManager == null) {
            sDdpManager = new DDPManager();
        }
        return sDdpManager;
    }


    /**
     * Box Methods
     */
    public boolean isBoxEncryptionON() {
        return SLSettingsMgr.getInstance().getBoxConfig().isProtected();
    }

    /**
     * Dropbox Methods
     */
    public boolean isDropboxEncryptionON(final String cloudAppName) {
        // The match ignores case. Any other name, including null, falls through to the personal
        // config.
        if ("dropbox business".equalsIgnoreCase(cloudAppName)) {
            return isDropboxBusinessEncryptionON();
        }
        return isDropboxPersonalEncryptionON();
    }

    public boolean isDropboxPersonalEncryptionON() {
        return SLSettingsMgr.getInstance().getDropboxPersonalConfig().isProtected();
    }

    public boolean isDropboxBusinessEncryptionON() {
        return SLSettingsMgr.getInstance().getDropboxBusinessConfig().isProtected();
    }

    /**
     * OneDrive Methods
     */
    public boolean isOneDriveEncryptionON(final String cloudAppName) {
        // Same rule as Dropbox: only "onedrive business" selects the business config, and
        // everything else, null included, uses the personal one.
        if ("onedrive business".equalsIgnoreCase(cloudAppName)) {
            return isOneDriveBusinessEncryptionON();
        }
        return isOneDrivePersonalEncryptionON();
    }

    public boolean isOneDrivePersonalEncryptionON() {
        return SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isProtected();
    }

    public boolean isOneDriveBusinessEncryptionON() {
        return SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isProtected();
    }

    /**
     * Google Drive Methods
     */
    public boolean isGoogleDriveEncryptionON() {
        return SLSettingsMgr.getInstance().getGoogleDriveConfig().isProtected();
    }

    /**
     * Local Encryption Methods
     */
    public boolean isLocalEncryptionON() {
        // Follows the SDK root-encryption policy rather than the SL settings used by the cloud
        // checks.
        return DdgMobilePolicy.getRootEncryption();
    }

    /**
     * Return cipher class object to be used with DgFileInputStream and DgFileOutputStream
     * @return CipherClass object that can be used with the Dg stream classes.
     */
    public CipherClass getDgCipher(){
        // One CipherClass is built on first use and then reused for every read.
        if (null == mCipherClass) {
            mCipherClass = new CipherClass(DgFileInputStream.class, DgFileOutputStream.class);
        }

        return mCipherClass;
    }

    /**
     * Reads a file and returns an InputStream on success; otherwise null is returned.
     *
     * @param filePath path to a file in storage.
     * @return InputStream of the file, or null if reading failed.
     */
    public InputStream readFileAsStream(String filePath) {

        // The file is read through the SDK file manager using the Dg input and output stream
        // classes.
        Response response = SdkFileManager.readFile(filePath, getDgCipher());

        if (response.isSuccess()) {
            // The stream is handed to the caller and is not closed here.
            return ((SdkFileDescriptor) response.getResponseData()).getInputStream();
        }

        // The failure reason in the response is dropped, so null is the only signal of failure.
        return null;
    }
}
