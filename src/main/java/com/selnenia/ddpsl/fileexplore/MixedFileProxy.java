/*
 * Routes operations over lists of files that may belong to different storage providers.
 * deleteFiles splits a list by proxy class and hands each group to that provider's own delete,
 * combining the results. The nested Downloader fetches remote files one at a time in blocking
 * mode, counting outstanding files so its observer hears at most one completion or abort. Its
 * async entry points drop local files, run the size check on a background thread, and when the
 * batch exceeds the mobile-data limit off Wi-Fi they ask the user on the UI thread before
 * downloading.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.Context;
import android.os.AsyncTask;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFilesDownloader;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MixedFileProxy {

    /**
     * Returns true for a null list. Files whose proxy is none of the five listed classes are
     * skipped without affecting the result.
     */
    public static boolean deleteFiles(Context context, List<SLFile> files) {
        boolean result = true;
        List<SLFile> localFolderFiles = new ArrayList<SLFile>();
        List<SLFile> boxFolderFiles = new ArrayList<SLFile>();
        List<SLFile> dropboxFolderFiles = new ArrayList<SLFile>();
        List<SLFile> onedriveFolderFiles = new ArrayList<SLFile>();
        List<SLFile> googledriveFolderFiles = new ArrayList<SLFile>();

        if (files == null) {
            return true;
        }
        // Groups files by provider so each proxy's deleteFiles gets one batch, called through the
        // first file of the group.
        for (SLFile file : files) {
            if (file.fileProxy instanceof LocalFileProxy) {
                localFolderFiles.add(file);
            } else if (file.fileProxy instanceof BoxFileProxy) {
                boxFolderFiles.add(file);
            } else if (file.fileProxy instanceof DropboxFileProxy) {
                dropboxFolderFiles.add(file);
            } else if (file.fileProxy instanceof OnedriveFileProxy) {
                onedriveFolderFiles.add(file);
            } else if (file.fileProxy instanceof GoogleDriveFileProxy) {
                googledriveFolderFiles.add(file);
            }
        }

        if (!localFolderFiles.isEmpty()) {
            result = (localFolderFiles.get(0).fileProxy.deleteFiles(context, localFolderFiles, true)) ? true : false;
        }
        if (!boxFolderFiles.isEmpty()) {
            // The provider call sits left of && result, so each group is still deleted after an
            // earlier group failed; the overall result is true only when every group succeeded.
            result = (boxFolderFiles.get(0).fileProxy.deleteFiles(context, boxFolderFiles, true) && result) ? true
                    : false;
        }
        if (!dropboxFolderFiles.isEmpty()) {
            result = (dropboxFolderFiles.get(0).fileProxy.deleteFiles(context, dropboxFolderFiles, true) && result)
                    ? true : false;
        }
        if (!onedriveFolderFiles.isEmpty()) {
            result = (onedriveFolderFiles.get(0).fileProxy.deleteFiles(context, onedriveFolderFiles, true) && result)
            ? true : false;
        }
        if (!googledriveFolderFiles.isEmpty()) {
            result = (googledriveFolderFiles.get(0).fileProxy.deleteFiles(context, googledriveFolderFiles, true) && result)
            ? true : false;
        }
        return result;
    }

    /**
     * Tracks downloads with a pending counter: each file's onFinished or onError decrements it,
     * and the observer is told once, either onFinished when the count reaches zero or
     * onError(null) when aborted. The instance is its own observer for every file, so one instance
     * counts one batch.
     */
    public static class Downloader implements SLFilesDownloader, SLOperationObserver {

        private Context mContext;
        /**
         * Decremented from the per-file callbacks; set to the batch size before the first download
         * starts.
         */
        private AtomicInteger mPendingFileCount = new AtomicInteger(0);
        private boolean mIsCancelled = false;
        /**
         * Guards the single final callback: once set, checkIfFinished and abortDownload do
         * nothing.
         */
        private boolean mIsFinished = false;
        private boolean mMakeAvailableOffline = false;
        private SLOperationObserver mCallBackObserver;
        /**
         * Collects the error message of each failed file; returned by getSkipFiles.
         */
        private Set<String> skipFiles = new HashSet<>();

        public Downloader(Context ctx) {
            mContext = ctx;
        }

        public Downloader(Context ctx, boolean makeAvailableOffline) {
            mContext = ctx;
            mMakeAvailableOffline = makeAvailableOffline;
        }

        public Downloader(Context ctx, SLOperationObserver listener) {
            mContext = ctx;
            mCallBackObserver = listener;
        }

        @Override
        public void onFinished(Object... params) {
            mPendingFileCount.decrementAndGet();
            checkIfFinished();
        }

        @Override
        public void onError(String errorMessage) {
            // The message is recorded as a skipped entry and the file still counts as done, so a
            // failure does not block completion.
            skipFiles.add(errorMessage);
            mPendingFileCount.decrementAndGet();
            checkIfFinished();
        }

        @Override
        public Set<String> getSkipFiles() {
            return skipFiles;
        }

        @Override
        public void cancelDownload() {
            mIsCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        private void checkIfFinished() {
            if (mIsFinished) {
                return;
            }
            if (mPendingFileCount.get() == 0) {
                mIsFinished = true;
                if (mCallBackObserver != null) {
                    mCallBackObserver.onFinished();
                }
            }
        }

        private void abortDownload() {
            if (mIsFinished) {
                return;
            }
            mIsFinished = true;
            if (mCallBackObserver != null) {
                mCallBackObserver.onError(null);
            }
        }

        public void downloadFiles(List<SLFile> files) {

            // An empty batch finishes at once, calling the observer's onFinished if one was set.
            if (files == null || files.size() == 0) {
                checkIfFinished();
                return;
            }

            // The counter is set to the full size before any download starts, so a callback from
            // the first file cannot bring it to zero early.
            mPendingFileCount.set(files.size());
            for (SLFile file : files) {
                // Cancellation is checked between files; it reports onError(null) once and leaves
                // the rest undownloaded, and later callbacks are ignored because mIsFinished is
                // now set.
                if (mIsCancelled || mIsFinished) {
                    abortDownload();
                    break;
                }

                // in blocking mode - wait for the network to return
                file.downloadFileBlocking(mContext, this);
            }
        }

        /**
         * Returns the files still needing user approval, or an empty list once the download has
         * run. Folders are replaced by their getChildrenToDownload list, so only files are counted
         * and fetched.
         */
        private List<SLFile> downloadFiles(List<SLFile> filesOrFolders, boolean recursive,
                SLOperationObserver listener) {

            mCallBackObserver = listener;

            List<SLFile> filesToDownload = new ArrayList<SLFile>(); // eleminate folders

            for (SLFile file : filesOrFolders) {
                if (!file.isFileObject()) {
                    List<SLFile> files = file.getChildrenToDownload(); // flaten the structure
                    if (files != null) {
                        filesToDownload.addAll(files);
                    }
                } else {
                    filesToDownload.add(file);
                }
            }


            // check if we can go forward without user confirmation
            if (SLSettingsMgr.getInstance().getSharedPreferences().getBoolean("show_warning", true)
                    && !SLAppState.isOnWifi()) {
                long limit = FileManagerConstants.MOBILE_DATA_DOWNLOAD_LIMIT;
                for (SLFile file : filesToDownload) {
                    limit -= file.getFileSizeBytes();
                    if (limit < 0) {
                        return filesToDownload;
                    }
                }
            }

            downloadFiles(filesToDownload);
            return new ArrayList<SLFile>();
        }

        @Override
        public boolean checkAndDownloadAsync(final List<SLFile> originalList, final SLOperationObserver listener) {

            final List<SLFile> finalList = removeLocalFilesFromList(originalList);

            if (finalList.size() == 0) {
                return false;
            }

            AsyncTask<Void, Void, List<SLFile>> task = new AsyncTask<Void, Void, List<SLFile>>() {
                @Override
                protected List<SLFile> doInBackground(Void... params) {
                    // Only files missing locally or reporting an available update are fetched; if
                    // none qualify, the listener gets onFinished directly from the background
                    // thread.
                    List<SLFile> filesToBeDownloaded = new ArrayList<>();
                    for (SLFile file: finalList) {
                        if (file.exists()) {
                            if (file.isUpdateAvailable(mContext)) {
                                filesToBeDownloaded.add(file);
                            }
                        } else {
                            filesToBeDownloaded.add(file);
                        }
                    }
                    if (!filesToBeDownloaded.isEmpty()) {
                        return downloadFiles(filesToBeDownloaded, false, listener);
                    }
                    if (null != listener) {
                        listener.onFinished();
                    }
                    return filesToBeDownloaded;
                }

                @Override
                protected void onPostExecute(final List<SLFile> filesToDownload) {
                    // onPostExecute runs on the UI thread. If the context is a
                    // SecureLifecycleActivity that is no longer active, a pending approval list
                    // aborts the batch instead of showing a dialog; otherwise a non-empty list
                    // shows the size warning.
                    boolean isUnsafeActivity = SecureLifecycleActivity.class.isInstance(mContext)
                            && !((SecureLifecycleActivity) mContext).isActvityActive();

                    if (!isUnsafeActivity) {
                        if (!filesToDownload.isEmpty()) {
                            showDownloadLimitAlert(filesToDownload);
                        }
                    } else if (!filesToDownload.isEmpty()) {
                        abortDownload();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        @Override
        public boolean downloadFilesAsync(final List<SLFile> originalList, final boolean recursive,
                final SLOperationObserver listener) {

            // Same flow as checkAndDownloadAsync, but every remote file is downloaded without the
            // update check.
            final List<SLFile> finalList = removeLocalFilesFromList(originalList);
            if (finalList.size() == 0) {
                return false;
            }
            AsyncTask<Void, Void, List<SLFile>> task = new AsyncTask<Void, Void, List<SLFile>>() {
                @Override
                protected List<SLFile> doInBackground(Void... params) {
                    return downloadFiles(finalList, recursive, listener);
                }

                @Override
                protected void onPostExecute(final List<SLFile> filesToDownload) {
                    boolean isUnsafeActivity = SecureLifecycleActivity.class.isInstance(mContext)
                            && !((SecureLifecycleActivity) mContext).isActvityActive();

                    if (!isUnsafeActivity) {
                        if (!filesToDownload.isEmpty()) {
                            showDownloadLimitAlert(filesToDownload);
                        }
                    } else if (!filesToDownload.isEmpty()) {
                        abortDownload();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        /**
         * Local files need no download, so they are dropped; the result is a new list and the
         * input is not changed.
         */
        private List<SLFile> removeLocalFilesFromList(List<SLFile> originalList) {
            List<SLFile> finalList = new ArrayList<>();
            for (SLFile file : originalList) {
                boolean isLocal = (file.fileProxy instanceof LocalFileProxy);
                if (!isLocal) {
                    finalList.add(file);
                }
            }
            return finalList;
        }

        /**
         * On OK the approved list is downloaded on the thread pool without repeating the size
         * check; on Cancel the dialog closes and the batch is aborted, which sends onError(null)
         * to the observer stored by the private downloadFiles.
         */
        private void showDownloadLimitAlert(final List<SLFile> filesToDownload) {
            final SecureLifecycleActivity activity = (SecureLifecycleActivity) mContext;
            activity.showAlert(new CMAlertDialogFragment.CMDialogListener() {
                @Override
                public void onOkDialog(CMAlertDialogFragment dialogFragment, String tag1, String tag2) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            downloadFiles(filesToDownload);
                            return null;
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onCancelDialog(CMAlertDialogFragment dialogFragment, String tag1, String tag2) {
                    dialogFragment.dismiss();
                    abortDownload();
                }
            }, R.string.filemanager_dialog_large_file_alert, mContext.getString(R.string.filemanager_dialog_large_file_alert_message), "", true);
        }
    }
}
