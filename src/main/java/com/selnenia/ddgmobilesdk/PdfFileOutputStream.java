/*
 * Builds a protected PDF by appending numbered objects to a cover-page template and ending the
 * file with the template's startxref offset. The first object is a versioning block, then a stream
 * object whose ten-digit Length placeholder is patched once the encrypted body is complete. Three
 * paths fill the body: the public constructor streams writes through a XenFileOutputStream and
 * finishes in close(), the upgrade path copies an existing file, and the repair path rebuilds the
 * wrapper from a PdfFileInputStream. writeDataAfterEncryptedSection then appends keyed-HMAC
 * metadata, an audit object and an entry object pointing back at the cover page. Output that needs
 * a custom stream class is staged in a work-dir file and copied over when finished.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Base64;

import com.tom_roush.pdfbox.io.ASCII85OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Field values are set by init() or the repair constructor and then read again when the trailing
 * metadata is written, so both steps must see the same values.
 */
class PdfFileOutputStream extends BaseOutputStream {
    private static final String TAG = PdfFileOutputStream.class.getSimpleName();
    /**
     * Closes object 2's stream, 21 bytes long. It is written after the encrypted body and is also
     * fed into the protected HMAC.
     */
    private static final byte[] END_STREAM_OBJ_BYTES = "\r\nendstream\r\nendobj\r\n".getBytes();
    private String mDestFilePath;
    private Class<?> mOutputStreamClass;
    /**
     * File actually written to: a random work-dir PDF when isOutEncryptionOn(), otherwise the
     * destination itself.
     */
    private String mTempFileFilePath;
    private boolean mClosed;
    private XenFileOutputStream mXenFos;
    /**
     * Byte offset of the ten-digit Length placeholder inside object 2, used to patch the length in
     * place later.
     */
    private long mXenLengthEntryIndex;
    /**
     * Bytes of object 2 before its stream data: the dictionary head plus the placeholder and
     * "stream" line, 40 + 22 = 62.
     */
    private long mProtectedSectionPrefixLength;
    private byte[] mHmacKeyData;
    private String mHmacKeyId;
    /**
     * Size of the cover-page template. Content HMAC covers exactly this prefix, and the entry
     * object stores it as Offset.
     */
    private long mCoverPageLength;
    private String mXrefOffset;
    private String mEncKeyId;
    /**
     * Object 1 bytes. They are kept so the HMAC pass can skip them in the file and add them to the
     * cover-page meta HMAC.
     */
    byte[] mVersioningSection;

    /**
     *
     * @param destFilePath
     * @param outputStreamClass - pass null if encryption should not be done on destFilePath
     * @param encKeyId - pass null to generate a new key
     * @throws IOException
     */
    public PdfFileOutputStream(String destFilePath, Class<?> outputStreamClass, String encKeyId) throws IOException {
        // With a null encKeyId a pooled key supplies both id and bytes. Otherwise the bytes come
        // from the cache, and a miss leaves null and ends in IOException.
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();

        byte[] keyEncBytes;
        if (encKeyId == null) {
            KeyDetails keyDetails = keyProvider.getKeyFromPooledKeys();
            encKeyId = keyDetails.keyId;
            keyEncBytes = keyDetails.keyData;
        } else {
            keyEncBytes = keyProvider.getKeyDataFromCache(encKeyId);
        }
        if (keyEncBytes == null) {
            throw new IOException("Unable to initialize");
        }

        // The prefix stream is closed at once so that the XenFileOutputStream below is the only
        // writer of the temp file. close() later patches the length and adds the trailer.
        init(destFilePath, outputStreamClass,
                encKeyId, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData()).close();

        // All write() overloads forward here.
        mXenFos = new XenFileOutputStream(mTempFileFilePath, null, encKeyId, keyEncBytes, false, true);
    }

    /**
     * Upgrade path: copies the whole source file into object 2's stream body and finishes
     * immediately, with no later close() needed.
     */
    private PdfFileOutputStream(String sourceFilePath, Class<?> outputStreamClass, String destFilePath, String encKeyId) throws IOException {
        BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
        FileOutputStream fos = init(destFilePath, outputStreamClass,
                encKeyId, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData());

        File f = new File(sourceFilePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // change the header version here
            byte[] bytes = new byte[512];
            int read = IOUtils.read(fis, bytes);
            XenFileOutputStream.getUpgradedHeader(bytes);
            // Only the count actually read is written, so a source shorter than 512 bytes is not
            // padded.
            fos.write(bytes, 0, read);

            IOUtils.copy(fis, fos);

            fos.flush();
            fos.close();
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }

        // The source file's full size becomes the stream Length. Passing false leaves the
        // watermark flag to policy alone.
        writeDataAfterEncryptedSection(f.length(), false);
    }

    /**
     * Repair path: rebuilds a fresh template, then lets the input stream copy its protected data
     * while supplying the stored protected HMAC instead of recomputing it.
     */
    private PdfFileOutputStream(PdfFileInputStream in, String destFileName, Class<?> outputStreamClass) throws IOException {
        mEncKeyId = in.getEncryptionKeyId();
        mOutputStreamClass = outputStreamClass;
        mHmacKeyId = in.getHmacKeyId();
        mHmacKeyData = SdkSession.getSdkSession().getKeyProvider()
                .getKeyDataToDecryptFromCache(mHmacKeyId);

        mDestFilePath = destFileName;
        if (isOutEncryptionOn()) {
            mTempFileFilePath = SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID().toString() + ".pdf";
        } else {
            mTempFileFilePath = mDestFilePath;
        }

        if (!NgdsTemplateDynamicUpdater.createPdfWrapper(mTempFileFilePath)) {
            throw new IOException("Unable to initialize");
        }

        mCoverPageLength = PdfCoverPage.getTemplateLength();
        mXrefOffset = PdfCoverPage.getCoverPageXRefOffset();

        //update xen-pdf from cover page up to metaJson with "3 0 obj" and xref.
        FileInputStream tempFileFis = new FileInputStream(mTempFileFilePath);
        HmacSha256Utils hmacSha256Utils = new HmacSha256Utils(mHmacKeyData);
        // Content HMAC covers only the first mCoverPageLength bytes, which here are the whole
        // freshly created template.
        hmacSha256Utils.update(tempFileFis, (int) mCoverPageLength);
        IOUtils.closeQuietly(tempFileFis);
        String contentHmac = android.util.Base64.encodeToString(hmacSha256Utils.doFinal(), android.util.Base64.NO_WRAP);

        String dellMetaJson = String.format(Locale.US,
                "3 0 obj\r\n<</Name (DellMeta)/KeyID (%1$s)/HmacKeyID (%2$s)/ContentHmac (%3$s)/ProtectedHmac (%4$s)/Watermark %5$s>>\r\nendobj\r\n",
                mEncKeyId, mHmacKeyId,
                contentHmac, in.getInternalHmac(),
                (in.isWatermarkEnabled() || SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled()));

        FileOutputStream fos = new FileOutputStream(mTempFileFilePath, true);

        // append the "ContentHmac" and cover page "offset" to end of the file.
        String coverPageMetaHmac = in.copyProtectedDataWithHmac(fos, dellMetaJson.getBytes());
        String coverPageOffsetString = String.format(Locale.US, "0 0 obj\r\n<</Name (DellEntry)/Offset %1$s/MetaHmac (%2$s)>>\r\nendobj\r\n", mCoverPageLength, coverPageMetaHmac);
        fos.write(coverPageOffsetString.getBytes());

        // creates the new pdf file.
        String newXrefTemplate = String.format(Locale.US, "startxref\r\n%1$s\r\n%%%%EOF", mXrefOffset);
        fos.write(newXrefTemplate.getBytes());

        fos.flush();
        fos.close();

        // Same staging copy as at the end of writeDataAfterEncryptedSection: the finished temp
        // file is pushed through the configured stream class and then deleted.
        if (isOutEncryptionOn()) {
            FileInputStream fis = new FileInputStream(mTempFileFilePath);
            OutputStream baseOutputStream = DdgUtils.getOutputStream(mDestFilePath, mOutputStreamClass);
            IOUtils.copy(fis, baseOutputStream);
            IOUtils.closeQuietly(fis);
            baseOutputStream.flush();
            IOUtils.closeQuietly(baseOutputStream);
            new File(mTempFileFilePath).delete();
        }
    }

    /**
     * Creates the template at the temp path and appends object 1 plus the head of object 2. It
     * returns the still-open append stream so the upgrade path can keep writing the body.
     */
    private FileOutputStream init(String destFilePath, Class<?> outputStreamClass, String encKeyId, String hmacKeyId, byte[] hmacKeyData) throws IOException {
        mEncKeyId = encKeyId;
        mHmacKeyId = hmacKeyId;
        mHmacKeyData = hmacKeyData;

        mDestFilePath = destFilePath;
        mOutputStreamClass = outputStreamClass;
        if (isOutEncryptionOn()) {
            mTempFileFilePath = SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID().toString() + ".pdf";
        } else {
            mTempFileFilePath = mDestFilePath;
        }

        if (!NgdsTemplateDynamicUpdater.createPdfWrapper(mTempFileFilePath)) {
            throw new IOException("Unable to initialize");
        }

        mCoverPageLength = PdfCoverPage.getTemplateLength();
        mXrefOffset = PdfCoverPage.getCoverPageXRefOffset();

        FileOutputStream fos = new FileOutputStream(mTempFileFilePath, true);
        mVersioningSection = "1 0 obj\r\n<</Name (DellVersioning)/SchemaVersion (1.0)>>\r\nendobj\r\n".getBytes();
        byte[] fmt = "2 0 obj\r\n<</Name (DellEncrypted)/Length ".getBytes();
        // Example with a 1000-byte template: 1000 + 65 + 40 puts the placeholder at offset 1105.
        mXenLengthEntryIndex = mCoverPageLength + mVersioningSection.length + fmt.length;

        // Ten zeros reserve room, so the later "%010d" value overwrites exactly these bytes
        // without shifting the rest of the file.
        byte[] zeroLength = "0000000000>>\r\nstream\r\n".getBytes();
        mProtectedSectionPrefixLength = fmt.length + zeroLength.length;

        // 1st come versioning
        fos.write(mVersioningSection);
        // then protected section
        fos.write(fmt);
        fos.write(zeroLength);
        fos.flush();

        return fos;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        mXenFos.write(buffer, offset, length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        mXenFos.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        mXenFos.write(buffer);
    }

    @Override
    public void close() throws IOException {
        // Repeated close() calls return early, so the trailer and audit log are written only once.
        if (mClosed) return;

        mClosed = true;

        mXenFos.close();

        // Total length reported by the encryption stream becomes object 2's Length.
        writeDataAfterEncryptedSection(mXenFos.getTotalFileLength(), false);
        AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_NEW, new File(mDestFilePath), mEncKeyId, GMTServerTime.getInstance().getCurrentTime());
    }

    @Override
    public String getAbsolutePath() {
        return mDestFilePath;
    }

    @Override
    public String getEncryptionKeyId() {
        return mEncKeyId;
    }

    /**
     * Patches the length placeholder, computes the HMACs, then appends the closing stream bytes,
     * meta object 3, audit object 4, entry object 0 and the startxref trailer, in that order.
     */
    private void writeDataAfterEncryptedSection(long encContentLen, boolean isWatermarkEnabled) throws IOException {
        File metaFile = new File(mTempFileFilePath);

        RandomAccessFile raf = new RandomAccessFile(metaFile, "rw");
        raf.seek(mXenLengthEntryIndex);
        // Zero-padded to ten digits, e.g. 1234 becomes "0000001234". The value must fit ten digits
        // to replace the placeholder exactly.
        raf.write(String.format(Locale.US, "%010d",
                encContentLen).getBytes());
        raf.close();

        FileInputStream fis = new FileInputStream(mTempFileFilePath);

        HmacSha256Utils hmacSha256Utils = new HmacSha256Utils(mHmacKeyData);
        // Reads the cover-page prefix; the stream is left positioned right after it for the next
        // pass.
        hmacSha256Utils.update(fis, (int) mCoverPageLength);
        String contentHmac = android.util.Base64.encodeToString(hmacSha256Utils.doFinal(), android.util.Base64.NO_WRAP);
        hmacSha256Utils.reset();

        // skip versioning now
        fis.skip(mVersioningSection.length);
        // Covers the 62-byte prefix plus the encrypted body. The cast to int limits how much can
        // be hashed.
        hmacSha256Utils.update(fis, (int) (mProtectedSectionPrefixLength + encContentLen));
        // count end stream too
        hmacSha256Utils.update(PdfFileOutputStream.END_STREAM_OBJ_BYTES);
        String protectedHmac = android.util.Base64.encodeToString(hmacSha256Utils.doFinal(), android.util.Base64.NO_WRAP);

        IOUtils.closeQuietly(fis);

        byte[] bytes = String.format(
                "3 0 obj\r\n<</Name (DellMeta)/KeyID (%1$s)/HmacKeyID (%2$s)/ContentHmac (%3$s)/ProtectedHmac (%4$s)/Watermark %5$s>>\r\nendobj\r\n",
                mEncKeyId, mHmacKeyId, contentHmac, protectedHmac,
                //also check for on screen watermark policy setting.
                (isWatermarkEnabled || SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled()))
                .getBytes();

        byte[] auditTrailSection = getAuditSection();

        // then for the cover-page with tempHmac
        hmacSha256Utils.reset();
        // Meta HMAC spans objects 1, 3 and 4 in file order, which must match the bytes written
        // afterward.
        hmacSha256Utils.update(mVersioningSection);
        hmacSha256Utils.update(bytes);
        hmacSha256Utils.update(auditTrailSection);
        String coverPageMetaHmac = android.util.Base64.encodeToString(hmacSha256Utils.doFinal(), android.util.Base64.NO_WRAP);

        FileOutputStream fos = new FileOutputStream(mTempFileFilePath, true);

        // 1st metadata section
        fos.write(PdfFileOutputStream.END_STREAM_OBJ_BYTES);
        fos.write(bytes);
        fos.write(auditTrailSection);

        // then metadata cover page
        String coverPageOffsetString = String.format(Locale.US, "0 0 obj\r\n<</Name (DellEntry)/Offset %1$s/MetaHmac (%2$s)>>\r\nendobj\r\n", mCoverPageLength, coverPageMetaHmac);
        fos.write(coverPageOffsetString.getBytes());

        String newXrefTemplate = String.format(Locale.US, "startxref\r\n%1$s\r\n%%%%EOF", mXrefOffset);
        fos.write(newXrefTemplate.getBytes());

        fos.flush();
        fos.close();

        // The temp copy is deleted only in the staged case; when encryption is off the temp path
        // is the destination and stays.
        if (isOutEncryptionOn()) {
            FileInputStream encFis = new FileInputStream(mTempFileFilePath);
            OutputStream baseOutputStream = DdgUtils.getOutputStream(mDestFilePath, mOutputStreamClass);
            IOUtils.copy(encFis, baseOutputStream);
            IOUtils.closeQuietly(encFis);
            baseOutputStream.flush();
            IOUtils.closeQuietly(baseOutputStream);
            metaFile.delete();
        }
    }

    /**
     * A null class or plain FileOutputStream means the file is written directly at the
     * destination.
     */
    private boolean isOutEncryptionOn() {
        return mOutputStreamClass != null && !mOutputStreamClass.equals(FileOutputStream.class);
    }

    /**
     * Audit object 4 holds the ASCII85-encoded audit trail, with Length counting encoded bytes.
     * With a 20-byte encoding the result is header + 20 + 21 bytes.
     */
    private byte[] getAuditSection() {
        try {
            //check for audit trail policy setting.
            if (SdkSession.getSdkSession().getPolicyProvider().isAuditTrailEnabled()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ASCII85OutputStream ascii85OutputStream = new ASCII85OutputStream(baos);

                String data = AuditTrail.updateAuditTrail(null);
                ascii85OutputStream.write(data.getBytes());
                ascii85OutputStream.close();
                byte[] auditTrailBytes = baos.toByteArray();
                baos.close();
                byte[] bytes = ("4 0 obj\r\n<</Name (DellAudit)/Length " + auditTrailBytes.length
                        + "/Filter/Ascii85Decode>>\r\nstream\r\n").getBytes();
                byte[] newBytes = Arrays.copyOf(bytes, bytes.length + auditTrailBytes.length + PdfFileOutputStream.END_STREAM_OBJ_BYTES.length);
                System.arraycopy(auditTrailBytes, 0, newBytes, bytes.length, auditTrailBytes.length);
                System.arraycopy(PdfFileOutputStream.END_STREAM_OBJ_BYTES, 0, newBytes, newBytes.length - PdfFileOutputStream.END_STREAM_OBJ_BYTES.length, PdfFileOutputStream.END_STREAM_OBJ_BYTES.length);
                return newBytes;
            }
        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
        }
        // Reached when the audit policy is off or encoding throws: an empty stream with Length 0
        // keeps object 4 present either way.
        return "4 0 obj\r\n<</Name (DellAudit)/Length 0/Filter/Ascii85Decode>>\r\nstream\r\n\r\nendstream\r\nendobj\r\n"
                .getBytes();
    }

    /**
     * Creates a new v2.0 PDF file from v1.0 XEN-PDF file.
     *
     * @param sourceFilePath - path to v1.0 XEN-PDF file
     * @param outAsClass     - output stream class used for destFilePath
     * @param destFilePath   - path to v2.0 PDF file
     * @throws IOException if the upgrade fails
     */
    public static void createV20PdfFromXenPdf(String sourceFilePath, Class<?> outAsClass, String destFilePath) throws IOException {
        // The key id read from the source is reused, so the upgraded file keeps the original
        // content key.
        String keyId = XenFileInputStream.extractKeyId(sourceFilePath);
        new PdfFileOutputStream(sourceFilePath, outAsClass, destFilePath, keyId);
    }

    /**
     * With a null repairedFilePath the repair is written to a work-dir file, which then replaces
     * the original through delete and move.
     */
    static void repairWrapper(PdfFileInputStream in, String repairedFilePath, Class<?> outputStreamClass) throws IOException {
        String destFilePath;
        if (repairedFilePath != null) {
            destFilePath = repairedFilePath;
        } else {
            destFilePath = SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID() + ".pdf";
        }
        new PdfFileOutputStream(in, destFilePath, outputStreamClass);

        if (repairedFilePath == null) {
            File originalFile = new File(in.getFilePath());
            originalFile.delete();
            File recoveredFile = new File(destFilePath);
            FileUtils.moveFile(recoveredFile, originalFile);
        }
    }

}
