/*
 * Writes an encrypted container file. The constructors resolve a key: given directly, fetched by
 * key id, or taken from the pooled keys. encryptToFile then writes a little-endian header that
 * ends with the encrypted file name and is padded to a 512-byte boundary. The write methods buffer
 * plaintext into 512-byte blocks, each AES-CBC encrypted with its own counter-based IV, and close
 * encrypts the zero-padded tail, patches the plaintext length into the header, copies a staged
 * file to its destination stream and may send an audit entry. Writers must finish with close,
 * since the length patch and the copy happen only there. upgradeXen and getUpgradedHeader rewrite
 * existing files or headers to version 2.0.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Class that can be used to create encrypted xen file using file output stream.
 */
class XenFileOutputStream extends BaseOutputStream
{
    private static final String TAG = XenFileOutputStream.class.getSimpleName();

    private String mFilePath;
    private OutputStream mOutputStream;
    /**
     * Count of plaintext bytes held in mPendingBytes that do not yet form a full block; write
     * keeps it within 0..511 between calls.
     */
    private int mPendingOffset;
    /**
     * Allocated on first partial write; a block is encrypted as soon as it reaches 512 bytes, so
     * it never stays full across calls.
     */
    private byte[] mPendingBytes;

    /**
     * Plaintext bytes encrypted so far; close subtracts its zero padding so the length patched
     * into the header is the caller's byte count.
     */
    private int mTotalBytesWritten;
    /**
     * Set by close to the encrypted length including tail padding; zero until then.
     */
    private int mTotalSize;

    private String mKeyId;
    /**
     * Position of the 8-byte length field: 20 is the first byte after five 4-byte header fields.
     * encryptToFile shifts it by the existing file length when appending.
     */
    private int mFileLengthEntryOffset = 20;
    /**
     * Counter that seeds each block IV; it starts at 1 and grows by one per encrypted block, so
     * blocks use seeds 1, 2, 3 and so on.
     */
    private int mIvValue = 1;
    private byte[] mKeyData;
    private boolean mIsStandalone;
    private boolean mIsNew;
    private long mStartTime;

    /**
     * Random folder under the work directory that holds the encrypted file while it is staged for
     * another stream class; close deletes it after the copy.
     */
    private File mTempXenFolder;
    /**
     * Destination path used for the final copy and the audit log; it gains .xen whenever mFilePath
     * does.
     */
    private String mOriginalFilePath;
    private Class mOutStreamClass;

    //TODO: Refactor implementation.
    XenFileOutputStream(String fileName,Class outStreamClass, String keyId, byte[] keyData, boolean isStandalone,
            boolean isPreserveLength) throws IOException
    {
        // Fields are reset to their defaults, then the audit start time is read from the server
        // clock.
        mPendingBytes = null;
        mTotalBytesWritten = 0;
        mKeyData = null;
        mIsStandalone = false;
        mIsNew = false;
        mStartTime = 0;
        mStartTime = GMTServerTime.getInstance().getCurrentTime();

        // Passes true for isXenExtRequired, so a name without .xen gets the extension unless
        // isPreserveLength is set.
        boolean status = encryptToFile(fileName, outStreamClass, keyId, keyData, isStandalone, true, isPreserveLength);
        if (!status)
        {
            throw new IOException("Unable to initialize");
        }
    }

    /**
     * Lets the caller choose whether .xen is appended; keyData may be null, in which case
     * encryptToFile fetches the key for keyId from the API provider.
     */
    XenFileOutputStream(String fileName,Class outStreamClass, String keyId, byte[] keyData, boolean isStandalone,
            boolean isXenExtRequired, boolean isPreserveLength) throws IOException
    {
        mPendingBytes = null;
        mTotalBytesWritten = 0;
        mKeyData = null;
        mIsStandalone = false;
        mIsNew = false;
        mStartTime = 0;
        mStartTime = GMTServerTime.getInstance().getCurrentTime();

        boolean status = encryptToFile(fileName, outStreamClass, keyId, keyData, isStandalone, isXenExtRequired, isPreserveLength);
        if (!status)
        {
            throw new IOException("Unable to initialize");
        }
    }

    /**
     * Opens a new file with a pooled key; setting mIsNew makes close log XEN_NEW rather than
     * XEN_MODIFIED for standalone files.
     */
    XenFileOutputStream(String fileName,Class outStreamClass, boolean isStandalone) throws IOException
    {
        mPendingBytes = null;
        mTotalBytesWritten = 0;
        mKeyData = null;
        mIsStandalone = false;
        mIsNew = false;
        mStartTime = 0;
        mStartTime = GMTServerTime.getInstance().getCurrentTime();
        mIsNew = true;
        init(fileName, outStreamClass, isStandalone, true);
    }

    /**
     * Same as the previous constructor, but the caller decides whether .xen is appended.
     */
    XenFileOutputStream(String fileName,Class outStreamClass, boolean isStandalone, boolean isXenRequired) throws IOException
    {
        mPendingBytes = null;
        mTotalBytesWritten = 0;
        mKeyData = null;
        mIsStandalone = false;
        mIsNew = false;
        mStartTime = 0;
        mStartTime = GMTServerTime.getInstance().getCurrentTime();
        mIsNew = true;
        init(fileName, outStreamClass, isStandalone, isXenRequired);
    }

    @Override
    public String getAbsolutePath()
    {
        // Returns the destination path, including any added .xen, rather than the staging path.
        return mOriginalFilePath;
    }

    @Override
    public String getEncryptionKeyId()
    {
        return mKeyId;
    }

    /**
     * Takes one key from the pool and throws if none is available. If encryptToFile fails, the
     * same key is put back with its expiry before the exception is rethrown, so a failed open does
     * not consume a pooled key.
     */
    private void init(String fileName,Class outStreamClass, boolean isStandalone, boolean isXenRequired) throws IOException
    {
        SdkSession sdkSession = SdkSession.getSdkSession();

        KeyDetails keyDetails = sdkSession.getKeyProvider().getKeyFromPooledKeys();
        if (keyDetails == null)
        {
            throw new IOException("Unable to initialize");
        }

        try
        {
            boolean status = encryptToFile(fileName, outStreamClass, keyDetails.keyId, keyDetails.keyData, isStandalone, isXenRequired, false);
            if (!status)
            {
                throw new IOException("Unable to initialize");
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            sdkSession.getKeyProvider().addKeyToKeypool(keyDetails.keyId, keyDetails.keyData, keyDetails.keyExpiry);
            throw ex;
        }
    }

    /**
     * Decides where encryptToFile writes. A null outStreamClass or FileInputStream.class keeps the
     * given path. Any other class redirects the write to a file of the same name in a new random
     * folder under the work directory, which close later copies to the real destination. The
     * caller's path is recorded in mOriginalFilePath either way.
     */
    private String manageOutputStream(String filePath, Class outStreamClass)
    {
        mOriginalFilePath = filePath;
        if (outStreamClass == null || FileInputStream.class.equals(outStreamClass))
        {
            mOutStreamClass = null;
        }
        else
        {
            mOutStreamClass = outStreamClass;
            mTempXenFolder = new File(SdkSession.getNgdsWorkDir(), UUID.randomUUID().toString());
            mTempXenFolder.mkdirs();
            File f = new File(filePath);
            filePath = new File(mTempXenFolder, f.getName()).getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Writes the header in a fixed order: the 4-byte fields, the 8-byte length placeholder, the
     * name-length fields, the enterprise and key UUIDs, the encrypted name, then zero padding. Any
     * failure closes the stream and returns false, and the constructors turn that into an
     * IOException.
     */
    @SuppressWarnings("resource")
    private boolean encryptToFile(String filePath, Class outStreamClass, String keyId, byte[] keyData, boolean isStandalone, boolean isXenExtRequired, boolean isPreserveLength)
    {
        String absolutePath = manageOutputStream(filePath, outStreamClass);
        File file = new File(absolutePath);

        String name;
        this.mIsStandalone = isStandalone;
        // When the name already ends in .xen (any case), the stored name comes from SdkUtils and
        // no extension is added.
        if (absolutePath.toLowerCase().endsWith(".xen"))
        {
            name = SdkUtils.getActualFileNameOfXenFile(file.getName());
        }
        else
        {
            name = file.getName();
            // In append mode the header starts at the old end of the file, so the length field
            // moves by the existing length; no .xen is added in that case.
            if (isPreserveLength)
                mFileLengthEntryOffset = (int)(mFileLengthEntryOffset + file.length());
            else if (isXenExtRequired)
            {
                absolutePath = absolutePath + ".xen";
                mOriginalFilePath = mOriginalFilePath + ".xen";
            }
        }
        mFilePath = absolutePath;
        mKeyId = keyId;

        try
        {
            SdkSession sdkSession = SdkSession.getSdkSession();
            BaseApiProvider apiProvider = sdkSession.getApiProvider();
            // Without key data the key is fetched by id; an unsuccessful response returns false
            // before the output file is opened.
            if (keyData == null)
            {
                Response response = apiProvider.retrieveKey(keyId);
                if (response.isSuccess())
                {
                    mKeyData = (byte[]) response.getResponseData();
                }
                else
                {
                    return false;
                }
            }
            else
            {
                mKeyData = keyData;
            }

            Log.d(TAG, "Encrypting file using keyId " + keyId);
            // Every int header field is built big-endian and then reversed, so it lands on disk
            // little-endian.
            byte[] magic = intToByteArray(1181640024);
            reverseIntByteArray(magic);

            byte[] segmentId = intToByteArray(-337438363);
            reverseIntByteArray(segmentId);

            // 1 for standalone files, 2 otherwise; this field sits at offset 8, the same bytes
            // that updateFileHeader rewrites as the major version.
            byte[] fileType = intToByteArray(isStandalone ? 1 : 2);
            reverseIntByteArray(fileType);

            byte[] flags = intToByteArray(0);
            reverseIntByteArray(flags);

            // The name length is counted as two bytes per char and rounded up to a multiple of 32;
            // the header (0x50 fixed bytes plus the name) is then rounded up to a multiple of
            // 0x200. Example: a 10-char name gives encNameLen 20, paddedLen 32 and 0x50+32=112,
            // which rounds to 512.
            int encNameLen = name.length()*2;
            int paddedLen = encNameLen%32 == 0 ? encNameLen : encNameLen + 32 - encNameLen%32;
            int rawFileSize = 0x50 + paddedLen;
            if (rawFileSize%0x200 != 0)
                rawFileSize += 0x200 - rawFileSize%0x200;

            byte[] fileLength = intToByteArray(rawFileSize);
            reverseIntByteArray(fileLength);

            // Written as zero and patched by close with the plaintext length; it occupies bytes
            // 20–27, matching mFileLengthEntryOffset.
            byte[] dataOffset = longToByteArray(0);
            reverseLongByteArray(dataOffset);

            byte[] metaOffset = intToByteArray(0x30);
            reverseIntByteArray(metaOffset);

            byte[] metaDataLength = intToByteArray(0x40);
            reverseIntByteArray(metaDataLength);

            byte[] encryptFileNameLen = intToByteArray(encNameLen);
            reverseIntByteArray(encryptFileNameLen);

            byte[] paddedFileNameLen = intToByteArray(paddedLen);
            reverseIntByteArray(paddedFileNameLen);

            byte[] timestampLen = intToByteArray(0x50);
            reverseIntByteArray(timestampLen);

            // A malformed server id or keyId makes UUID.fromString throw, which the catch turns
            // into a false return.
            UUID oeUuId = UUID.fromString(apiProvider.getServerEntUid());
            byte[] entidmsb = longToByteArray(oeUuId.getMostSignificantBits());
            // Only the high half of each UUID is byte-swapped, in 4-, 2- and 2-byte groups; the
            // low half is written big-endian.
            reverseMSBByteArray(entidmsb);
            byte[] entidlsb = longToByteArray(oeUuId.getLeastSignificantBits());

            UUID keyUuid = UUID.fromString(keyId);
            byte[] keyIdmsb = longToByteArray(keyUuid.getMostSignificantBits());
            reverseMSBByteArray(keyIdmsb);
            byte[] keyIdlsb = longToByteArray(keyUuid.getLeastSignificantBits());

            File targetFile = new File(absolutePath);
            // Outside append mode, parent directories are created and any old file is removed, so
            // the header starts at byte 0.
            if(isPreserveLength == false)
            {
                FileUtils.forceMkdir(targetFile.getParentFile());
                if (targetFile.exists())
                {
                    targetFile.delete();
                }
            }

            mOutputStream = new FileOutputStream(targetFile, isPreserveLength);
            mOutputStream.write(magic);
            mOutputStream.write(segmentId);
            mOutputStream.write(fileType);
            mOutputStream.write(flags);
            mOutputStream.write(fileLength);
            mOutputStream.write(dataOffset);
            mOutputStream.write(metaOffset);
            mOutputStream.write(metaDataLength);
            mOutputStream.write(encryptFileNameLen);
            mOutputStream.write(paddedFileNameLen);
            mOutputStream.write(timestampLen);

            mOutputStream.write(entidmsb);
            mOutputStream.write(entidlsb);
            mOutputStream.write(keyIdmsb);
            mOutputStream.write(keyIdlsb);

            // The name's bytes in the default charset are sized to paddedLen by
            // SdkUtils.copyOfRange, then encrypted under XenFileInputStream.headerIV rather than a
            // counter IV.
            byte[] fileNameByteArr = name.getBytes(Charset.defaultCharset());
            fileNameByteArr = SdkUtils.copyOfRange(fileNameByteArr, 0, paddedLen);

            AesCbcEncryptDecrypt aesCbcEncryptDecrypt = new AesCbcEncryptDecrypt(this.mKeyData, XenFileInputStream.headerIV);
            aesCbcEncryptDecrypt.initCiphers();
            InputStream inputStream = new ByteArrayInputStream(fileNameByteArr);
            aesCbcEncryptDecrypt.cbcEncrypt(inputStream, mOutputStream);

            // Zero bytes fill the header up to rawFileSize; in the example above that is
            // 512-0x50-32 = 400 bytes.
            int pad = rawFileSize - 0x50 - paddedLen;
            byte[] padding = new byte[pad];
            mOutputStream.write(padding);

            return true;
        }
        catch (Exception e)
        {
            AppLogger.errorLog(TAG, e.getMessage());
            Log.d(TAG,"Exception caught : ",e);
            IOUtils.closeQuietly(mOutputStream);

            return false;
        }
    }

    /**
     * Buffers plaintext so every encrypted unit is a full 512-byte block, apart from the tail that
     * close handles. Example with 100 bytes pending and count 1000: 412 bytes complete the pending
     * block, which is encrypted; one 512-byte block is encrypted straight from buffer; the last 76
     * bytes are kept and mPendingOffset becomes 76.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException
    {
        if(buffer == null)
            return;

        try
        {
            if ((mPendingOffset + count) >= 512)
            {
                // mPendingOffset only becomes positive after mPendingBytes has been allocated
                // below, so the copy target exists here.
                if (mPendingOffset > 0)
                {
                    int usedSize = 512 - mPendingOffset;
                    System.arraycopy(buffer, offset, mPendingBytes, mPendingOffset, usedSize);
                    writeDataToStream(mPendingBytes);

                    offset += usedSize;
                    count -= usedSize;
                    mPendingOffset = 0;
                }

                for (; count >= 512; count -= 512)
                {
                    writeDataToStream(buffer, offset, 512);
                    offset += 512;
                }
            }

            // Input that ended exactly on a block boundary leaves nothing to keep.
            if (count == 0)
                return;

            if (mPendingBytes == null)
                mPendingBytes = new byte[512];

            System.arraycopy(buffer, offset, mPendingBytes, mPendingOffset, count);
            mPendingOffset += count;
        }
        catch (IOException ex1)
        {
            AppLogger.debugLog(TAG, ex1.getMessage());
            throw ex1;
        }
        catch (Exception ex)
        {
            AppLogger.debugLog(TAG, ex.getMessage());

            // Crypto and other unexpected failures run close, which encrypts what is pending and
            // patches the length, before being rethrown as IOException; a plain IOException
            // propagates without closing.
            close();
            throw new IOException(ex.getMessage());
        }
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        write(new byte[] {(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    /**
     * Encrypts count bytes as one CBC unit with a fresh cipher keyed by mKeyData and appends the
     * result to mOutputStream. The IV counter advances before encryption, so a failed block still
     * consumes its seed.
     */
    private void writeDataToStream(byte[] aesBuffer, int offset, int count) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException, BadPaddingException, ShortBufferException, IllegalBlockSizeException, IOException
    {
        AesCbcEncryptDecrypt aesCbcEncryptDecrypt = new AesCbcEncryptDecrypt(mKeyData, generateIV(mIvValue++));
        aesCbcEncryptDecrypt.initCiphers();
        InputStream inputStream = new ByteArrayInputStream(aesBuffer, offset, count);
        aesCbcEncryptDecrypt.cbcEncrypt(inputStream, mOutputStream);
        mTotalBytesWritten += count;
    }

    /**
     * Whole-array form of the method above; close uses it for the trimmed tail block.
     */
    private void writeDataToStream(byte[] aesBuffer) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException, BadPaddingException, ShortBufferException, IllegalBlockSizeException, IOException
    {
        AesCbcEncryptDecrypt aesCbcEncryptDecrypt = new AesCbcEncryptDecrypt(mKeyData, generateIV(mIvValue++));
        aesCbcEncryptDecrypt.initCiphers();
        InputStream inputStream = new ByteArrayInputStream(aesBuffer);
        aesCbcEncryptDecrypt.cbcEncrypt(inputStream, mOutputStream);
        mTotalBytesWritten += aesBuffer.length;
    }

    /**
     * Finishes the file in order: tail block, stream close, length patch, optional copy to the
     * staged destination, then the audit entry. Exceptions other than IOException are rethrown as
     * IOException.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            // A second close returns here, because the first pass sets mOutputStream to null
            // before patching the header.
            if (mOutputStream == null)
                return;

            if (mPendingOffset > 0)
            {
                // The tail is zero-padded to a multiple of 32. Example: 76 pending bytes give
                // paddingSize 20, so 96 bytes are encrypted; mTotalSize includes all 96, while the
                // recorded length grows by only 76.
                int paddingSize = mPendingOffset%32 == 0 ? 0 : (32 - (mPendingOffset%32));

                for(int i = 0; i < paddingSize; i++)
                    mPendingBytes[mPendingOffset++] = (byte) 0;

                writeDataToStream(SdkUtils.copyOfRange(mPendingBytes, 0, mPendingOffset));
                mTotalSize = mTotalBytesWritten;
                mTotalBytesWritten -= paddingSize;
            }
            else
            {
                mTotalSize = mTotalBytesWritten;
            }

            // The data stream must be flushed and closed before RandomAccessFile reopens the file,
            // so that all bytes are on disk.
            mOutputStream.flush();
            mOutputStream.close();
            mOutputStream = null;

            // The length is made little-endian and only its first 7 bytes are written, leaving the
            // eighth byte of the field as written (zero).
            byte[] lengthBytes = longToByteArray(mTotalBytesWritten);
            reverseLongByteArray(lengthBytes);

            //Update file length.
            File xenTempFile = new File(mFilePath);
            RandomAccessFile randomAccessFile1 = new RandomAccessFile(xenTempFile, "rw");
            randomAccessFile1.seek(mFileLengthEntryOffset);
            randomAccessFile1.write(lengthBytes, 0, 7);
            randomAccessFile1.close();

            // A staged file is copied to the stream DdgUtils opens for the destination, and the
            // temporary folder is deleted even if the copy fails.
            if (mOutStreamClass != null)
            {
                OutputStream outputStream = null;
                InputStream inputStream = null;
                try
                {
                    outputStream = DdgUtils.getOutputStream(mOriginalFilePath, mOutStreamClass);
                    inputStream = new FileInputStream(xenTempFile);
                    IOUtils.copy(inputStream, outputStream);
                    outputStream.flush();
                }
                finally
                {
                    IOUtils.closeQuietly(outputStream);
                    IOUtils.closeQuietly(inputStream);
                    FileUtils.deleteQuietly(mTempXenFolder);
                }
            }

            // Only standalone files are audited: XEN_NEW for files opened with a pooled key,
            // XEN_MODIFIED for files opened with a given key id.
            if (mIsStandalone)
                AuditLog.sendAuditLog(mIsNew ? AuditLog.AuditLogType.XEN_NEW : AuditLog.AuditLogType.XEN_MODIFIED, new File(mOriginalFilePath), mKeyId, mStartTime);
        }
        catch (IOException ex1)
        {
            AppLogger.errorLog(TAG, ex1.getMessage());
            Log.d(TAG,"Exception caught : ",ex1);
            throw ex1;
        }
        catch (Exception ex)
        {
            AppLogger.errorLog(TAG, ex.getMessage());
            Log.d(TAG,"Exception caught : ",ex);
            throw new IOException(ex.getMessage());
        }
        finally
        {
            // Covers exceptions thrown before mOutputStream was set to null.
            IOUtils.closeQuietly(mOutputStream);
        }
    }

    /**
     * Overwrites bytes 8–15 of an existing file with the 2.0 version fields; errors are logged and
     * not rethrown.
     */
    private static void updateFileHeader(File targetFile)
    {
        try
        {
            RandomAccessFile randomAccessFile = new RandomAccessFile(targetFile, "rw");
            randomAccessFile.seek(8);
            randomAccessFile.write(getV20MajorVersionByteArray(), 0, 4);
            randomAccessFile.write(getV20MinorVersionByteArray(), 0, 4);
            randomAccessFile.close();
        }
        catch (Exception ex)
        {
            AppLogger.errorLog(TAG, ex.getMessage());
            Log.d(TAG,"Exception caught : ",ex);
        }
    }

    /**
     * Little-endian 2, the same four bytes the header holds for a non-standalone file type.
     */
    private static byte[] getV20MajorVersionByteArray() throws IOException
    {
        byte[] majorVersion = intToByteArray(2);
        reverseIntByteArray(majorVersion);

        return majorVersion;
    }

    private static byte[] getV20MinorVersionByteArray() throws IOException
    {
        byte[] minorVersion = intToByteArray(0);
        reverseIntByteArray(minorVersion);

        return minorVersion;
    }

    /**
     * Brings an existing file to version 2.0. Without the audit-trail policy, only the version
     * bytes are patched. Otherwise the file is decrypted and extracted; if it lacks a valid
     * customXml audit trail, one is generated, and the folder is re-zipped and re-encrypted in
     * place under the same key id. Errors are logged, not thrown, and temporary files and the
     * extracted folder are removed in every case.
     */
    public static void upgradeXen(File targetFile)
    {
        String extractedDir = null;
        File targetTempFile = null;
        File originalFile = null;
        XenFileInputStream inputStream = null;
        FileInputStream fileInputStream = null;
        XenFileOutputStream outputStream = null;
        try
        {
            SdkSession sdkSession = SdkSession.getSdkSession();
            if (!sdkSession.getPolicyProvider().isAuditTrailEnabled())
            {
                updateFileHeader(targetFile);

                return;
            }

            inputStream = new XenFileInputStream(new FileInputStream(targetFile));
            extractedDir = NgdsWrapperHelper.extractNgdsFile(inputStream).getExtractedDirPath();
            String customXmlStr = extractedDir + File.separator + "customXml";

            File tempCustomXmlFile = new File(customXmlStr);
            AuditTrail.AuditTrailFileInfo fileInfo = null;
            if (tempCustomXmlFile.exists())
            {
                fileInfo = AuditTrail.getAuditTrailFileInfo(customXmlStr, "dummy", "dummy");
                if (fileInfo.isValidAuditTrail())
                {
                    updateFileHeader(targetFile);
                    return;
                }
            }

            // fileInfo is null when customXml was missing; otherwise its traversed item is carried
            // into the regenerated structure.
            AuditTrail.generateCustomXmlStructure(extractedDir,
                    (fileInfo == null) ? null : fileInfo.getUpdatedTraversedItem(), false);

            targetTempFile = new File(SdkSession.getNgdsWorkDir(), new Date().toString() + ".tmp");
            NgdsWrapperHelper.zipExtractedDir(extractedDir, targetTempFile, null);

            // The original is moved aside, not deleted, so that a failure below can put it back.
            originalFile = new File(targetTempFile.getPath() + ".orig");
            FileUtils.moveFile(targetFile, originalFile);
            fileInputStream = new FileInputStream(targetTempFile);

            // Null keyData makes encryptToFile fetch the key by id; isStandalone false means file
            // type 2 and no audit entry; the last false disables append mode. This constructor
            // also adds .xen if targetFile's name lacks it.
            outputStream = new XenFileOutputStream(
                    targetFile.getAbsolutePath(),
                    null,
                    inputStream.getEncryptionKeyId(),
                    null,
                    false,
                    false);

            IOUtils.copy(fileInputStream, outputStream);
            outputStream.flush();
            outputStream.close();

            IOUtils.closeQuietly(fileInputStream);
        }
        catch (Exception e)
        {
            AppLogger.errorLog(TAG, e.getMessage());
            Log.d(TAG,"Exception caught : ",e);
            // Restoring happens only after the original was moved aside: the partial output is
            // closed and deleted, and the original is renamed back.
            if (originalFile != null && originalFile.exists())
            {
                IOUtils.closeQuietly(outputStream);
                FileUtils.deleteQuietly(targetFile);
                originalFile.renameTo(targetFile);
            }
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(outputStream);
            // On success the .orig copy is deleted here; after a restore that path no longer
            // exists.
            FileUtils.deleteQuietly(targetTempFile);
            FileUtils.deleteQuietly(originalFile);

            if (extractedDir != null)
                FileUtils.deleteQuietly(new File(extractedDir));
        }
    }

    /**
     * In-memory form of updateFileHeader: the caller's buffer must hold at least 16 bytes and
     * receives the version fields at 0x8 and 0xc.
     */
    public static void getUpgradedHeader(byte[] xenFileHeader) throws IOException
    {
        // Change version to 2.0
        System.arraycopy(getV20MajorVersionByteArray(), 0, xenFileHeader, 0x8, 4);
        System.arraycopy(getV20MinorVersionByteArray(), 0, xenFileHeader, 0xc, 4);
    }

    /**
     * Meaningful after close: mTotalSize (the padded encrypted length) plus a fixed 0x200 for the
     * header; before close it returns 0x200.
     */
    int getTotalFileLength()
    {
        return mTotalSize + 0x200;
    }

    /**
     * Follows the platform's native byte order, unlike intToByteArray, so the IVs depend on the
     * device's endianness.
     */
    private static final byte[] intToByteArrayOfEncryption(int value)
    {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)} : new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Fills a 16-byte IV with the four bytes of seed repeated four times; on a little-endian
     * device, seed 1 gives 01 00 00 00 repeated.
     */
    private static byte[] generateIV(int seed)
    {
        byte[] changingValue = intToByteArrayOfEncryption(seed);
        byte[] iv = new byte[16];
        int i = 0;

        while(i < 4)
        {
            byte ivIndex = 0;
            int changingValueLength = changingValue.length;
            for(int j = 0; j < changingValueLength; ++j)
            {
                iv[i*4 + ivIndex] = changingValue[j];
                ++ivIndex;
            }
            ++i;
        }
        return iv;

    }

    /**
     * Big-endian, most significant byte first: 0x50 becomes 00 00 00 50, which reverseIntByteArray
     * turns into 50 00 00 00.
     */
    private static byte[] intToByteArray(int value)
    {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++)
        {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    /**
     * Big-endian 8-byte form of value, later reversed or group-swapped by the callers.
     */
    private static byte[] longToByteArray(long value)
    {
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++)
        {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    /**
     * Reverses the array in place; on 4 bytes it turns intToByteArray output into little-endian.
     */
    private static void reverseIntByteArray(byte[] array)
    {
        if (array == null)
        {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Same in-place reversal, used for 8-byte values.
     */
    private static void reverseLongByteArray(byte[] array)
    {
        if (array == null)
        {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Swaps bytes within groups 0–3, 4–5 and 6–7: 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55
     * 44 77 66. The index bounds assume an 8-byte array.
     */
    private static void reverseMSBByteArray(byte[] array)
    {
        if (array == null)
        {
            return;
        }
        int i2 = 0;
        int j2 = array.length/2 - 1;
        byte tmp2;
        while (j2 > i2)
        {
            tmp2 = array[j2];
            array[j2] = array[i2];
            array[i2] = tmp2;
            j2--;
            i2++;
        }
        i2 = 4;
        j2 = array.length - 3;
        while (j2 > i2)
        {
            tmp2 = array[j2];
            array[j2] = array[i2];
            array[i2] = tmp2;
            j2--;
            i2++;
        }
        i2 = 6;
        j2 = array.length-1;
        while (j2 > i2)
        {
            tmp2 = array[j2];
            array[j2] = array[i2];
            array[i2] = tmp2;
            j2--;
            i2++;
        }
    }

}
