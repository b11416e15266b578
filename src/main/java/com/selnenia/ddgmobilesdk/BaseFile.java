package com.selnenia.ddgmobilesdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file the SDK reads or writes, with what determineFileType found it to be: a XEN file (".xen"),
 * a BFP file (XEN content under its own name), an NGDS wrapper (an Office document in a POD zip,
 * or a PDF v2.0 wrapper), or a plain file. The stream classes are those of the caller's
 * CipherClass; null means plain file streams.
 */
class BaseFile {
    String filePath;
    String keyId;

    Class inputStreamClass;
    Class outputStreamClass;

    InputStream inputStream;
    OutputStream outputStream;

    boolean isXen;
    boolean isBfp;
    boolean isNgds;
    boolean isPdf;
    boolean isMacro;
    boolean isOfficeFile;
    boolean isWatermarkEnabled;
    boolean isUpgrade;

    BaseFile(String filePath, Class inputStreamClass) {
        this.filePath = filePath;
        this.inputStreamClass = inputStreamClass;
    }

    /**
     * Copies the path, stream classes and type of another file, not its streams.
     */
    BaseFile(BaseFile other) {
        this.filePath = other.filePath;
        this.keyId = other.keyId;
        this.inputStreamClass = other.inputStreamClass;
        this.outputStreamClass = other.outputStreamClass;
        this.isXen = other.isXen;
        this.isBfp = other.isBfp;
        this.isNgds = other.isNgds;
        this.isPdf = other.isPdf;
        this.isMacro = other.isMacro;
        this.isOfficeFile = other.isOfficeFile;
        this.isWatermarkEnabled = other.isWatermarkEnabled;
    }

    void determineFileType() {
        determineFileType(false);
    }

    /**
     * Sets the type flags from the name and the content. With withKeyId, keyId is also read: the
     * document's encryption key id, or null for a plain file.
     */
    void determineFileType(boolean withKeyId) {
        String name = SdkUtils.getActualFileNameOfXenFile(filePath);
        int dot = name.lastIndexOf('.');
        String extension = dot > -1 ? name.substring(dot) : "";

        isXen = SdkUtils.isXenFile(filePath);
        isPdf = SdkUtils.isPdfFile(filePath);
        isMacro = FileExt.isMacro(extension);
        isOfficeFile = FileExt.isOfficeX(extension) || isMacro;
        isBfp = false;
        isNgds = false;

        if (!isXen) {
            isBfp = TransformedFileHeader.isBfp(readHeader());
            if (!isBfp && SdkUtils.isNgdsCompatibleType(filePath)) {
                if (isPdf) {
                    isNgds = SdkUtils.isProtectedPdf(filePath, inputStreamClass);
                } else {
                    InputStream is = DdgUtils.getInputStream(this);
                    isNgds = is != null && SdkUtils.isPodFile(is);
                    IOUtils.closeQuietly(is);
                }
            }
        }

        if (withKeyId) {
            keyId = null;
            if (isNgds && isPdf) {
                try (PdfFileInputStream pdf = new PdfFileInputStream(filePath, inputStreamClass)) {
                    keyId = pdf.getEncryptionKeyId();
                } catch (IOException e) {
                    AppLogger.errorLog("BaseFile", e.getMessage());
                }
            } else if (isProtected()) {
                keyId = SdkFileManagerInternal.extractKeyId(this);
            }
        }
    }

    private byte[] readHeader() {
        InputStream is = DdgUtils.getInputStream(this);
        if (is == null) {
            return new byte[0];
        }
        try {
            byte[] header = new byte[4];
            return IOUtils.read(is, header) == header.length ? header : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    boolean isProtected() {
        return isXen || isBfp || isNgds;
    }

    /**
     * The stream that saves this (opened) document to path. Into a protected location the
     * content is protected as the document was, under its own encryption key; for Save as
     * (upgrade), for an export and for a plain document it gets a new key, as writeFile would
     * protect it. Elsewhere it is written plain.
     */
    OutputStream getOutputStreamToUpdate(String path, Class outStreamClass, boolean protectedLocation,
                                         boolean upgrade, boolean export) throws IOException {
        isUpgrade = upgrade;
        if (!protectedLocation) {
            return DdgUtils.getOutputStream(path, outStreamClass);
        }

        String encKeyId = (inputStream instanceof BaseInputStream)
                ? ((BaseInputStream) inputStream).getEncryptionKeyId() : null;
        boolean sameKey = encKeyId != null && !upgrade && !export;

        if (isNgds) {
            if (isPdf || SdkUtils.isPdfFile(path)) {
                return new PdfFileOutputStream(path, outStreamClass, sameKey ? encKeyId : null);
            }
            if (sameKey && inputStream instanceof PodFileInputStream) {
                return new PodFileOutputStream(path, outStreamClass, encKeyId, retrieveKeyData(encKeyId),
                        ((PodFileInputStream) inputStream).getNgdsExtractedWrapper());
            }
            return new PodFileOutputStream(path, outStreamClass);
        }
        if (isXen || isBfp) {
            if (sameKey) {
                return new XenFileOutputStream(path, outStreamClass, encKeyId, null, true, isXen, false);
            }
            return isBfp ? new BfpFileOutputStream(path, outStreamClass) : new XenFileOutputStream(path, outStreamClass, true);
        }

        DdgMobilePolicy.NgdsMasterSwitch masterSwitch = DdgMobilePolicy.getNgdsMasterSwitch();
        boolean ngdsOn = masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.NGDS || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH;
        if (ngdsOn && SdkUtils.isPdfFile(path)) {
            return new PdfFileOutputStream(path, outStreamClass, null);
        }
        if (ngdsOn && SdkUtils.isNgdsCompatibleType(path)) {
            return new PodFileOutputStream(path, outStreamClass);
        }
        if (SdkUtils.isBfpCompatibleType(path)) {
            return new BfpFileOutputStream(path, outStreamClass);
        }
        if (masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
            return new XenFileOutputStream(path, outStreamClass, true);
        }
        return DdgUtils.getOutputStream(path, outStreamClass);
    }

    private static byte[] retrieveKeyData(String keyId) throws IOException {
        Response response = SdkSession.getSdkSession().getApiProvider().retrieveKey(keyId);
        if (!response.isSuccess()) {
            throw new IOException("Unable to initialize");
        }
        return (byte[]) response.getResponseData();
    }
}
