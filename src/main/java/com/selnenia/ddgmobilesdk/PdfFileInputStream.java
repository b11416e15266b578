/*
 * Opens a protected PDF by parsing custom objects appended after the ordinary PDF content, then
 * serves the encrypted payload through a XenFileInputStream. The constructor reads the DellEntry
 * line just above %%EOF to find where the protected section starts and the meta HMAC. It then
 * walks the Versioning, Encrypted, Meta and Audit objects in that order with a RandomAccessFile,
 * recording offsets and section bytes. A parse failure after the entry line sets mTampered instead
 * of throwing. validateHmac stores the HMAC key that copyProtectedDataWithHmac later uses, so it
 * must run first.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Base64;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;

class PdfFileInputStream extends BaseInputStream {
    private static final String TAG = "PdfFileInputStream";
    private XenFileInputStream mXenFis;

    private String mFilePath;
    private String mTempFilePath;

    /**
     * Offset of the Versioning object; bytes before it are the content covered by mContentHmac.
     */
    private long mProtectedSectionOffset;
    /**
     * Raw bytes of the Versioning object, kept so both HMAC computations can reuse them without
     * rereading.
     */
    private byte[] mVersioningSectionBytes;

    private long mEncryptedSectionOffset;
    private long mEncryptedLength;
    /**
     * File position just after the Encrypted object's "stream" line, where the XenFileInputStream
     * starts decrypting.
     */
    private long mXenStart;

    private long mMetaSectionOffset;
    private byte[] mMetaSectionBytes;

    /**
     * Start of the Audit object and, below, the position after its endobj; together they bound the
     * audit bytes.
     */
    private long mDellAuditSectionIndex;
    private long mDellEntrySectionIndex;

    private boolean mWatermark = false;
    /**
     * Set only where init returns before mXenFis is assigned or when creating it fails, so mXenFis
     * is null whenever this is true.
     */
    private boolean mTampered = false;

    private String mEncKeyId;
    private String mHmacKeyId;

    private String mMetaHmac;
    private String mProtectedHmac;
    private String mContentHmac;

    private byte[] mHmacKeyData;

    private String mSchemaVersion;

    public PdfFileInputStream(String filePath, Class<? extends InputStream> streamClass) throws IOException {
        init(filePath, streamClass);
    }

    @SuppressWarnings("resource")
    private void init(String filePath, Class<? extends InputStream> streamClass) throws IOException {
        mFilePath = filePath;

        if (streamClass == null || streamClass.equals(FileInputStream.class)) {
            //A plain file is read in place, no temp copy needed
            mTempFilePath = mFilePath;
        } else {
            //First copy file into temp file
            mTempFilePath = SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID().toString() + ".pdf";

            // Copies the source into a temp file so it can be read backwards and randomly;
            // deleteTempFile removes this copy.
            InputStream pdfStream = DdgUtils.getInputStream(filePath, streamClass);
            FileOutputStream fos = new FileOutputStream(mTempFilePath);
            IOUtils.copy(pdfStream, fos);
            IOUtils.closeQuietly(pdfStream);

            fos.flush();
            IOUtils.closeQuietly(fos);
        }

        File tempFile = new File(mTempFilePath);

        //Read %%EOF
        ReversedLinesFileReader reader;
        reader = new ReversedLinesFileReader(tempFile, 512, "UTF-8");

        String line = reader.readLine();
        if (line == null || !line.equalsIgnoreCase("%%EOF")) {
            reader.close();
            throw new IOException("Unable to initialize");
        }

        //Skip the 3 lines before the .DellEntry object
        for (int i = 0; i < 3; ++i) {
            // The entry line is expected as the fourth line above %%EOF; the skipped lines are not
            // checked.
            reader.readLine();
        }

        //.DellEntry
        line = reader.readLine();

        mProtectedSectionOffset = 0;

        if (line == null) {
            reader.close();
            throw new IOException("Unable to initialize");
        }

        // Group 1 is the decimal offset, group 2 the non-space meta HMAC; one optional whitespace
        // is allowed before /Offset.
        Pattern p = Pattern.compile("^<</Name \\(DellEntry\\)\\s?/Offset (\\d+)/MetaHmac \\((\\S+)\\)>>");
        Matcher m = p.matcher(line);
        if (m.matches()) {
            try {
                // Integer.parseInt rejects digit strings beyond int range, which ends construction
                // with an IOException.
                mProtectedSectionOffset = Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                reader.close();
                throw new IOException("Unable to initialize");
            }
            mMetaHmac = m.group(2);
        } else {
            reader.close();
            throw new IOException("Unable to initialize");
        }
        reader.close();

        // An offset at or past the end of the file would leave nothing to parse.
        if (mProtectedSectionOffset >= tempFile.length()) {
            throw new IOException("Unable to initialize");
        }

        //Read objects indexes
        RandomAccessFile raf = new RandomAccessFile(mTempFilePath, "r");

        // =========== .Versioning object =========================
        raf.seek(mProtectedSectionOffset);
        line = raf.readLine();
        // Expects an object header such as "12 0 obj"; from here failures mark the document
        // tampered and return normally.
        p = Pattern.compile("^\\d+\\s\\d+\\sobj");
        m = p.matcher(line);
        if (!m.matches()) {
            mTampered = true;//'obj' is missing
            raf.close();
            return;
        }

        line = raf.readLine();
        p = Pattern.compile("^<</Name \\(DellVersioning\\)\\s?/SchemaVersion \\((\\S+)\\)>>");
        m = p.matcher(line);
        if (m.matches()) {
            mSchemaVersion = m.group(1);
        } else {
            mTampered = true;
            raf.close();
            return;
        }

        raf.readLine(); // endobj

        mEncryptedSectionOffset = raf.getFilePointer();
        // RandomAccessFile.readLine consumes raw bytes, so the pointer difference is the exact
        // on-disk size of the Versioning object.
        mVersioningSectionBytes = new byte[(int) (mEncryptedSectionOffset - mProtectedSectionOffset)];

        // =========== .Encrypted object =========================
        raf.readLine();// obj
        line = raf.readLine();
        p = Pattern.compile("^<</Name \\(DellEncrypted\\)\\s?/Length (\\S+)>>");
        m = p.matcher(line);
        if (m.matches()) {
            try {
                mEncryptedLength = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                mTampered = true;
                raf.close();
                return;
            }
        } else {
            mTampered = true;
            raf.close();
            return;
        }

        raf.readLine();//stream

        mXenStart = raf.getFilePointer();
        // Rejects a negative length or one larger than what remains; for example Length 1000 with
        // 600 bytes after "stream" marks tampered.
        if (mEncryptedLength < 0 || mEncryptedLength > raf.length() - mXenStart) {
            mTampered = true;
            raf.close();
            return;
        }
        raf.seek(mXenStart + mEncryptedLength);

        // Skips the endstream line and any others until endobj.
        matchNextEndObj(raf);//endobj

        mMetaSectionOffset = raf.getFilePointer();

        // ========= .Meta object ==================
        raf.readLine();// obj
        line = raf.readLine();
        p = Pattern
                .compile("^<</Name \\(DellMeta\\)\\s?/KeyID \\((\\S+)\\)/HmacKeyID \\((\\S+)\\)/ContentHmac \\((\\S+)\\)/ProtectedHmac \\((\\S+)\\)/Watermark (\\S+)>>");
        m = p.matcher(line);

        if (m.matches()) {
            mEncKeyId = m.group(1);
            mHmacKeyId = m.group(2);
            mContentHmac = m.group(3);
            mProtectedHmac = m.group(4);
            // Boolean.parseBoolean yields true only for "true" in any case; any other text turns
            // the watermark off.
            mWatermark = Boolean.parseBoolean(m.group(5));
        } else {
            mTampered = true;
            raf.close();
            return;
        }

        raf.readLine(); // endobj


        mDellAuditSectionIndex = raf.getFilePointer();

        // ========= .Audit object ==================
        raf.readLine(); // obj
        line = raf.readLine();
        p = Pattern.compile("^<</Name \\(DellAudit\\)\\s?/Length (\\S+)/Filter\\s?/\\S+>>");
        m = p.matcher(line);
        int auditSectionLength = 0;
        if (m.matches()) {
            // The length may be written in parentheses, so they are stripped before parsing.
            String len_group = m.group(1).replace("(", "").replace(")", "");
            try {
                auditSectionLength = Integer.parseInt(len_group);
            } catch (NumberFormatException e) {
                mTampered = true;
                raf.close();
                return;
            }
        } else {
            mTampered = true;
            raf.close();
            return;
        }

        raf.readLine();//stream
        if (auditSectionLength > raf.length() - raf.getFilePointer()) {
            mTampered = true;
            raf.close();
            return;
        }
        // With a zero length no seek happens and matchNextEndObj scans on directly from after
        // "stream".
        if (auditSectionLength > 0) {
            long skip = raf.getFilePointer() + auditSectionLength;
            raf.seek(skip);
        }
        matchNextEndObj(raf);//endobj

        mDellEntrySectionIndex = raf.getFilePointer();

        // Meta bytes span from the Meta object start to the Audit object start.
        mMetaSectionBytes = new byte[(int) (mDellAuditSectionIndex - mMetaSectionOffset)];

        raf.seek(mProtectedSectionOffset);
        raf.read(mVersioningSectionBytes);

        raf.seek(mMetaSectionOffset);
        raf.read(mMetaSectionBytes);

        raf.close();

        try {
            // The stream opens on the whole file and is told where the payload begins.
            mXenFis = new XenFileInputStream(new FileInputStream(tempFile), mXenStart);
            return;
        } catch (KeyException e) {
            // Reports the key id carried by the exception through getEncryptionKeyId, replacing
            // the one from the Meta object.
            mEncKeyId = e.getKeyId();
        } catch (Throwable e) {
            // any other failure marks the document as tampered below
        }
        mTampered = true;
        // The temp copy is removed at once because no stream will use it.
        deleteTempFile();
    }

    private void deleteTempFile() {
        if (!mFilePath.equals(mTempFilePath)) {
            //Only delete the temp file if it is a copy of the original
            File file = new File(mTempFilePath);
            file.delete();
        }
    }

    /**
     * Reads forward line by line until a line equal to "endobj" or "%%EOF"; reaching end of file
     * closes raf and throws.
     */
    private void matchNextEndObj(RandomAccessFile raf) throws IOException {
        while (true) {
            String line = raf.readLine();
            if (line == null) {
                raf.close();
                throw new IOException("Unable to initialize");
            }
            if (line.equalsIgnoreCase("%%EOF")) {
                return;
            }

            // matches() needs the whole line, so "endobj" followed by trailing text does not
            // count.
            Pattern p = Pattern.compile("^endobj");
            Matcher m = p.matcher(line);
            if (m.matches()) {
                return;
            }
        }
    }

    @Override
    public int available() throws IOException {
        return mXenFis.available();
    }

    @Override
    public int read() throws IOException {
        return mXenFis.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return mXenFis.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mXenFis.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // When tampered there is no mXenFis to close.
        if (!mTampered) {
            mXenFis.close();
        }
        super.close();
        deleteTempFile();
    }

    @Override
    public int getXenContentLength() {
        return mXenFis.getXenContentLength();
    }

    @Override
    public boolean isWatermarkEnabled() {
        return mWatermark;
    }

    @Override
    public String getEncryptionKeyId() {
        return mEncKeyId;
    }

    @Override
    public String getHmacKeyId() {
        return mHmacKeyId;
    }

    @Override
    public boolean isDocumentVersion20() {
        // Tampered documents answer true without touching the null mXenFis.
        return mTampered || mXenFis.isDocumentVersion20();
    }

    public String getFilePath() {
        return mFilePath;
    }

    String getInternalHmac() {
        return mProtectedHmac;
    }

    /**
     * Writes the Versioning and Encrypted objects unchanged, then protectedContent in place of the
     * old Meta object, then the old Audit object. It returns the Base64 HMAC over versioning, new
     * protected content and audit, the same layout checked by the meta HMAC. It uses the key
     * stored by validateHmac.
     */
    String copyProtectedDataWithHmac(OutputStream os, byte[] protectedContent) throws IOException {
        String protectedHmac;
        InputStream is = new FileInputStream(mTempFilePath);
        // copyLarge skips to the protected offset and copies up to the Meta start, leaving the
        // stream at mMetaSectionOffset.
        IOUtils.copyLarge(is, os, mProtectedSectionOffset, mMetaSectionOffset - mProtectedSectionOffset);
        os.write(protectedContent);

        // Moves past the old Meta bytes so the stream lands at the Audit object.
        is.skip(mMetaSectionBytes.length);

        int auditSectionLength = (int) (mDellEntrySectionIndex - mDellAuditSectionIndex);
        byte[] auditSectionBytes = new byte[auditSectionLength];
        // Fills the buffer in chunks of at most 8 KiB; for 20000 bytes, full reads take 8192, 8192
        // and 3616. End of stream before it is full throws EOFException.
        for (int p = auditSectionLength; p > 0; ) {
            int off = auditSectionLength - p;
            int len = p <= 8 * 1024 ? p : 8 * 1024;
            int n = is.read(auditSectionBytes, off, len);
            if (n < 0) {
                IOUtils.closeQuietly(is);
                throw new EOFException();
            }
            p -= n;
        }
        IOUtils.closeQuietly(is);

        os.write(auditSectionBytes);

        HmacSha256Utils hmac = new HmacSha256Utils(mHmacKeyData);

        hmac.reset();
        hmac.update(mVersioningSectionBytes);
        hmac.update(protectedContent);
        hmac.update(auditSectionBytes);
        byte[] bytes = hmac.doFinal();

        protectedHmac = Base64.encodeToString(bytes, Base64.NO_WRAP);

        return protectedHmac;
    }

    /**
     * Runs three HMAC checks in order and returns on the first mismatch: meta gives 50025,
     * encrypted section 50024, content 50023. A tampered document or any exception gives 50026.
     */
    public Response validateHmac(byte[] hmacKeyData, boolean repair, Class<? extends InputStream> streamClass) {
        RandomAccessFile raf = null;
        if (mTampered) {
            return new Response(50026);
        }

        try {
            // Stored for later use by copyProtectedDataWithHmac.
            mHmacKeyData = hmacKeyData;

            raf = new RandomAccessFile(mTempFilePath, "r");

            HmacSha256Utils hmac = new HmacSha256Utils(mHmacKeyData);
            // Verify meta Hmac (versioning, meta and audit sections)
            hmac.update(mVersioningSectionBytes);
            hmac.update(mMetaSectionBytes);
            // The audit bytes are hashed straight from the file, not cached, using the bounds
            // found in init.
            raf.seek(mDellAuditSectionIndex);
            hmac.update(raf, mDellEntrySectionIndex - mDellAuditSectionIndex);
            byte[] bytes = hmac.doFinal();
            String receivedHmac = Base64.encodeToString(bytes, Base64.NO_WRAP);

            // Base64 strings are compared ignoring case.
            if (!mMetaHmac.equalsIgnoreCase(receivedHmac)) {
                return new Response(50025);
            }

            // Verify encrypted section Hmac
            hmac.reset();
            raf.seek(mEncryptedSectionOffset);
            // Covers only the Encrypted object, from its header through its endobj.
            hmac.update(raf, mMetaSectionOffset - mEncryptedSectionOffset);
            bytes = hmac.doFinal();
            receivedHmac = Base64.encodeToString(bytes, Base64.NO_WRAP);

            if (!mProtectedHmac.equalsIgnoreCase(receivedHmac)) {
                return new Response(50024);
            }

            // Verify content Hmac (data before the protected section)
            hmac.reset();
            raf.seek(0);
            // Covers everything before the protected section, the ordinary PDF content.
            hmac.update(raf, mProtectedSectionOffset);
            bytes = hmac.doFinal();
            receivedHmac = Base64.encodeToString(bytes, Base64.NO_WRAP);

            if (!mContentHmac.equalsIgnoreCase(receivedHmac)) {
                Response resp = new Response(50023);

                // Repair is attempted only on a content mismatch, and the mismatch response is
                // returned either way.
                if (repair) {
                    PdfFileOutputStream.repairWrapper(this, mFilePath, streamClass);
                }
                return resp;
            }
        } catch (Exception e) {
            return new Response(50026);
        } finally {
            IOUtils.closeQuietly(raf);
        }

        // All three HMACs matched.
        return new Response(true, null);
    }
}
