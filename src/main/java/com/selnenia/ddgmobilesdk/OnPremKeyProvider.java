package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps two preference files: the batch pool of unused server keys and the cache of every key with
 * its dates. A pooled key is handed out once and then leaves the pool, but stays in the cache for
 * decryption.
 */
class OnPremKeyProvider extends BaseKeyProvider {

    private static final String TAG = OnPremKeyProvider.class.getSimpleName();
    // Name for SharedPreference for cached keys and their expiry
    private static final String SDK_CACHED_KEYPOOL = "sdkpref_cached";
    // Name for SharedPreference for batch keys responded by API and their expiry
    private static final String SDK_KEYPOOL = "sdkpref_batch";

    // Shared references will be maintained like this -
    // 1. Batch Key Ids will be stored in file - folderName = "sdkpref_batch"
    //     Key => "DDPKey_<keyID>" Value => base64(keydata)
    // 2. Handles to cached keys and their ExpiryDate will be mentioned in file - folderName = "sdkpref_cached"
    //     Key => "DDPKey_<keyID>" Value => base64(keydata)
    //     Key => "DDPKeyExpiry_<keyID>" Value => <ExpiryDate>
    //     Key => "DDPKeyExpiryEMBARGO_<keyID>" Value => <ExpiryDate>
    //     Key => "DDPKeyValidFrom_<keyID>" Value => <ValidFromDate>
    protected SharedPreferences mCachedKeysSharedPrefs = null;
    private SharedPreferences mBatchKeysSharedPrefs = null;

    public OnPremKeyProvider() {
        super();
        mCachedKeysSharedPrefs = new SdkSharedPreferences(SDK_CACHED_KEYPOOL);
        mBatchKeysSharedPrefs = new SdkSharedPreferences(SDK_KEYPOOL);
    }

    /**
     * Perform any functionality needed on logout for OnPrem.
     * Clears key cache, encryption key handles, and batch request keys.
     * Escrows encryption keys to server
     *
     * @return True if cleanup was successful, false otherwise
     */
    @Override
    public boolean logout() {
        // apply() persists in the background, but the in-memory contents are already empty when
        // the escrow step runs.
        mCachedKeysSharedPrefs.edit().clear().apply();
        mBatchKeysSharedPrefs.edit().clear().apply();

        OfflineKeyStore offlineKeyStore = OfflineKeyStore.getInstance();
        // Escrow keys
        if (offlineKeyStore.hasKeysToEscrow() && SdkUtils.isNetworkAvailable()) {
            // We need to escrow generated keys
            Map<String, String> generatedKeys = offlineKeyStore.getAllGeneratedKeys();
            SdkSession currentSession = SdkSession.getSdkSession();
            // Escrow needs network and an authenticated session. Otherwise the keys stay pending
            // and logout returns false.
            if (!generatedKeys.isEmpty() && currentSession.isAuthenticated()) {
                Response escrowResponse = currentSession.getApiProvider().escrowOfflineKeys(generatedKeys);
                if (escrowResponse.isSuccess()) {
                    // Only the IDs in the server response are removed, and the rest stay pending
                    // for a later attempt. The response data must be a List<String>.
                    offlineKeyStore.removeKeysToEscrow((List<String>) escrowResponse.getResponseData());
                }
            }
        }

        // The result depends only on whether keys remain to escrow, not on the cache clearing.
        return !offlineKeyStore.hasKeysToEscrow();
    }

    /**
     * Stores encryption key data into batch keys store
     *
     * @param keyId     key ID to save
     * @param keyData   encryption key data to save
     * @param keyExpiry Key expiry date of the key
     */
    @Override
    public void addKeyToKeypool(final String keyId, final byte[] keyData, final String keyExpiry) {
        String base64KeyData = Base64.encodeToString(keyData, 0);
        // The pool entry makes the key available for new encryption. The cache entry keeps it
        // usable for decryption after it leaves the pool.
        mBatchKeysSharedPrefs.edit().putString("DDPKey_" + keyId, base64KeyData).apply();
        cacheEncryptionKey(keyId, keyData, keyExpiry);
    }

    /**
     * Stores encryption key data into encryption values store and its expiry
     *
     * @param keyId                 key ID to save
     * @param keyData               encryption key data to save
     * @param keyExpiry             Key expiry date of the key
     */
    @Override
    public void cacheEncryptionKey(String keyId, byte[] keyData, String keyExpiry) {
        String base64KeyData = Base64.encodeToString(keyData, 0);
        // Key data and expiry go in one apply, so they appear together.
        mCachedKeysSharedPrefs.edit().putString("DDPKey_" + keyId, base64KeyData)
                .putString("DDPKeyExpiry_" + keyId, keyExpiry)
                .apply();
    }

    /**
     * Stores encryption key data into encryption values store and its expiry
     *
     * @param keyId                 key ID to save
     * @param keyData               encryption key data to save
     * @param keyExpiry             Key expiry date of the key
     * @param embargoKeyValidFrom   Embargo key valid from date
     * @param embargoKeyExpiry      Embargo key expiry date
     */
    @Override
    public void cacheEncryptionKey(String keyId, byte[] keyData, String keyExpiry, String embargoKeyValidFrom, String embargoKeyExpiry) {
        cacheEncryptionKey(keyId, keyData, keyExpiry);
        // Embargo dates are stored only when an embargo expiry is given; a valid-from date on its
        // own is dropped.
        if (SdkUtils.isValidString(embargoKeyExpiry)) {
            mCachedKeysSharedPrefs.edit()
                    .putString("DDPKeyExpiryEMBARGO_" + keyId, embargoKeyExpiry)
                    .putString("DDPKeyValidFrom_" + keyId, embargoKeyValidFrom)
                    .apply();
        }
    }

    /**
     * Returns the key data from cached store
     *
     * @param keyId key ID to fetch
     * @return Returns key data, or null if the key is not valid for use or not cached
     */
    @Override
    public byte[] getKeyDataFromCache(String keyId) {
        // An expired or embargoed key yields null even when its data is cached.
        Response keyResponse = checkKeyExpiry(keyId);
        if (!keyResponse.isSuccess()) {
            return null;
        } else {
            String base64KeyData = mCachedKeysSharedPrefs.getString("DDPKey_" + keyId, null);
            if (base64KeyData != null) {
                return Base64.decode(base64KeyData, 0);
            }
        }
        return null;
    }

    /**
     * Returns the key data to be used for decryption
     *
     * @param keyId key ID to fetch
     * @return Returns key data, or null if the key is not valid for use or not cached
     */
    @Override
    public byte[] getKeyDataToDecryptFromCache(String keyId) {
        return getKeyDataFromCache(keyId);
    }

    /**
     * Checks if we already have the key data cached
     *
     * @param keyId Key ID to search for
     * @return True if key is cached, false otherwise
     */
    @Override
    public boolean isKeyCached(String keyId) {
        return mCachedKeysSharedPrefs.contains("DDPKey_" + keyId);
    }

    /**
     * Checks for date time validations of the key. For OnPrem, we also check for embargo checks
     *
     * @param keyId Key ID to check for expiry
     * @return Returns response object with error code, indicating if the key is not valid for use
     */
    @Override
    public Response checkKeyExpiry(String keyId) {
        // Dates are compared against server time, not the device clock.
        Date currentServerTime = new Date(GMTServerTime.getInstance().getCurrentTime());

        // Embargo checks apply only to external users; everyone else gets just the expiry check
        // below.
        if (SdkSession.getSdkSession().getApiProvider().isExternalUser()) {
            // Validations only for external user
            Date embargoKeyValidFromDate;
            String embargoKeyValidFrom = getEmbargoValidFrom(keyId);
            // Check for validfrom date of embargoed key
            if (SdkUtils.isValidString(embargoKeyValidFrom)) {
                embargoKeyValidFromDate = parseDate(embargoKeyValidFrom);
                // An unparseable date fails the same way as a future one. The response carries the
                // parsed date, which is null in that case.
                if (embargoKeyValidFromDate == null || embargoKeyValidFromDate.after(currentServerTime)) {
                    // Invalid embargo key
                    Response response = new Response(50018);
                    response.setResponseData(embargoKeyValidFromDate);
                    return response;
                }
            }

            Date embargoKeyExpiryDate;
            String embargoKeyExpiry = getEmbargoExpiry(keyId);
            // Check for expiry of embargoed key
            if (SdkUtils.isValidString(embargoKeyExpiry)) {
                embargoKeyExpiryDate = parseDate(embargoKeyExpiry);
                if (embargoKeyExpiryDate == null || embargoKeyExpiryDate.before(currentServerTime)) {
                    // Embargo key expired
                    return new Response(50017);
                }
            }
        }

        String keyTTLExpiry = getTTLExpiry(keyId);
        Date keyTTLExpiryDate;
        // A key with no stored expiry passes.
        if (SdkUtils.isValidString(keyTTLExpiry)) {
            keyTTLExpiryDate = parseDate(keyTTLExpiry);
            if (keyTTLExpiryDate == null || keyTTLExpiryDate.before(currentServerTime)) {
                return new Response(50019);
            }
        }
        return new Response(true, null);
    }

    /**
     * Updates if the current encryption key is embargoed
     *
     * @param keyId Key ID to check
     * @return True if it is embargoed key, false otherwise
     */
    @Override
    public boolean isKeyRestricted(String keyId) {
        // Any stored embargo date, even an unparseable one, marks the key restricted for external
        // users.
        return SdkSession.getSdkSession().getApiProvider().isExternalUser()
                && (getEmbargoExpiry(keyId) != null || getEmbargoValidFrom(keyId) != null);
    }

    /**
     * Set unique HMAC key
     *
     * @param keyId        key Id which needs to be saved
     * @param keyData      key data to save
     * @param keyExpiry    key expiry date
     */
    @Override
    public void setUniqueHmacKey(String keyId, byte[] keyData, String keyExpiry) {
        String base64KeyData = Base64.encodeToString(keyData, 0);
        // The HMAC ID and data get their own entries, so they can be read without knowing the key
        // ID. The key is also cached under its ID.
        mCachedKeysSharedPrefs.edit()
                .putString("DDP_HmacKeyID", keyId)
                .putString("DDP_HmacKeyData", base64KeyData)
                .apply();
        cacheEncryptionKey(keyId, keyData, keyExpiry);
    }

    /**
     * Returns unique HMAC key ID
     */
    @Override
    public String getUniqueHmacKeyId() {
        return mCachedKeysSharedPrefs.getString("DDP_HmacKeyID", "");
    }

    /**
     * Returns unique HMAC key Data
     */
    @Override
    public byte[] getUniqueHmacKeyData() {
        String base64KeyData = mCachedKeysSharedPrefs.getString("DDP_HmacKeyData", null);
        if (base64KeyData != null) {
            return Base64.decode(base64KeyData, 0);
        }
        return null;
    }

    /**
     * Reset key permission for the given key ID
     *
     * @param keyId  The key ID which needs reset
     */
    public void resetKeyPermission(String keyId) {
        // Runs only on COT-enabled servers, on a new thread, and returns at once.
        if (SdkSession.getSdkSession().getApiProvider().isCOTEnabledServer()) {
            new Thread(() -> resetKeyPermissionOnServer(keyId)).start();
        }
    }

    private void resetKeyPermissionOnServer(String keyId) {
         ResetPermissionKeyStore.getInstance().addKey(keyId);
        DdgEscrowKeysService.resetKeyPermissions();
    }

    /**
     * Returns keyDetails for getting the pooled key
     */
    @Override
    public KeyDetails getKeyFromPooledKeys() {
        KeyDetails keyDetails = new KeyDetails();

        // keyArray stays null only when reading the pool throws. An empty pool gives an empty
        // array, which falls into the three-or-fewer branch.
        Object[] keyArray = null;
        try {
            keyArray = mBatchKeysSharedPrefs.getAll().keySet().toArray();
        } catch (Throwable ignored) {
            // Reading the pool failed; fall back to requesting or generating a key
        }
        if (keyArray == null) {
            // On the main thread, more keys are requested in the background and a key is generated
            // locally. On a worker thread, this waits for the batch and reads the pool again.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                //If key doesn't exist
                requestMoreKeysAsync();
            } else {
                requestMoreKeysBlocking();
                //Since we are in worker thread let's try fetching key again
                try {
                    keyArray = mBatchKeysSharedPrefs.getAll().keySet().toArray();
                } catch (Throwable ignored) {
                    // Reading the pool failed again; a key will be generated locally
                    keyArray = null;
                }
            }
        } else if (keyArray.length <= 3) {
            //Since we have 3 or fewer keys let's request for more keys in background
            requestMoreKeysAsync();
        }

        if (keyArray != null) {
            for (Object key : keyArray) {
                String keyStr = (String) key;
                // Entries without the DDPKey_ prefix are skipped.
                if (keyStr.startsWith("DDPKey_")) {
                    // Get all keys then get the first valid key
                    keyDetails.keyId = keyStr.replace("DDPKey_", "");
                    // This runs the expiry and embargo checks. A key failing them is removed from
                    // the pool, and the loop moves on.
                    keyDetails.keyData = getKeyDataToDecryptFromCache(keyDetails.keyId);
                    if (keyDetails.keyData != null) {
                        // Key is found so return the keyId
                        keyDetails.keyExpiry = getTTLExpiry(keyDetails.keyId);
                        break;
                    } else {
                        // Invalid key that we have. So remove it and continue
                        deleteKeyFromPool(keyDetails.keyId);
                        keyDetails.keyId = null;
                    }
                }
            }
        }

        // Reached when the pool is empty or holds no usable key; a locally generated key is
        // returned instead.
        if (keyDetails.keyId == null) {
            // If keys are present but we don't have any Valid key to use
            return getGeneratedKeyDetails();
        } else {
            // We got the keyId - now delete this key from pool
            deleteKeyFromPool(keyDetails.keyId);

            // Make a call to generate keys again if needed immediately
            // so that next request will have more keys
            createEncryptionKeysIfNeeded();

            AppLogger.debugLog(TAG, "getPooledKey end : Returned keyid "
                    + keyDetails.keyId);

            // Reset Key permission
            resetKeyPermission(keyDetails.keyId);
            return keyDetails;
        }

    }

    private KeyDetails getGeneratedKeyDetails() {
        // Generated keys exist only on this device, so escrow is registered and scheduled.
        KeyDetails keyDetails = generateKey();
        // Register receiver for keys to escrow signals
        DdgEscrowKeysService.registerReceiver();

        // Offline keys are created. Set alarm for escrow after few days
        DdgEscrowKeysService.setAlarm(259200000L);

        return keyDetails;
    }

    /**
     * Delete keyId from batch key pool
     *
     * @param keyID KeyId which needs to be deleted
     */
    protected void deleteKeyFromPool(String keyID) {
        mBatchKeysSharedPrefs.edit().remove("DDPKey_" + keyID).apply();
    }

    private String getEmbargoValidFrom(String keyId) {
        return mCachedKeysSharedPrefs.getString("DDPKeyValidFrom_" + keyId, null);
    }

    private String getTTLExpiry(String keyId) {
        return mCachedKeysSharedPrefs.getString("DDPKeyExpiry_" + keyId, null);
    }

    private String getEmbargoExpiry(String keyId) {
        return mCachedKeysSharedPrefs.getString("DDPKeyExpiryEMBARGO_" + keyId, null);
    }

    /**
     * get pooled key count in batch key store
     */
    private int getPooledKeyCount() {
        Map<String, ?> allKeys = null;
        try {
            allKeys = mBatchKeysSharedPrefs.getAll();
        } catch (Throwable ignored) {
            // Reading the pool failed; treat it as empty so more keys get requested
        }
        // Counts every entry, including ones without the DDPKey_ prefix.
        return allKeys == null ? 0 : allKeys.size();
    }

    /**
     * Checks if more keys need to be downloaded in background.
     * Limit is reached if the key count is <= 3
     */
    @Override
    public void createEncryptionKeysIfNeeded() {
        // Uses the same three-key threshold as getKeyFromPooledKeys.
        if (getPooledKeyCount() <= 3) {
            requestMoreKeysAsync();
        }
    }

    /**
     * Requests for more encryption keys from the server on the calling thread
     */
    private void requestMoreKeysBlocking() {
        // Asks the server for 10 keys per request.
        SdkSession.getSdkSession().getApiProvider().createBatchKeys(10, false);
    }

    private void requestMoreKeysAsync() {
        // Starts a new thread on every call and returns at once.
        new Thread(this::requestMoreKeysBlocking).start();
    }

    /**
     * Generate an encryption key locally when no pooled key is usable
     *
     * @return key details like key id, key data and key expiry
     */
    private KeyDetails generateKey() {
        // A random UUID is the key ID, and 32 random bytes give a 256-bit key.
        String keyId = UUID.randomUUID().toString();

        SecureRandom rnd = new SecureRandom();
        byte[] keyData = new byte[32];
        rnd.nextBytes(keyData);

        // The far-future expiry keeps the expiry check from rejecting a locally generated key.
        cacheEncryptionKey(keyId, keyData, "9999-12-31T23:59:00.000Z");
        // Store this key to OfflineKeyStore for future escrow to server
        OfflineKeyStore.getInstance().saveGeneratedKey(keyId, Base64.encodeToString(keyData, 0));

        // Store this key data in opaqueKeyStore
        SdkSession.getSdkSession().getApiProvider().createOpaqueKeyLocally(keyId, keyData);

        // The data is read back through the cache, so it passes the same checks as any cached key.
        return new KeyDetails(keyId, getKeyDataToDecryptFromCache(keyId), "9999-12-31T23:59:00.000Z");
    }

    /**
     * Tries the space-separated format first (read in the device's time zone), then the one with
     * a literal T and Z (read as UTC), and returns null when neither parses.
     */
    private Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        try {
            // For date parsing, we do with format "yyyy-MM-dd HH:mm:ss.SSS"
            // or "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.parse(dateString);
        } catch (ParseException ignored) {
            // Try other format
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(dateString);
            } catch (ParseException ex) {
                return null;
            }
        }
    }
}
