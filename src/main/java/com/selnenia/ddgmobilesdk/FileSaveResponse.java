/*
 * Carries the path a file was saved to and, when built with the two-argument constructor, a path
 * to delete; otherwise fileDeletePath stays null.
 */
package com.selnenia.ddgmobilesdk;

public class FileSaveResponse {
    public String fileSavePath;
    public String fileDeletePath;

    public FileSaveResponse(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public FileSaveResponse(String fileSavePath, String fileDeletePath) {
        this.fileSavePath = fileSavePath;
        this.fileDeletePath = fileDeletePath;
    }
}
