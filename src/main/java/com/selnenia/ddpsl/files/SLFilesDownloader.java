/*
 * Sets out a contract for asynchronous downloads of SLFile lists, reporting to an
 * SLOperationObserver, with cancellation and a set of skipped entries.
 */
package com.selnenia.ddpsl.files;

import java.util.List;
import java.util.Set;

public interface SLFilesDownloader {
    boolean downloadFilesAsync(List<SLFile> files, boolean isRecursive, SLOperationObserver observer);

    boolean checkAndDownloadAsync(List<SLFile> files, SLOperationObserver observer);

    Set<String> getSkipFiles();

    void cancelDownload();

    boolean isCancelled();
}
