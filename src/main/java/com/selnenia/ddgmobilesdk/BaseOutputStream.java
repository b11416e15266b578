package com.selnenia.ddgmobilesdk;

import java.io.OutputStream;

/**
 * Writes plain content into a protected file (XEN, BFP, POD or PDF wrapper).
 */
abstract class BaseOutputStream extends OutputStream {
    abstract String getAbsolutePath();

    abstract String getEncryptionKeyId();
}
