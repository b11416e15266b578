/*
 * Serves one file transfer at a time for the ISecureFile callbacks: prepareFileTransfer resolves
 * the path and opens a stream, readFileData and saveFileData move data in chunks, and
 * endFileTransfer closes the streams, reports the save and resets state. A path equal to the
 * attached OpenedFileInfo's managed path is redirected to its base file and read through its
 * descriptor, while saves are opened through SdkFileManager.openUpdateStream. The instance fields
 * carry the stream, file and info between calls, so the calls must run in that order.
 */
package com.selnenia.ddgmobilesdk;

import com.privenex.sdk.ISecureFile;
import com.privenex.sdk.IUserCustomActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * class implements ISecureFile for secure/unsecure<br>
 */
class SecureFileImpl implements ISecureFile
{
    /**
     * Links a transfer to its opened file: the descriptor and its base file, the config that gives
     * the output stream class and the save-location flag, the managed path that callers pass in,
     * and the callback told about saves and errors.
     */
    static class OpenedFileInfo
    {
        BaseFile baseFile;
        SdkFileDescriptor fileDescriptor;
        PolarisManager.Config config;
        String managedFilePath = null;
        OpenFileCallback callback;

        /**
         * Read by isSaveAs and isPdfExport when a save stream is opened; endFileTransfer sets it
         * back to null, so both read false until it is set again.
         */
        IUserCustomActivity.CUSTOM_TYPE recentSaveOperation;

        public void setFileDescriptor(SdkFileDescriptor fileDescriptor) {
            this.fileDescriptor = fileDescriptor;
            this.baseFile = fileDescriptor.getBaseFile();
        }

        /**
         * Returns null instead of throwing when config or its cipherClass is missing, since any
         * Throwable from the lookup is caught.
         */
        Class getOutputStreamClass() {
            try {
                return config.cipherClass.outputStreamClass;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    private static final String TAG = "SecureFileImpl";

    private OutputStream mOut = null;

    private InputStream mInputStream = null;

    private File mFile;

    private OpenedFileInfo mOpenedFileInfo;

    private boolean mIsInfoValid;

    public void setOpenedFileInfo(OpenedFileInfo fileInfo) {
        mOpenedFileInfo = fileInfo;
    }

    public OpenedFileInfo getOpenedFileInfo() {
        return mOpenedFileInfo;
    }

    /**
     * Returns baseFile.filePath and sets mIsInfoValid when path equals managedFilePath, otherwise
     * returns path unchanged and clears the flag. Example: with managed path "a" and base path
     * "b", an input of "a" gives "b", and an input of "c" gives "c".
     */
    private String validateFilePath(String path) {
        if (mOpenedFileInfo != null && path.equals(mOpenedFileInfo.managedFilePath)) {
            mIsInfoValid = true;
            return mOpenedFileInfo.baseFile.filePath;
        } else {
            mIsInfoValid = false;
        }

        return path;
    }

    /**
     * A missing file is ignored and leaves mInputStream as it was, which is null after
     * endFileTransfer, so readFileData then returns null.
     */
    private void initInputStream(File file) {
        try {
            mInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
        }
    }

    @Override
    public void IsExportPdf(boolean isExport) {

    }

    @Override
    public void onError(String xframeworkFilePath) {
        AppLogger.errorLog(TAG, "Error handling file operations: " + xframeworkFilePath);
    }

    private boolean isPdfExport() {
        return mOpenedFileInfo.recentSaveOperation == IUserCustomActivity.CUSTOM_TYPE.PDFEXPORT;
    }

    private boolean isSaveAs() {
        return mOpenedFileInfo.recentSaveOperation == IUserCustomActivity.CUSTOM_TYPE.SAVEAS;
    }

    private byte[] mBuffer = new byte[64 * 1024];

    private boolean mIsUpgraded = false;

    @Override
    public int prepareFileTransfer(IFT_MODE eMode, String path) {
        AppLogger.debugLog(
                TAG,
                "prepareFileTransfer called for "
                        + (eMode == IFT_MODE.READ ? "reading at " : "writing at ") + path);

        // Must run before the mode checks, because it sets mIsInfoValid, which picks the read
        // route, and may swap the path for the base file's path.
        path = validateFilePath(path);

        AppLogger.debugLog(
                TAG,
                "Prepare for file " + (eMode == IFT_MODE.READ ? "reading" : "writing")
                        + " at actual path - " + path);
        mFile = new File(path);

        // File open for reading
        if (eMode == IFT_MODE.READ) {
            if (!mIsInfoValid) {
                initInputStream(mFile);
                return (int) mFile.length();
            } else {
                if (mFile.exists()) {
                    mInputStream = mOpenedFileInfo.fileDescriptor.getInputStream();
                    // A BaseInputStream reports its own content length, which can differ from the
                    // size on disk; other streams fall back to the file length.
                    return (mInputStream instanceof BaseInputStream ? ((BaseInputStream) mInputStream)
                            .getXenContentLength() : (int) mFile.length());
                } else {
                    return 0;
                }
            }
        }

        else if (eMode == IFT_MODE.SAVE) {
            String savePath;
            try {
                savePath = ((BaseOutputStream) mOut).getAbsolutePath();
            } catch (Throwable t) {
                savePath = mFile.getAbsolutePath();
            }
            try {
                // mOut is replaced only on a successful response; otherwise it keeps its prior
                // value, and a null mOut makes saveFileData drop every chunk.
                Response resp = SdkFileManager.openUpdateStream(mOpenedFileInfo.fileDescriptor,
                        path, mOpenedFileInfo.getOutputStreamClass(),
                        mOpenedFileInfo.config.isSaveLocationProtected, isSaveAs(), isPdfExport());
                if (resp.isSuccess()) {
                    mOut = (OutputStream) resp.getResponseData();
                }
            } catch (IOException e) {
                AppLogger.errorLog(TAG, "Failed to open file for saving: " + e.getMessage());
                if (mOpenedFileInfo.callback != null)
                    mOpenedFileInfo.callback.onError(new Response());
            }
        }

        return 0;
    }

    /**
     * Reads at most 65536 bytes per call. A full read returns mBuffer itself, which the next call
     * overwrites, so the caller must use it first. A shorter read returns a trimmed copy, e.g.
     * 1000 bytes read gives a new 1000-byte array. End of stream, a zero read or no open stream
     * returns null.
     */
    @Override
    public byte[] readFileData(String xframeworkFilePath) {
        try {
            byte[] returnBuffer = null;
            if (mInputStream != null) {
                int read = mInputStream.read(mBuffer);
                if (read == mBuffer.length) {
                    returnBuffer = mBuffer;
                } else if (read > 0) {
                    returnBuffer = new byte[read];
                    System.arraycopy(mBuffer, 0, returnBuffer, 0, read);
                } else {
                    returnBuffer = null;
                }
            }
            return returnBuffer;
        } catch (IOException e) {
            AppLogger.errorLog(TAG, "Failed to read file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the whole buffer and flushes when isComplete is set. On a write failure the stream is
     * closed and dropped, so later chunks are skipped and endFileTransfer reports no save.
     */
    @Override
    public void saveFileData(String xframeworkFilePath, byte[] buffer, boolean isComplete) {
        try {
            if (buffer != null && mOut != null) {
                mOut.write(buffer);
                if (isComplete) {
                    mOut.flush();
                }
            }
        } catch (IOException e) {
            AppLogger.errorLog(TAG, "Failed to write file: " + e.getMessage());
            IOUtils.closeQuietly(mOut);
            mOut = null;
        }
    }

    @Override
    public void endFileTransfer(IFT_MODE eMode, String xframeworkFilePath) {
        try {
            if (mInputStream != null)
                mInputStream.close();

            if (mOut != null) {
                mOut.flush();
                mOut.close();
                // Uses the BaseOutputStream's own path when mOut is one; if it is not, the cast
                // throws and mFile's absolute path is used.
                String savePath;
                try {
                    savePath = ((BaseOutputStream) mOut).getAbsolutePath();
                } catch (Throwable t) {
                    savePath = mFile.getAbsolutePath();
                }
                AppLogger.debugLog(TAG, "File saved at : " + savePath);

                if (mOpenedFileInfo != null && mOpenedFileInfo.callback != null) {
                    // For an upgrade the response also carries the base file's earlier path, so it
                    // has to be built before that path is overwritten below.
                    FileSaveResponse saveResponse = (mOpenedFileInfo.baseFile.isUpgrade ? new FileSaveResponse(
                            savePath, mOpenedFileInfo.baseFile.filePath) : new FileSaveResponse(
                            savePath));
                    mOpenedFileInfo.callback.onFileSave(new Response(true, saveResponse));
                }

                if (mOpenedFileInfo.baseFile.isUpgrade)
                    mOpenedFileInfo.baseFile.filePath = savePath;
            }

        } catch (IOException e) {
            AppLogger.errorLog(TAG, "Failed to complete file transfer: " + e.getMessage());
            IOUtils.closeQuietly(mOut);
            // mOut is cleared only in finally, so this error callback fires only when a save
            // stream existed.
            if (mOut != null && mOpenedFileInfo != null && mOpenedFileInfo.callback != null)
                mOpenedFileInfo.callback.onError(new Response());
        } finally {
            // Runs even when closing fails. A read of an unmanaged path may run with no opened
            // file info.
            mInputStream = null;
            mOut = null;
            mFile = null;
            mIsUpgraded = false;
            if (mOpenedFileInfo != null)
                mOpenedFileInfo.recentSaveOperation = null;
        }
    }

    @Override
    public long length(String xframeworkFilePath) {
        // Returns 0 once endFileTransfer has cleared mFile.
        return mFile != null ? mFile.length() : 0;
    }
}
