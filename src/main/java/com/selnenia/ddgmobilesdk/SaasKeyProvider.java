package com.selnenia.ddgmobilesdk;

import android.util.Base64;

/*
** Keeps masked key data in the cached keys shared preferences
*/
class SaasKeyProvider extends OnPremKeyProvider
{
    public SaasKeyProvider()
    {
        super();
    }

    public void updateMaskedKeyData(String id, byte[] keyDataIn)
    {
        // Shared preferences hold strings, so the bytes are stored as Base64 under "DDPKeyMasked_"
        // plus the id.
        String keyData = Base64.encodeToString(keyDataIn, Base64.DEFAULT);
        mCachedKeysSharedPrefs.edit().putString("DDPKeyMasked_" + id, keyData).apply();
    }

    public byte[] getMaskedKeyDataById(String id)
    {
        // An expired key is removed from the pool and null is returned, so callers never receive
        // expired key data.
        if (!checkKeyExpiry(id).isSuccess()) {
            deleteKeyFromPool(id);
            return null;
        }

        String base64Data = mCachedKeysSharedPrefs.getString("DDPKeyMasked_" + id, null);
        byte[] keyData = null;
        // Null when nothing was stored for this id.
        if (base64Data != null) {
            keyData = Base64.decode(base64Data, Base64.DEFAULT);
        }
        return keyData;
    }

    @Override
    /// only use at time of decrypt, from same space as getMaskedKeyDataById
    public byte[] getKeyDataToDecryptFromCache(String id)
    {
        return getMaskedKeyDataById(id);
    }

    // similar to OnPremKeyProvider function, but with raw key data
    @Override
    public byte[] getUniqueHmacKeyData()
    {
        // Reads the same masked store, so the expiry check also applies to the HMAC key.
        return getMaskedKeyDataById(getUniqueHmacKeyId());
    }
}
