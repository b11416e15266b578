package com.selnenia.ddpsl.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Task to download a file.
 * After download completes opens the downloaded file using SLAppLauncher.openFileToView.
 */
public class DownloadAndOpenFileTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = DownloadAndOpenFileTask.class.getSimpleName();
    private ProgressDialog dialog;
    private Activity mActivity;
    private String mDownloadUrl;
    
    public DownloadAndOpenFileTask(Activity activity, String downloadUrl) {
        mActivity = activity;
        mDownloadUrl = downloadUrl;
        dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(mActivity.getResources().getString(R.string.download_progressbar_message));
        // The dialog cannot be cancelled, so it goes away only in onPostExecute.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Main method which downloads the file.
     */
    @Override
    protected String doInBackground(Void... params) {
        InputStream input = null;
        DgFileOutputStream output = null;
        String filePath = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mDownloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Any response other than 200 returns null, and onPostExecute then shows the error
            // dialog.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // Get the file name from the header or the URL
            String fileName = "";
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index > 0) {
                    // Takes the value after filename= up to the next ; and removes the quotes.
                    // For example, attachment;
                    // filename="a.pdf" gives a.pdf. A header that begins with filename= (index 0)
                    // is not matched, and the name comes from the URL.
                    fileName = disposition.substring(index + 9).split(";")[0].trim().replace("\"", "");
                    // keep only the last path segment so the file stays in the downloads folder
                    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                }
            }
            if (fileName.isEmpty()) {
                // extracts file name from URL, also when the header names no file
                fileName = mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/") + 1, mDownloadUrl.length());
            }

            // download the file
            input = connection.getInputStream();
            // fileName is appended directly, with no separator added between it and the downloads
            // root.
            filePath = SLFileMgr.getInstance().getDownloadsRootAbsolutePath() + fileName;
            output = new DgFileOutputStream(filePath);

            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (MalformedURLException me) {
            Log.e(TAG, mDownloadUrl + " is malformed. " + me.getMessage());
            Log.d(TAG, "Exception caught : ", me);
        } catch (IOException ie) {
            Log.e(TAG, "IOException in accessing " + mDownloadUrl + " " + ie.getMessage());
            filePath = null;
            Log.d(TAG, "Exception caught : ", ie);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (input != null) {
                IOUtils.closeQuietly(input);
            }

            if (output != null) {
                IOUtils.closeQuietly(output);
            }
        }

        // Null when the response isn't 200 or an exception is thrown.
        return filePath;
    }

    /**
     * Update the UI after download completes.
     */
    @Override
    protected void onPostExecute(String absolutePath) {
        try {
            // Nothing is opened or shown once the dialog is no longer showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (absolutePath != null) {
                    String relativePath = getRelativePath(absolutePath, SLFileMgr.getInstance());
                    SLAppLauncher.openFileToView(mActivity, relativePath, null);
                } else {
                    showError();
                }
            }
        } catch (final WindowManager.BadTokenException e) {
            Log.e(TAG, "Exception uploading file", e);
        }
    }

    /**
     * Extracts relative path from the absolute path, ex: Downloads/abc.pdf from DB/Downloads/abc.pdf
     */
    public String getRelativePath(String absolutePath, SLFileMgr slFileMgr) {
        // Get the path after root
        final int rootPathLength = slFileMgr.getRootPath().length();

        // Strips the root prefix by length. With a root of "DB/" (length 3), DB/Downloads/abc.pdf
        // becomes Downloads/abc.pdf. Returns null for a null path or one no longer than the root.
        String relativePath = (absolutePath != null && absolutePath.length() > rootPathLength) ? absolutePath
                .substring(rootPathLength) : null;
        return relativePath;
    }

    /**
     * Show alert dialog on error.
     */
    private void showError() {
        new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getString(R.string.download_error_message))
                .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

}
