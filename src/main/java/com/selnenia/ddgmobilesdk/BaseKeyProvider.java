package com.selnenia.ddgmobilesdk;

/**
 * Key store of a session: the pool of unused encryption keys, the cache of every key with its
 * dates, and the unique HMAC key. Built by SdkSession from the ServerConfiguration.
 */
abstract class BaseKeyProvider {

    /**
     * Clears the stores on logout. False while keys made on the device still wait for escrow.
     */
    public abstract boolean logout();

    public abstract void addKeyToKeypool(String keyId, byte[] keyData, String keyExpiry);

    public abstract void cacheEncryptionKey(String keyId, byte[] keyData, String keyExpiry);

    public abstract void cacheEncryptionKey(String keyId, byte[] keyData, String keyExpiry,
                                            String embargoKeyValidFrom, String embargoKeyExpiry);

    public abstract byte[] getKeyDataFromCache(String keyId);

    public abstract byte[] getKeyDataToDecryptFromCache(String keyId);

    public abstract boolean isKeyCached(String keyId);

    public abstract Response checkKeyExpiry(String keyId);

    public abstract boolean isKeyRestricted(String keyId);

    public abstract void setUniqueHmacKey(String keyId, byte[] keyData, String keyExpiry);

    public abstract String getUniqueHmacKeyId();

    public abstract byte[] getUniqueHmacKeyData();

    public abstract KeyDetails getKeyFromPooledKeys();

    public abstract void createEncryptionKeysIfNeeded();
}
