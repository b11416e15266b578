package com.selnenia.ddgmobilesdk;

import java.io.InputStream;

/**
 * Plain-text view of a protected file (XEN, BFP, POD or PDF wrapper).
 */
abstract class BaseInputStream extends InputStream {
    abstract int getXenContentLength();

    abstract String getEncryptionKeyId();

    abstract String getHmacKeyId();

    abstract boolean isWatermarkEnabled();

    abstract boolean isDocumentVersion20();
}
