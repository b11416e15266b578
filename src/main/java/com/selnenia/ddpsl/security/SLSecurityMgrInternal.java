package com.selnenia.ddpsl.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.db.SLSQLiteDatabaseHook;
import com.selnenia.ddpsl.settings.SLAlternateAdSettings;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.settings.SLUserSettings;
import com.selnenia.ddpsl.utility.PrefUtils;
import com.selnenia.ddpsl.utility.Utils;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton used to manage all security related functions
 *
 */
public class SLSecurityMgrInternal {
    /**
     * AES with no mode or padding, so the provider's default transformation is used by
     * getOldDCipher.
     */
    private static final String KEYSPEC_ALGO = "AES";
    private static String TAG = "SLSecurityMgrInternal";
    public static final String PREF_NAME = "DdpslSecurity";
    private static final String PREF_EEK = "EEK";

    private static final String PREF_HUSER_NAME = "HUserName";
    private static final String PREF_HPASSWORD = "HPassword";

    String mHUserName;
    String mHPassword;
    String mEEK;

    //Advanced Encryption Key
    static byte[] mAEK;                // Plain Text Key
    public static final Object sKeyLock = new Object();
    static Context mContext;

    //instance of the class
    private static SLSecurityMgrInternal _instance = null;

    /**
     * Uses SLAppState's context when ctx is null and throws IllegalStateException if neither
     * exists. Any failure while reading the stored values is only logged and leaves the fields
     * null.
     */
    protected SLSecurityMgrInternal(Context ctx) {

        mContext = ctx;

        if (null == mContext) {
            mContext = SLAppState.getContext();
        }

        if (null != mContext) {
            synchronized (sKeyLock) {
                try {
                    // The values come from another package's preferences, not this app's own file.
                    // MODE_MULTI_PROCESS asks for the file to be reread so writes from other
                    // processes are seen.
                    SharedPreferences prefs = mContext
                            .createPackageContext(
                                    "com.selnenia.securelifecycle",
                                    Context.CONTEXT_IGNORE_SECURITY)
                            .getSharedPreferences(PREF_NAME,
                                    Context.MODE_MULTI_PROCESS);

                    mHUserName = prefs.getString(PREF_HUSER_NAME, null);
                    mHPassword = prefs.getString(PREF_HPASSWORD, null);
                    mEEK = prefs.getString(PREF_EEK, null);


                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * get instance of the SLSecurityMgr
     *
     * @param   ctx The current context.
     *
     * @return Returns an instance of SLSecurityMgr.
     */
    public static SLSecurityMgrInternal getInstance(Context ctx) {
        // Only the first call's context is used; once _instance exists, later ctx arguments are
        // ignored.
        if (null == _instance) {
            _instance = new SLSecurityMgrInternal(ctx);
        }

        return _instance;
    }

    /**
     * get instance of the SLSecurityMgr without a context
     *
     * @return Returns an instance of SLSecurityMgr.
     */
    public static SLSecurityMgrInternal getInstance() {
        // Same single instance as getInstance(Context), built with SLAppState's context on first
        // use.
        if (null == _instance) {
            Context ctx = SLAppState.getContext();
            _instance = new SLSecurityMgrInternal(ctx);
        }

        return _instance;
    }

    /**
     * This method is used to check if the app has captured its security key materials.
     *
     * @return Returns true if the app has a master key available and false otherwise.
     */
    public boolean hasInitializedApp() {
        // This depends only on the SDK's master key string, not on mAEK or the stored preferences.
        synchronized (sKeyLock) {

            String key;

            key = SDKSecurityHelper.getMasterKeyString();
            return (key != null);
        }
    }

    /**
     * This method is used to get the Master key from the current session.
     *
     * @return Returns the Master Key, or null if it cannot be recovered
     */
    public byte[] getMasterKey() {
        synchronized (sKeyLock) {
            String key;

            // mAEK is restored from the key store only when it is not in memory. An IOException
            // leaves it null, so the method returns null.
            if (mAEK == null) {
                try {
                    mAEK = KeyStoreUtils.restoreKey(mContext);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }

            if (mAEK != null) {
                // The stored EEK is decrypted with the AEK into a Base64 master key.
                // Dg25UpgradeHandler receives the Base64 form and the caller gets the decoded
                // bytes.
                key = KeyUtils.decryptToBase64(mAEK, mEEK);
                if (key != null) {
                    Dg25UpgradeHandler.setMasterKey(key);
                    return Base64.decode(key, Base64.DEFAULT);
                }
            }

            return null;
        }
    }

    /**
     * This method is used to check if the given pin is valid.
     * This method will also build the key materials used to decrypt the data once
     * the pin has been validated.
     *
     * @param   strPIN The pin to validate.
     *
     * @return Returns true if the pin has been successfully validated otherwise false.
     */
    public synchronized boolean validatePin(String strPIN) {
        // The method is synchronized on the instance and also takes sKeyLock, so it is serialized
        // with every other key operation. The stored values are reread on each call and replace
        // the ones loaded in the constructor.
        synchronized (sKeyLock) {
            try {
                SharedPreferences prefs =
                        PrefUtils.getSharedPreferences(mContext, PREF_NAME);

                //store any security related information
                mHUserName = prefs.getString(PREF_HUSER_NAME, null);
                mHPassword = prefs.getString(PREF_HPASSWORD, null);
                mEEK = prefs.getString(PREF_EEK, null);

                String strMsgDigest = KeyUtils.messageDigest(strPIN);

                // use the password to generate the key
                byte[] aek = KeyUtils.generateAdvancedEncryptionKey(mHUserName, mHPassword,
                        strMsgDigest);

                // The PIN counts as valid only if the key derived from it decrypts the stored EEK.
                // mAEK is replaced only then, so a wrong PIN keeps the current key. Any exception
                // returns false.
                boolean isValidPin = false;
                if (aek != null) {
                    if (KeyUtils.decryptToBase64(aek, mEEK) != null) {
                        isValidPin = true;
                        mAEK = aek;
                    }
                }

                return isValidPin;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }

        return false;
    }

    /**
     * This method is used to clear the AEK from memory.
     */
    public void clearAEK() {
        synchronized (sKeyLock) {
            // The key store copy is also deleted, so getMasterKey cannot restore the key until a
            // PIN is validated again.
            mAEK = null;
            KeyStoreUtils.deleteKey(mContext);

            SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_KEYS_UNAVAILABLE);
        }
    }

    /**
     * This method is used to reset the keys in memory as well as remove the ones from the storage.
     */
    public void resetKeys() {
        synchronized (sKeyLock) {
            // In-memory and key store keys go first, then every stored security value. commit()
            // writes synchronously; a failure to clear is only logged.
            clearAEK();
            try {
                SharedPreferences prefs = PrefUtils.getSharedPreferences(mContext, PREF_NAME);
                prefs.edit().clear().commit();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
    }

    /**
     * This method is used to get Cipher object for an obsolete key and alg
     * used on older release of the app.
     *
     * @return The decrypting Cipher for the older algorithm, or null on failure.
     */
    public Cipher getOldDCipher() {
        // The key comes from Dg25UpgradeHandler, so getMasterKey or getV20MasterKey must already
        // have set it. Any failure to build the cipher returns null.
        String encoded = Dg25UpgradeHandler.getMasterKey();
        byte[] encodedBytes = Base64.decode(encoded, Base64.DEFAULT);

        try {
            SecretKeySpec key = new SecretKeySpec(encodedBytes, KEYSPEC_ALGO);
            Cipher cipher = Cipher.getInstance(KEYSPEC_ALGO);

            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts the stored EEK in the 2.0 format, then re-encrypts it with KeyUtils.encrypt and
     * commits it. Later getMasterKey calls can then read it with decryptToBase64.
     */
    private byte[] getV20MasterKey() {

        Log.d(TAG, "Updating Security Preferences");

        synchronized (sKeyLock) {
            String key;

            if (mAEK == null) {
                try {
                    mAEK = KeyStoreUtils.restoreKey(mContext);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
            }

            if (mAEK != null) {
                SharedPreferences prefs =
                        PrefUtils.getSharedPreferences(mContext, PREF_NAME);

                //read the stored encrypted key
                String storedEEK = prefs.getString(PREF_EEK, null);

                // Reads the EEK just loaded from the preferences, not mEEK.
                key = KeyUtils.decryptToBase64v20(mAEK, storedEEK);
                if (key != null) {
                    Dg25UpgradeHandler.setMasterKey(key);
                    byte[] decKey = Base64.decode(key, Base64.DEFAULT);
                    mEEK = KeyUtils.encrypt(mAEK, decKey);
                    prefs.edit().putString(PREF_EEK, mEEK).commit();
                    return decKey;
                }
            }

            return null;
        }
    }

    /**
     * Upgrade the Secure Preferences from an obsolete version.
     * @param isV20 indicates whether the updater is from the old 2.0 version.
     */
    public void upgradeSecuredPrefsV25(boolean isV20) {

        // isV20 selects both the key source and the decrypt format used for every value below;
        // decKey is null when the key cannot be recovered.
        byte[] decKey;

        if (isV20) {
            decKey = getV20MasterKey();
        } else {
            decKey = getMasterKey();
        }

        Context ctx = SecureLifecycleApp.getAppContext();

        //fetch the user name for usage with Dg25UpgradeHandler
        SLSharedPreferences prefsUpgradeUser = new SLSharedPreferences(ctx,
                "shared_pref_settings_ddpsl", Context.MODE_PRIVATE);
        // The user name must be read here because "shared_pref_settings_ddpsl" is cleared at the
        // end of this method.
        String encUserName = prefsUpgradeUser.getString("email_address", "");
        String userName = KeyUtils.decrypt(isV20, decKey, encUserName);
        Dg25UpgradeHandler.setUsername(userName);

        //fetch the tenant information
        String encTenantInfo = null;
        try {
            SharedPreferences prefsTenant = ctx.getSharedPreferences("tenantInfo", Context.MODE_PRIVATE);
            encTenantInfo = prefsTenant.getString("installId", "");
            // A non-empty installId means SaaS. If reading it throws, encTenantInfo stays null,
            // which isEmpty treats as empty, so the server address fallback below still runs.
            if (StringUtils.isNotEmpty(encTenantInfo)) {
                Dg25UpgradeHandler.setServerOrInstallId(encTenantInfo);
                Dg25UpgradeHandler.setIsSaas(true);
            }
        }
        catch (Throwable ex) {
        }

        //if we didn't get the tenant information, then this must be on-premise.  Get the address from the settings
        if (StringUtils.isEmpty(encTenantInfo)) {
            try {
                String strServerAddress =
                        SLSettingsMgr.getInstance().getSharedPreferences().getString("ddp_server", "");
                if (StringUtils.isNotEmpty(strServerAddress)) {
                    Dg25UpgradeHandler.setServerOrInstallId(strServerAddress);
                    Dg25UpgradeHandler.setIsSaas(false);
                }
            } catch (Throwable e) {
                //ignore any excepts
            }
        }

        //list of preference items that we will want to update
        String[] arrPrefsList =  new String[] {
                SLSQLiteDatabaseHook.getPrefName(),
                "pref_cloud_login_time",
                "browser_shared_pref",
                "SLPolicyChangeChecker",
                SLUserSettings.getPreferenceName(),
                Utils.getSMAPreferenceName(),
                "pref_refresh_time",
                "http_auth_pref",
                "SLConfigData"
        };

        // Each listed file has every value decrypted with the old key and written back under the
        // same key through the SLSharedPreferences editor. Values that are null, fail to decrypt
        // or throw are left as they are.
        for ( String strPrefFile: arrPrefsList) {
            Log.d(TAG, "Updating Security Preferences for " + strPrefFile);

            SLSharedPreferences securePrefs = new SLSharedPreferences(
                    mContext, strPrefFile, Context.MODE_PRIVATE);

            SLSharedPreferences.SLEditor editor = securePrefs.edit();

            // read all the existing keys and decrypt them
            for (String encKey : securePrefs.getKeySet()) {

                try {
                    // DDPKey entries of SLConfigData are dropped, not migrated.
                    if (encKey.startsWith("DDPKey")
                            && strPrefFile.equalsIgnoreCase("SLConfigData")) {
                        //drop the DDPKey entries of the config data
                        editor.remove(encKey);
                        continue;
                    }

                    // The raw stored value is read with getStringClear and decrypted here with the
                    // old key.
                    String encValue = securePrefs.getStringClear(encKey, null);

                    if (encValue == null) {
                        continue;
                    }

                    // Decode the value

                    String decValue = KeyUtils.decrypt(isV20, decKey, encValue);

                    if (decValue != null) {
                        // Now store the value again under the same key
                        editor.putString(encKey, decValue);
                    }
                } catch (Throwable e) {
                    //ignore any exceptions
                }
            }

            // apply() writes asynchronously, unlike the commit() in the deletion loop below.
            editor.apply();
        }

        //list of preference items that we will want to remove without retaining the information
        arrPrefsList =  new String[] {
                "shared_pref_settings_ddpsl",
                "server_time_preference",
                SLAlternateAdSettings.getPrefName()
        };

        // These files are cleared with nothing kept, including the one the user name was read from
        // above.
        for ( String strPrefFile: arrPrefsList) {
            Log.d(TAG, "Deleting Security Preferences for " + strPrefFile);
            SLSharedPreferences securePrefs = new SLSharedPreferences(
                    mContext, strPrefFile, Context.MODE_PRIVATE);

            SLSharedPreferences.SLEditor editor = securePrefs.edit();
            editor.clear().commit();
        }
    }
}
