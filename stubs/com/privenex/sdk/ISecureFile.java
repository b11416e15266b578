/*
 * Stand-in for the document engine's file I/O callback: the engine reads and writes document
 * bytes only through this interface, so the host can decrypt and encrypt them.
 */
package com.privenex.sdk;

public interface ISecureFile {
    enum IFT_MODE { READ, SAVE }

    void IsExportPdf(boolean isExport);

    void onError(String path);

    /** Returns the number of bytes to read (READ) or 0. */
    int prepareFileTransfer(IFT_MODE eMode, String path);

    /** Returns the next chunk, or null at the end. */
    byte[] readFileData(String path);

    void saveFileData(String path, byte[] buffer, boolean isComplete);

    void endFileTransfer(IFT_MODE eMode, String path);

    long length(String path);
}
