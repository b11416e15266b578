/*
 * Writes document bytes into an encrypted ddp/ddpfile.xen entry inside an extracted pod directory.
 * On close it zips that directory into the destination file, signed with an HMAC key, and sends an
 * audit log. A new pod is built from a template for the destination's file type; an existing pod
 * reuses a caller-supplied extracted wrapper. When the audit-trail policy is on, writes go to a
 * plain temp file first, and close passes it through the audit-trail update before encrypting the
 * result. The pod file is only produced by close, so close must be called once writing is done.
 */
package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class PodFileOutputStream extends BaseOutputStream {

    private File mDestFile;
    private String mExtractedZipPath;
    private XenFileOutputStream mXenFileOutputStream;
    private Class mOutputStreamClass;
    private String mHmacKeyId;
    private byte[] mHmacKeyData;
    private NgdsExtractedWrapper mNgdsExtractedWrapper;
    private boolean mAuditTrailEnabled;
    private FileOutputStream mFileOutputStream;
    private boolean mNewTemplate;
    private long mStartTime;
    //To know whether a new POD is being created or existing POD is modified
    private boolean mIsNew = false;
    private boolean mClosed;

    /**
     * Takes a data key from the key pool and fails with IOException when none is available. If
     * init throws, the key is put back in the pool with its expiry before the exception is
     * rethrown, so a failed open does not use it up.
     */
    PodFileOutputStream(String destFilePath, Class cipherType) throws IOException {
        this.mStartTime = GMTServerTime.getInstance().getCurrentTime();
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
        KeyDetails keys = keyProvider.getKeyFromPooledKeys();
        if (keys != null) {
            try {
                init(destFilePath, cipherType, keys.keyId, keys.keyData, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData(), null);
            } catch (IOException e) {
                e.printStackTrace();
                keyProvider.addKeyToKeypool(keys.keyId, keys.keyData, keys.keyExpiry);
                throw e;
            }
        } else {
            throw new IOException("Unable to initialize");
        }


    }

    /**
     * Creates a new pod with a caller-chosen data key; the HMAC key id and data still come from
     * the key provider.
     */
    PodFileOutputStream(String destFilePath, Class cipherType, String dataKeyId, byte[] keyData) throws IOException {
        this.mStartTime = GMTServerTime.getInstance().getCurrentTime();
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
        try {
            init(destFilePath, cipherType, dataKeyId, keyData, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData(), null);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Modifies an existing pod: no HMAC id or data is passed, so init reads the id from the
     * wrapper's HMAC map and takes the key data from the provider cache.
     */
    PodFileOutputStream(String destFilePath, Class cipherType, String dataKeyId, byte[] keyData, NgdsExtractedWrapper ngdsExtractedWrapper) throws IOException {
        this.mStartTime = GMTServerTime.getInstance().getCurrentTime();
        init(destFilePath, cipherType, dataKeyId, keyData, null, null, ngdsExtractedWrapper);
    }

    /**
     * mNewTemplate is true exactly when no wrapper is given, and it is later handed to the
     * audit-trail update. mExtractedZipPath must be set in either branch before the .xen stream is
     * opened.
     */
    private void init(String destFilePath, Class cipherType, String dataKeyId, byte[] keyData, String hmacKeyId, byte[] hmacKeyData, NgdsExtractedWrapper ngdsExtractedWrapper) throws IOException {
        this.mOutputStreamClass = cipherType;

        mAuditTrailEnabled = SdkSession.getSdkSession().getPolicyProvider().isAuditTrailEnabled();
        mNewTemplate = ngdsExtractedWrapper == null;
        if (ngdsExtractedWrapper != null) {
            mDestFile = new File(destFilePath);
            mNgdsExtractedWrapper = ngdsExtractedWrapper;
            mExtractedZipPath = ngdsExtractedWrapper.getExtractedDirPath();
            mHmacKeyId = HmacHelper.getHmacKey(ngdsExtractedWrapper.getHmacFileAsMap());
        }
        else {
            mIsNew = true;
            if (!initializeFromTemplate(destFilePath, dataKeyId)) {
                throw new IOException("Unable to initialize");
            }
            this.mHmacKeyId = hmacKeyId;
            mNgdsExtractedWrapper = new NgdsExtractedWrapper(mExtractedZipPath);
            mNgdsExtractedWrapper.setEncryptionKeyId(dataKeyId);
        }

        // Only the existing-pod path reaches the cache lookup, keyed by the id read from the pod's
        // HMAC map.
        if (hmacKeyData != null)
            mHmacKeyData = hmacKeyData;
        else
            mHmacKeyData = SdkSession.getSdkSession().getKeyProvider().getKeyDataToDecryptFromCache(mHmacKeyId);
        mXenFileOutputStream = new XenFileOutputStream(getDdpPathFromExtractedZip(), null, dataKeyId, keyData, false, false);

        // With auditing on, the plain bytes are kept in ddp/ddpfile.temp until close, so the audit
        // trail can be applied before encryption.
        if (mAuditTrailEnabled) {
            mFileOutputStream = new FileOutputStream(getTempDocPath());
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Every write overload routes the same way, so with auditing on nothing reaches the
        // encrypted stream until close.
        if (mAuditTrailEnabled) {
            mFileOutputStream.write(b, off, len);
        } else {
            mXenFileOutputStream.write(b, off, len);
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (mAuditTrailEnabled) {
            mFileOutputStream.write(b);
        } else {
            mXenFileOutputStream.write(b);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (mAuditTrailEnabled) {
            mFileOutputStream.write(b);
        } else {
            mXenFileOutputStream.write(b);
        }
    }


    @Override
    public void close() throws IOException {
        // A repeated close returns at once, without zipping again or sending a second audit log.
        if(mClosed) return;
        mClosed = true;
        try {
            if (mAuditTrailEnabled) {
                mFileOutputStream.close();
                // The audit-trail update reads the temp file and writes ddpfile.temptrail; that
                // output, not the raw temp file, is what gets encrypted.
                AuditTrail.updateAuditTrail(getTempDocPath(), getFilePathForAuditTrail(), mNewTemplate);
                FileInputStream fileInputStream = new FileInputStream(getFilePathForAuditTrail());
                try {
                    IOUtils.copy(fileInputStream, mXenFileOutputStream);
                } finally {
                    fileInputStream.close();
                }
                mXenFileOutputStream.flush();
                // Both plain intermediate files are deleted only after their content has been
                // copied and flushed.
                FileUtils.deleteQuietly(new File(getTempDocPath()));
                FileUtils.deleteQuietly(new File(getFilePathForAuditTrail()));
            }
        } finally {
            // The encrypted stream is closed even when the audit step throws; the exception then
            // propagates and the zip step below is not reached.
            mXenFileOutputStream.close();
        }
        try {
            NgdsWrapperHelper.zipExtractedDirToNgdsFile(mExtractedZipPath, mHmacKeyId, mHmacKeyData, mDestFile, mOutputStreamClass);
            // mIsNew, set only on the template path, selects POD_NEW; otherwise the log reports
            // POD_MODIFIED.
            AuditLog.sendAuditLog(mIsNew ? AuditLog.AuditLogType.POD_NEW : AuditLog.AuditLogType.POD_MODIFIED, new File(mDestFile.getAbsolutePath()), mXenFileOutputStream.getEncryptionKeyId(), mStartTime);
        } catch (IOException e) {
            // On a zip or audit-log failure, deleting the extracted directory path is attempted
            // before the exception is rethrown.
            new File(mExtractedZipPath).delete();
            throw e;
        }
        super.close();
    }

    private String getDdpPathFromExtractedZip() {
        return mExtractedZipPath + "/ddp/ddpfile.xen";
    }

    private String getTempDocPath() {
        return mExtractedZipPath + "/ddp/ddpfile.temp";

    }

    private String getFilePathForAuditTrail() {
        return mExtractedZipPath + "/ddp/ddpfile.temptrail";
    }

    @Override
    public String getAbsolutePath() {
        return mDestFile.getAbsolutePath();
    }

    @Override
    public String getEncryptionKeyId() {
        return mNgdsExtractedWrapper.getEncryptionKeyId();
    }

    public NgdsExtractedWrapper getNgdsExtractedWrapper() {
        return mNgdsExtractedWrapper;
    }

    /**
     * Returns false when no template directory could be created, which init turns into an
     * IOException.
     */
    private boolean initializeFromTemplate(String destFilePath, String dataKeyId) throws IOException {
        mDestFile = new File(destFilePath);
        mExtractedZipPath = NgdsWrapperHelper.createNgdsTemplate(NgdsFileType.getTypeFromPath(destFilePath), dataKeyId);
        return mExtractedZipPath != null;
    }

}
