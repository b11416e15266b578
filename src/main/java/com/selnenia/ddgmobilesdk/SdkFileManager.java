/*
 * Copies a file into a destination directory for the SDK. When asked, it wraps a plain file into a
 * protected output (NGDS through the Pod or Pdf streams, BFP, or a .xen file) or upgrades a
 * version 1.0 xen file into an NGDS package. It then registers the result in FileDescriptorMap and
 * returns a descriptor. writeFile and writeTempFile follow the same path: check arguments and
 * session, poll policy, detect the file type, pick the destination with getDestFilePathToWrite,
 * choose the format, copy through copyAndClose, and register. Read and permission calls pass
 * straight to SdkFileManagerInternal, and openUpdateStream hands out a stream for one entry of an
 * already registered file.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class SdkFileManager {
    private static String TAG = "SdkFileManager";

    private SdkFileManager() {
    }

    /**
     * Builds the absolute output path for fileName. With an empty or null destFilePath the file
     * goes into a directory from DdgUtils.createTempDir(). Otherwise it goes into destFilePath
     * unless a file of that name already exists there. For example, with dest "/out" and name
     * "a.pdf", an existing "/out/a.pdf" sends the result to <createTempDir()>/a.pdf, so an
     * existing file is not replaced.
     */
    private static String getDestFilePathToWrite(String destFilePath, String fileName) throws IOException {
        File outputFile;
        if (SdkUtils.isEmptyOrNull(destFilePath)) {
            File targetDir = DdgUtils.createTempDir();
            outputFile = new File(targetDir, fileName);
            destFilePath = outputFile.getAbsolutePath();
        } else {
            outputFile = new File(destFilePath, fileName);
            // do not overwrite
            if (outputFile.exists()) {
                outputFile = new File(DdgUtils.createTempDir(), fileName);
            }
            destFilePath = outputFile.getAbsolutePath();
        }
        return destFilePath;
    }

    /**
     * Copies the input file's stream into outputStream and closes both. On a failure the output
     * stream is closed quietly and the error is passed on.
     */
    private static void copyAndClose(BaseFile inputDdpFile, OutputStream outputStream) throws IOException {
        // try-with-resources closes the input stream on both success and failure, while the output
        // stream is closed by hand on each path.
        try (InputStream is = DdgUtils.getInputStream(inputDdpFile)) {
            IOUtils.copy(is, outputStream);
            // Flushes while the input stream is still open, so buffered bytes are pushed out
            // before any stream is closed.
            outputStream.flush();
        } catch (IOException e) {
            IOUtils.closeQuietly(outputStream);
            throw e;
        }
        // Reached only after a successful copy. The caller keeps its reference to this now-closed
        // stream, and writeFile later stores it on the output BaseFile.
        outputStream.close();
    }

    /**
     * Writes the specified file to the destination directory (or a temporary
     * directory), converting or upgrading it to a protected format when
     * requested and allowed by policy.
     */
    public static Response writeFile(String inputOsFilePath, String destOsDirPath, CipherClass cipherClass, boolean convertToNgdsIfRequired) throws IOException {
        // An empty or null input path returns 50006 before the session is touched.
        if (SdkUtils.isEmptyOrNull(inputOsFilePath)) {
            return (new Response(50006));
        }
        SdkSession session = SdkSession.getSdkSession();
        // Writing needs an authenticated session; a missing or unauthenticated session returns
        // 50011.
        if (session == null || !session.isAuthenticated()) {
            return (new Response(50011));
        }

        // Invoke policy poll service
        DdgPolicyPollService.ensurePoll();

        boolean isNgdsConverted = false;
        OutputStream outputStream = null;
        // A null cipherClass leaves both the input and output stream classes null, and BaseFile is
        // given that null input class.
        BaseFile inputDdpFile = new BaseFile(inputOsFilePath, (cipherClass == null) ? null : cipherClass.inputStreamClass);
        inputDdpFile.outputStreamClass = (cipherClass == null) ? null : cipherClass.outputStreamClass;
        // Must run before the isProtected, isOfficeFile, isPdf, isXen and isNgds flags are read
        // below, since every branch depends on them.
        inputDdpFile.determineFileType();

        // ddp outputstream file for future usage
        BaseFile outputDdpFile = new BaseFile(inputDdpFile);

        File inputFile = new File(inputOsFilePath);
        // The default output keeps the input's own name. Branches below may replace this path, for
        // example by appending ".xen" or by using the inner name of a xen file.
        String outputOsFilePath = getDestFilePathToWrite(destOsDirPath, inputFile.getName());

        // Plain file with conversion requested. NGDS is tried first for office and PDF files when
        // the master switch is NGDS or BOTH, then BFP, then xen under BOTH or CLOUD_EDITION. If
        // none applies, outputStream stays null and the file is copied unchanged below.
        if (convertToNgdsIfRequired && !inputDdpFile.isProtected()) {
            // see if we have to create NGDS file out of normal non-NGDS file.
            DdgMobilePolicy.NgdsMasterSwitch masterSwitch = DdgMobilePolicy.getNgdsMasterSwitch();

            if (masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.NGDS || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH) {
                if (inputDdpFile.isOfficeFile) {
                    outputStream = new PodFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                    outputDdpFile.isNgds = true;
                } else if (inputDdpFile.isPdf) {
                    outputStream = new PdfFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass, null);
                    outputDdpFile.isNgds = true;
                }
            }

            // Fallback when no NGDS stream was made. For example, a text file under BOTH is
            // neither office nor PDF; if it is also not BFP-compatible, it becomes "name.txt.xen".
            if (outputStream == null) {
                if(SdkUtils.isBfpCompatibleType(inputOsFilePath)) {
                    // BFP
                    outputStream = new BfpFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                    outputDdpFile.isBfp = true;
                } else if (masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
                    // Recomputes the path with the ".xen" suffix, so the existence check in
                    // getDestFilePathToWrite runs again on the new name.
                    outputOsFilePath = getDestFilePathToWrite(destOsDirPath, new File(inputOsFilePath).getName() + ".xen");
                    outputStream = new XenFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass, true);
                    outputDdpFile.isXen = true;
                }
            }
        }

        else if (inputDdpFile.isProtected()) {
            // Only version 1.0 xen documents are accepted; others return 50041. A KeyException
            // returns its own error code. The stream is closed before any conversion starts.
            if (inputDdpFile.isXen) {
                try (XenFileInputStream ddpis = new XenFileInputStream(DdgUtils.getInputStream(inputDdpFile))) {
                    if (!ddpis.isDocumentVersion10()) {
                        return (new Response(50041));
                    }
                } catch (KeyException e) {
                    return (new Response(e.getErrorCode()));
                }

                // convert only if the file is upgradable
                if (SdkUtils.isUpgradableToNgds(inputOsFilePath, convertToNgdsIfRequired)) {
                    outputOsFilePath = getDestFilePathToWrite(destOsDirPath, SdkUtils.getActualFileNameOfXenFile(inputFile.getName()));
                    // PDF files are converted directly into a v2.0 PDF
                    if (!inputDdpFile.isPdf) {
                        String newNgdsRootPath = null;
                        NgdsFileType type = NgdsFileType.getTypeFromPath(SdkUtils.getActualFileNameOfXenFile(inputFile.getName()));
                        // Creates a template directory from the file type and the key id read from
                        // the xen file. A null root path ends the write with an IOException.
                        newNgdsRootPath = NgdsWrapperHelper.createNgdsTemplate(type, XenFileInputStream.extractKeyId(inputOsFilePath));
                        if (newNgdsRootPath != null) {
                            // The xen content is placed at ddp/ddpfile.xen inside the template. A
                            // leftover file there is deleted first so the copy starts from
                            // nothing.
                            File tempOutputFile = new File(newNgdsRootPath + File.separator + "ddp/ddpfile.xen");
                            try {
                                if (tempOutputFile.exists()) {
                                    tempOutputFile.delete();
                                }

                                // A custom input stream class other than FileInputStream means the
                                // file must be read through that class, so the bytes are streamed
                                // through it. Otherwise a plain file copy is enough.
                                if (cipherClass != null && cipherClass.inputStreamClass != null && cipherClass.inputStreamClass != FileInputStream.class) {
                                    try (InputStream is = DdgUtils.getInputStream(inputDdpFile);
                                            OutputStream os = new FileOutputStream(tempOutputFile)) {
                                        IOUtils.copy(is, os);
                                        os.flush();
                                    }
                                } else {
                                    // simple copy
                                    FileUtils.copyFile(inputFile, tempOutputFile);
                                }

                                // Upgrade this xen file
                                XenFileOutputStream.upgradeXen(tempOutputFile);

                                // pack it
                                File outputFile = new File(outputOsFilePath);
                                // Packs the template directory into the output file using the
                                // session key provider's HMAC key id and key data, written through
                                // the output stream class.
                                BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
                                NgdsWrapperHelper.zipExtractedDirToNgdsFile(newNgdsRootPath, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData(), outputFile, inputDdpFile.outputStreamClass);
                                isNgdsConverted = true;
                            } catch (IOException e) {
                                if (newNgdsRootPath != null) {
                                    FileUtils.deleteQuietly(new File(newNgdsRootPath));
                                }
                                throw new IOException("Unable to initialize");
                            }
                        } else {
                            throw new IOException("Unable to initialize");
                        }
                    } else {
                        // PDFs skip the template step and are written straight to the output path
                        // as a v2.0 PDF.
                        PdfFileOutputStream.createV20PdfFromXenPdf(inputOsFilePath, inputDdpFile.outputStreamClass, outputOsFilePath);
                        isNgdsConverted = true;
                    }
                }
            } else if (inputDdpFile.isNgds) {
                // NGDS input must pass HMAC validation. A failed check returns its response and
                // nothing is written or registered.
                Response response = SdkFileManagerInternal.validateHmac(inputDdpFile);
                if (!response.isSuccess()) {
                    return response;
                }
            }

        }

        // Runs for every case not converted above. A conversion stream from the plain-file branch
        // is filled here. A paired cipher copies the raw file bytes with FileUtils and leaves
        // outputStream null. Any other case opens a stream of outputStreamClass on the output
        // path.
        if (!isNgdsConverted) {
            // Copy the file to output location
            if (outputStream == null) {
                if (cipherClass != null && cipherClass.isPairedCipher) {
                    FileUtils.copyFile(inputFile, new File(outputOsFilePath));
                } else {
                    outputStream = DdgUtils.getOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                }
            }

            if (outputStream != null) {
                copyAndClose(inputDdpFile, outputStream);
            }
        }
        // The descriptor gets the final output path, which can differ from destOsDirPath plus the
        // input name when a temp directory, a ".xen" suffix or a xen inner name was used.
        SdkFileDescriptor fileDescriptor = FileDescriptorMap.add(outputDdpFile);
        outputDdpFile.outputStream = outputStream;
        if(outputDdpFile.isNgds) {
            // Only outputs flagged NGDS take the on-screen watermark setting from the current
            // policy.
            outputDdpFile.isWatermarkEnabled = SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled();
        }
        fileDescriptor.setWriteFilePath(outputOsFilePath);
        return (new Response(true, fileDescriptor));

    }

    /**
     * Same flow as writeFile, with three differences. A non-null callback is required.
     * continueInvalidAuthentication can skip the session check and policy poll. checkHmac decides
     * whether NGDS input is validated.
     */
    public static Response writeTempFile(String inputOsFilePath, String destOsDirPath, CipherClass cipherClass, boolean convertToNgdsIfRequired, final WriteFileCallback callback) throws IOException {
        if (SdkUtils.isEmptyOrNull(inputOsFilePath) || callback == null) {
            return (new Response(50006));
        }
        
        SdkSession session = SdkSession.getSdkSession();
        // When the callback allows it, both the authentication check and the policy poll are
        // skipped, and session may then be null.
        if (!callback.continueInvalidAuthentication()) {
            if (session == null || !session.isAuthenticated()) {
                return (new Response(50011));
            }

            // Invoke policy poll service
            DdgPolicyPollService.ensurePoll();
        }

        boolean isNgdsConverted = false;
        OutputStream outputStream = null;
        BaseFile inputDdpFile = new BaseFile(inputOsFilePath, (cipherClass == null) ? null : cipherClass.inputStreamClass);
        inputDdpFile.outputStreamClass = (cipherClass == null) ? null : cipherClass.outputStreamClass;
        inputDdpFile.determineFileType();

        // ddp outputstream file for future usage
        BaseFile outputDdpFile = new BaseFile(inputDdpFile);

        File inputFile = new File(inputOsFilePath);
        String outputOsFilePath = getDestFilePathToWrite(destOsDirPath, inputFile.getName());

        if (convertToNgdsIfRequired && !inputDdpFile.isProtected()) {
            // see if we have to create NGDS file out of normal non-NGDS file.
            DdgMobilePolicy.NgdsMasterSwitch masterSwitch = DdgMobilePolicy.getNgdsMasterSwitch();

            if (masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.NGDS || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH) {
                if (inputDdpFile.isOfficeFile) {
                    outputStream = new PodFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                    outputDdpFile.isNgds = true;
                } else if (inputDdpFile.isPdf) {
                    outputStream = new PdfFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass, null);
                    outputDdpFile.isNgds = true;
                }
            }

            if(outputStream == null) {
                boolean isBfpCompat = false;
                // Exceptions from the BFP type check are printed and treated as "not compatible",
                // so the xen branch or a plain copy follows instead of a failure.
                try {
                    isBfpCompat = SdkUtils.isBfpCompatibleType(inputOsFilePath);
                }catch(Exception e) {
                    e.printStackTrace();
                }

                if(isBfpCompat) {
                    // BFP
                    outputStream = new BfpFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                    outputDdpFile.isBfp = true;
                } else if (masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.BOTH || masterSwitch == DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) {
                    outputOsFilePath = getDestFilePathToWrite(destOsDirPath, new File(inputOsFilePath).getName() + ".xen");
                    outputStream = new XenFileOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass, true);
                    outputDdpFile.isXen = true;
                }
            }
        }

        else if (inputDdpFile.isProtected()) {
            if (inputDdpFile.isXen) {
                try (XenFileInputStream ddpis = new XenFileInputStream(DdgUtils.getInputStream(inputDdpFile))) {
                    if (!ddpis.isDocumentVersion10()) {
                        return (new Response(50041));
                    }
                } catch (KeyException e) {
                    return (new Response(e.getErrorCode()));
                }

                // convert only if the file is upgradable
                if (SdkUtils.isUpgradableToNgds(inputOsFilePath, convertToNgdsIfRequired)) {
                    outputOsFilePath = getDestFilePathToWrite(destOsDirPath, SdkUtils.getActualFileNameOfXenFile(inputFile.getName()));
                    // PDF files are converted directly into a v2.0 PDF
                    if (!inputDdpFile.isPdf) {
                        String newNgdsRootPath = null;
                        NgdsFileType type = NgdsFileType.getTypeFromPath(SdkUtils.getActualFileNameOfXenFile(inputFile.getName()));
                        newNgdsRootPath = NgdsWrapperHelper.createNgdsTemplate(type, XenFileInputStream.extractKeyId(inputOsFilePath));
                        if (newNgdsRootPath != null) {
                            File tempOutputFile = new File(newNgdsRootPath + File.separator + "ddp/ddpfile.xen");
                            try {
                                if (tempOutputFile.exists()) {
                                    tempOutputFile.delete();
                                }

                                if (cipherClass != null && cipherClass.inputStreamClass != null && cipherClass.inputStreamClass != FileInputStream.class) {
                                    try (InputStream is = DdgUtils.getInputStream(inputDdpFile);
                                         OutputStream os = new FileOutputStream(tempOutputFile)) {
                                        IOUtils.copy(is, os);
                                        os.flush();
                                    }
                                } else {
                                    // simple copy
                                    FileUtils.copyFile(inputFile, tempOutputFile);
                                }

                                // Upgrade this xen file
                                XenFileOutputStream.upgradeXen(tempOutputFile);

                                // pack it
                                File outputFile = new File(outputOsFilePath);
                                // Reads the key provider from the current session, as in
                                // writeFile.
                                BaseKeyProvider keyProvider = SdkSession.getSdkSession().getKeyProvider();
                                NgdsWrapperHelper.zipExtractedDirToNgdsFile(newNgdsRootPath, keyProvider.getUniqueHmacKeyId(), keyProvider.getUniqueHmacKeyData(), outputFile, inputDdpFile.outputStreamClass);
                                isNgdsConverted = true;
                            } catch (IOException e) {
                                if (newNgdsRootPath != null) {
                                    FileUtils.deleteQuietly(new File(newNgdsRootPath));
                                }
                                throw new IOException("Unable to initialize");
                            }
                        } else {
                            throw new IOException("Unable to initialize");
                        }
                    } else {
                        PdfFileOutputStream.createV20PdfFromXenPdf(inputOsFilePath, inputDdpFile.outputStreamClass, outputOsFilePath);
                        isNgdsConverted = true;
                    }
                }
            } else if (inputDdpFile.isNgds) {
                // callback is known to be non-null from the entry check. Returning false from
                // checkHmac writes NGDS input without HMAC validation.
                if (callback != null && callback.checkHmac()) {
                    Response response = SdkFileManagerInternal.validateHmac(inputDdpFile);
                    if (!response.isSuccess()) {
                        return response;
                    }
                }
            }

        }

        if (!isNgdsConverted) {
            // Copy the file to output location
            if (outputStream == null) {
                if (cipherClass != null && cipherClass.isPairedCipher) {
                    FileUtils.copyFile(inputFile, new File(outputOsFilePath));
                } else {
                    outputStream = DdgUtils.getOutputStream(outputOsFilePath, inputDdpFile.outputStreamClass);
                }
            }

            if (outputStream != null) {
                copyAndClose(inputDdpFile, outputStream);
            }
        }
        SdkFileDescriptor fileDescriptor = FileDescriptorMap.add(outputDdpFile);
        outputDdpFile.outputStream = outputStream;
        // Without a session there is no policy, and the flag stays as the input file had it.
        if(outputDdpFile.isNgds && session != null) {
            outputDdpFile.isWatermarkEnabled = SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled();
        }
        
        fileDescriptor.setWriteFilePath(outputOsFilePath);
        return (new Response(true, fileDescriptor));

    }

    /**
     * Returns 50006 for an empty entry name or a null descriptor, and 50011 without an
     * authenticated session. Otherwise it looks up the BaseFile registered under the descriptor's
     * id and returns that file's update stream for entryName, wrapped in a successful Response.
     */
    static Response openUpdateStream(SdkFileDescriptor packageFileDescripter, String entryName, Class outputStreamClass, boolean enterprise, boolean upgrade, boolean isAuthenticationRequired) throws IOException {
        if (SdkUtils.isEmptyOrNull(entryName) || packageFileDescripter == null) {
            return (new Response(50006));
        }
        SdkSession session = SdkSession.getSdkSession();
        if (session == null || !session.isAuthenticated()) {
            return (new Response(50011));
        }

        BaseFile file = FileDescriptorMap.get(packageFileDescripter.getFileId());
        OutputStream os = file.getOutputStreamToUpdate(entryName, outputStreamClass, enterprise, upgrade, isAuthenticationRequired);
        return (new Response(true, os));
    }

    /**
     * Reads with no cipher class.
     */
    public static Response readFile(String inputOsFilePath) {
        return (readFile(inputOsFilePath, null));
    }

    public static Response readFile(String inputOsFilePath, CipherClass cipherClass) {
        return (SdkFileManagerInternal.readFile(inputOsFilePath, cipherClass));
    }

    /**
     * Passes the key ids, cipher class and activity to SdkFileManagerInternal; the outcome is
     * delivered through callback rather than returned.
     */
    public static void readFilePermission(List<String> keyIds, CipherClass cipherClass, Activity activity, SdkCallback callback) {
        SdkFileManagerInternal.readFilePermission(keyIds, cipherClass, activity, callback);
    }


    /**
     * Supplied to writeTempFile to relax its checks.
     */
    public interface WriteFileCallback {
        /**
         * True makes writeTempFile validate the HMAC of NGDS input before writing.
         */
        public boolean checkHmac();
        /**
         * True lets writeTempFile run without an authenticated session and skip the policy poll.
         */
        public boolean continueInvalidAuthentication();
    }
}
