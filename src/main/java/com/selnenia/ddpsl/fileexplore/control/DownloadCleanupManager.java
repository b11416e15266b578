/*
 * Keeps the downloaded copies from the cloud services within the user's automatic cache size.
 * checkAndStartClearCache throttles runs to one every five minutes and starts each after a
 * ten-second delay on a background pool, while clearCache can also be called directly, either to
 * trim oldest-first down to the limit or, when forced, to delete every downloaded file.
 */
package com.selnenia.ddpsl.fileexplore.control;

import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadCleanupManager {
    private static final long CLEAR_CACHE_INTERVAL = 1000 * 60 * 5; // 5 min
    /**
     * Set when a run is scheduled, not when it finishes, so calls within five minutes of
     * scheduling are ignored even if the run has not started yet.
     */
    private static long sLastClearCacheTimestamp = 0;
    private static final String TAG = "DownloadCleanupManager";

    /**
     * Adds the four services' reported download sizes regardless of which accounts are enabled,
     * unlike clearCache.
     */
    public static int getCacheUsedSize() {
        return BoxService.getDownloadedFileSize()
                + DropboxService.getDownloadedFileSize()
                + OneDriveService.getDownloadedFileSize()
                + GoogleDriveService.getDownloadedFileSize();
    }

    public static void checkAndStartClearCache() {
        long now = System.currentTimeMillis();
        if (now - sLastClearCacheTimestamp < CLEAR_CACHE_INTERVAL) {
            return;
        }
        sLastClearCacheTimestamp = now;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // An interrupted sleep is logged and the run is skipped; the timestamp stays
                    // set, so the next attempt waits out the interval.
                    Thread.sleep(10 * 1000);
                    clearCache(false);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Exception while clearing app cache" + e.getMessage());
                    Log.d(TAG, "Exception caught : ", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Orders files by ascending last-modified time, so the least recently modified come first and
     * are deleted first.
     */
    public static final Comparator<File> lruComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.lastModified() == rhs.lastModified()) {
                return 0;
            }
            return lhs.lastModified() > rhs.lastModified() ? 1 : -1;
        }
    };

    public static void clearCache(boolean forceClean) {
        // Box and Google Drive downloads are always gathered, while the Dropbox and OneDrive roots
        // are scanned only for accounts enabled in settings.
        List<File> files = BoxService.getDownloadedFiles();
        if (SLSettingsMgr.getInstance().getDropboxPersonalConfig().isEnabled()) {
            files.addAll(DropboxService.getDownloadedFiles(SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox personal")));
        }

        if (SLSettingsMgr.getInstance().getDropboxBusinessConfig().isEnabled()) {
            files.addAll(DropboxService.getDownloadedFiles(SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox business")));
        }

        if (SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled()) {
            files.addAll(OneDriveService.getDownloadedFiles(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive")));
        }

        if (SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled()) {
            files.addAll(OneDriveService.getDownloadedFiles(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive business")));
        }

        files.addAll(GoogleDriveService.getDownloadedFiles());

        long totalSize = 0;

        for (File file : files) {
            totalSize += file.length();
        }

        long needToFree = 0;
        // When forced, the list is left unsorted and needToFree stays zero, so the loop below
        // deletes every file.
        if (!forceClean) {
            Collections.sort(files, lruComparator);
            // for example, the file size is 13 while the automatic cache size is 10
            // then the need to free size is 3
            needToFree = totalSize - Util.getAutomaticCacheSize() * 1000L * 1000L;
        }
        if (needToFree > 0 || forceClean) {
            for (File file : files) {
                if (needToFree <= 0 && !forceClean) {
                    break;
                }
                long length = file.length();
                // Only a successful delete reduces the deficit; a file that fails to delete is
                // passed over and the next oldest is tried.
                if (file.delete()) {
                    needToFree -= length;
                }
            }
        }
    }
}
