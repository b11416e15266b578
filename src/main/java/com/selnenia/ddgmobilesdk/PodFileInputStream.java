/*
 * Reads a POD file by extracting its wrapper and streaming the decrypted contents of the embedded
 * "ddp/ddpfile.xen" through a XenFileInputStream. The constructor extracts the wrapper first, then
 * opens the inner stream. Any failure there only sets a tampered flag instead of throwing, so
 * later calls must check it. Read calls forward straight to the inner stream, while key, HMAC and
 * watermark details come from the extracted wrapper.
 */
package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class PodFileInputStream extends BaseInputStream {
    private static final String TAG = PodFileInputStream.class.getSimpleName();
    private XenFileInputStream mXenFileInputStream;
    private boolean mXenFileTampered;
    private String mFilePath;
    private NgdsExtractedWrapper mNgdsExtractedWrapper;
    private String mKeyId = null;

    PodFileInputStream(String filePath, Class<?> inputStreamClass) {
        init(null, filePath, inputStreamClass);
        // Must run after init(), since it builds the inner path from the extracted directory.
        initXenStream();
    }

    /**
     * A supplied extracted wrapper is reused; a null one causes the file to be opened through the
     * given stream class and extracted.
     */
    private void init(NgdsExtractedWrapper exploadedWrapper, String filePath, Class<?> inputStreamClass) {
        mFilePath = filePath;
        mNgdsExtractedWrapper = exploadedWrapper;
        if (mNgdsExtractedWrapper == null) {
            mNgdsExtractedWrapper = NgdsWrapperHelper.extractNgdsFile(DdgUtils.getInputStream(filePath, inputStreamClass));
        }
    }

    private void initXenStream() {
        try {
            StringBuilder xenFilePathBuilder = new StringBuilder();

            xenFilePathBuilder.append(mNgdsExtractedWrapper.getExtractedDirPath())
                    .append(File.separator).append("ddp/ddpfile.xen");

            mXenFileInputStream = new XenFileInputStream(xenFilePathBuilder.toString());
            mKeyId = mXenFileInputStream.getEncryptionKeyId();

            // The wrapper gets the key id only when the inner stream opened successfully.
            mNgdsExtractedWrapper.setEncryptionKeyId(mKeyId);
        } catch (KeyException le) {
            // A key failure still records the key id carried by the exception, so
            // getEncryptionKeyId() can report it for a tampered file.
            mKeyId = le.getKeyId();
            mXenFileTampered = true;
        } catch (Exception e) {
            mXenFileTampered = true;
        }

    }

    @Override
    public int available() throws IOException {
        return mXenFileInputStream.available();
    }

    @Override
    public int read() throws IOException {
        return mXenFileInputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return mXenFileInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mXenFileInputStream.read(b, off, len);
    }

    @Override
    public int getXenContentLength() {
        return mXenFileInputStream.getXenContentLength();
    }

    @Override
    public void close() throws IOException {
        // When the inner stream failed to open it is not closed, and only the base close runs.
        if (!mXenFileTampered) {
            mXenFileInputStream.close();
        }
        super.close();
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public String getEncryptionKeyId() {
        return mKeyId;
    }

    @Override
    public String getHmacKeyId() {
        return mNgdsExtractedWrapper.extractHmacKeyId();
    }

    @Override
    public boolean isDocumentVersion20() {
        // With a tampered inner stream the version is inferred instead: non-empty wrapper metadata
        // counts as version 2.0.
        if (!mXenFileTampered) {
            return mXenFileInputStream.isDocumentVersion20();
        }
        Map<String, Object> metadataFileAsMap = mNgdsExtractedWrapper.getMetadataFileAsMap();
        return metadataFileAsMap != null && !metadataFileAsMap.isEmpty();
    }

    @Override
    public boolean isWatermarkEnabled(){
        return mNgdsExtractedWrapper.isWatermarkEnabled();
    }

    /**
     * Reads the key id from the embedded xen content without building a full PodFileInputStream.
     */
    static String getEncryptionKeyId(BaseFile file) {
        // get content of xen-file
        InputStream xenFileIs = NgdsWrapperHelper.getXenFileAsStream(DdgUtils.getInputStream(file));
        return XenFileInputStream.extractKeyId(xenFileIs);
    }

    NgdsExtractedWrapper getNgdsExtractedWrapper() {
        return mNgdsExtractedWrapper;
    }

    void setNgdsExtractedWrapper(NgdsExtractedWrapper exploadedWrapper) {
        mNgdsExtractedWrapper = exploadedWrapper;
    }

}
