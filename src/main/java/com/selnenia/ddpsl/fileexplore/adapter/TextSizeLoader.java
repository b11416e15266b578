/*
 * Shows folder or file sizes in text views, computing them on a background pool and caching the
 * formatted result by absolute path. The cache and the running tasks live in static synchronized
 * maps shared by all loaders, and each new loader empties both. A text view is tagged with the
 * path it is waiting for, so a result that arrives after the view has been reused for another path
 * is dropped. Stale files are evicted and recomputed, and a new request for a path cancels the
 * task already running for it.
 */
package com.selnenia.ddpsl.fileexplore.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fileexplore.DGThreadPoolExecutor;
import com.selnenia.ddpsl.fileexplore.model.DirectoryInfo;
import com.selnenia.ddpsl.files.SLFile;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class TextSizeLoader {
    private static final String TAG = "TextSizeLoader";
    /**
     * Maps a path to its formatted size; it is filled from worker threads and read on the caller's
     * thread, hence the synchronized wrapper.
     */
    private static final Map<String, String> sFileToSizeMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static final Map<String, TextSizeWorkerTask> sTextSizeWorkerTaskMap = Collections.synchronizedMap(new HashMap<String, TextSizeWorkerTask>());
    private static ThreadPoolExecutor sThreadPoolExecutor;
    /**
     * Formatted size of an empty directory, used to spot an empty cloud root's result so it is
     * neither cached nor displayed.
     */
    private static String sEmptySize = new DirectoryInfo().getFormattedSize();

    /**
     * Created on first use and then kept for all later tasks.
     */
    private static ThreadPoolExecutor getThreadPoolExecutor() {
        if (sThreadPoolExecutor == null) {
            sThreadPoolExecutor = DGThreadPoolExecutor.getNewThreadPool();
        }
        return sThreadPoolExecutor;
    }

    private Context mContext;

    TextSizeLoader(Context context) {
        sFileToSizeMap.clear();
        sTextSizeWorkerTaskMap.clear();
        mContext = context;
    }

    public void loadTextSize(TextView textView, SLFile file) {
        String path = file.getAbsolutePath();
        boolean stalledData = file.isStaleData(SecureLifecycleApp.getAppContext());
        if (stalledData && sFileToSizeMap.containsKey(path)) {
            sFileToSizeMap.remove(path);
        }

        if (sFileToSizeMap.containsKey(path)) {
            // Setting the tag here also makes any task still running for an earlier path on this
            // view skip its update.
            textView.setTag(path);
            textView.setText(sFileToSizeMap.get(path));
        } else {
            // stop existing task
            if (sTextSizeWorkerTaskMap.containsKey(path)) {
                sTextSizeWorkerTaskMap.get(path).cancel(true);
            }
            TextSizeWorkerTask task = new TextSizeWorkerTask(textView, file, stalledData);
            sTextSizeWorkerTaskMap.put(path, task);
            // A rejected task never runs, so its map entry is dropped and the view keeps whatever
            // text it had.
            try {
                task.executeOnExecutor(getThreadPoolExecutor(), textView);
            } catch (RejectedExecutionException e) {
                // If there are too many threads running, this task will be rejected, and may never run.
                sTextSizeWorkerTaskMap.remove(path);
                Log.e(TAG, "Too many threads while getting file/folder size " + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
    }

    public static void deleteFileFromMap(String path) {
        if (sFileToSizeMap.containsKey(path)) {
            sFileToSizeMap.remove(path);
        }
    }

    private class TextSizeWorkerTask extends AsyncTask<TextView, Void, String> {
        private final WeakReference<TextView> textViewWeakReference;
        private SLFile slFile;
        private boolean isStaleData;

        private TextSizeWorkerTask(TextView textView, SLFile slFile, boolean isStaleData) {
            this.slFile = slFile;
            textView.setTag(this.slFile.getAbsolutePath());
            this.textViewWeakReference = new WeakReference<>(textView);
            this.isStaleData = isStaleData;
        }

        @Override
        protected String doInBackground(TextView... textViews) {
            slFile.updateChildren(mContext, isStaleData);
            String size = slFile.getSize();
            // Every size is cached except the empty size of a cloud root, so an empty cloud root
            // is recomputed on each request.
            if (!size.equals(sEmptySize) || !slFile.isCloudRoot()) {
                sFileToSizeMap.put(slFile.getAbsolutePath(), size);
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            if (!size.isEmpty() && !isCancelled()) {

                final TextView textView = textViewWeakReference.get();
                if (textView != null) {
                    String path = slFile.getAbsolutePath();
                    if (path.equals(textView.getTag()) && (!size.equals(sEmptySize) || !slFile.isCloudRoot())) {
                        textView.setText(size);
                    }
                }
                sTextSizeWorkerTaskMap.remove(slFile.getAbsolutePath());
            }
        }
    }
}
