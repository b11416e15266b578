/*
 * Holds an extracted directory path and, on first request, caches the hmac map, the metadata map
 * and the encryption key id read from that directory through HmacHelper and XenFileInputStream. A
 * null read result is not cached, so each later call tries the read again. setEncryptionKeyId
 * replaces the cached id, and setting null makes the next getEncryptionKeyId read
 * "ddp/ddpfile.xen" again.
 */
package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.util.Map;

/**
 * Wrapper class holding the path of an extracted NGDS file. The hmac file, the metadata
 * file and the encryption key id are lazily loaded from the extracted directory.
 */
class NgdsExtractedWrapper {

    private String mExtractedDirPath = null;
    private String mEncryptionKeyId = null;
    private Map<String, Object> mHmacFileAsMap;
    private Map<String, Object> mMetadataFileAsMap;

    NgdsExtractedWrapper(final String path) {
        this.mExtractedDirPath = path;
    }

    String getExtractedDirPath() {
        return mExtractedDirPath;
    }

    Map<String, Object> getHmacFileAsMap() {
        if (mHmacFileAsMap == null) {
            mHmacFileAsMap = HmacHelper.readHmacFileAsMap(mExtractedDirPath);
        }

        return mHmacFileAsMap;
    }

    String extractHmacKeyId() {
        final Map<String, Object> map = getHmacFileAsMap();
        // When the hmac map can't be read, this yields null without calling HmacHelper.
        return  (map != null) ?  HmacHelper.getHmacKey(map) : null;
    }

    public Map<String, Object> getMetadataFileAsMap() {
        if (mMetadataFileAsMap == null) {
            mMetadataFileAsMap = HmacHelper.readMetadataAsMap(mExtractedDirPath);
        }

        return mMetadataFileAsMap;
    }

    String getEncryptionKeyId() {
        if (mEncryptionKeyId == null) {
            mEncryptionKeyId = XenFileInputStream.extractKeyId(
                mExtractedDirPath + File.separator + "ddp/ddpfile.xen");
        }

        return mEncryptionKeyId;
    }

    void setEncryptionKeyId(final String encryptionKeyId) {
        mEncryptionKeyId = encryptionKeyId;
    }

    boolean isWatermarkEnabled() {
        final Map<String, Object> map = getMetadataFileAsMap();
        // A missing metadata map counts as watermark disabled.
        return (map != null) && HmacHelper.getWatermarkEnabled(map);
    }
}
