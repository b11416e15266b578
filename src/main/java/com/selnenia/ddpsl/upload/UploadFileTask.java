/*
 * Posts a WebView form that the injected script intercepted, together with the chosen file, as a
 * multipart request. The constructor keeps the form action and the field JSON built by that
 * script. onPreExecute resolves the post URL and shows a non-cancelable progress dialog.
 * doInBackground sends the fields and the file. onPostExecute then either loads an HTML reply into
 * the WebView or shows the reply, or a failure message, in a dialog. The file path comes from the
 * static WebViewJavascriptInjector.filePath.
 */
package com.selnenia.ddpsl.upload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTask extends AsyncTask<Void, Void, String> {

  private WebView mWebView;
  private ProgressDialog mDialog;
  private String mPostUrl;
  private String mFormFieldJson;
  private String mAction;
  private Context mContext;

  private static final String TAG = "UploadFileTask";

  public UploadFileTask(WebView view, String action, String formFieldJson) {
    mDialog = new ProgressDialog(view.getContext());
    mWebView = view;
    mContext = view.getContext();
    mAction = action;
    mFormFieldJson = formFieldJson;
  }

  /**
   * An action containing "http" counts as absolute, which also covers https. A null action or a
   * malformed page URL leaves the result null.
   */
  private String getPostUrl() {
    String url = null;
    if (mAction != null) {
      if (mAction.contains("http")) {
        url = mAction;
      } else {
        // Relative action: resolve against the page's protocol and host.
        try {
          URL pageUrl = new URL(mWebView.getUrl());
          url = pageUrl.getProtocol() + "://" + pageUrl.getHost()
              + (pageUrl.getPort() == -1 ? "" : ":" + pageUrl.getPort()) + mAction;
        } catch (MalformedURLException e) {
          Log.e(TAG, e.getMessage());
          Log.d(TAG, "Exception caught : ", e);
        }
      }
      // A "%" placeholder is replaced by a time-based unique suffix.
      if (url != null && url.contains("%")) {
        SecureRandom random = new SecureRandom();
        // Math.floor returns a double, so time 1000 and 42.0 give the suffix 100042.0; everything
        // from the first % onward is dropped.
        String suffix = "" + new Date().getTime() + Math.floor(random.nextDouble() * 1E07);
        url = url.substring(0, url.indexOf("%")) + suffix;
      }
    }
    return url;
  }

  @Override
  protected String doInBackground(Void... params) {
    String response = null;
    // Null means getPostUrl failed; onPostExecute then shows the generic failure message.
    if (mPostUrl == null) {
      return null;
    }
    String filePath = WebViewJavascriptInjector.filePath;
    if (filePath == null) {
      response = mContext.getString(R.string.file_chooser_error);
    } else {
      try {
        MultipartUtility utility = new MultipartUtility(mPostUrl, "UTF-8");
        // Each element must carry type, name and value strings; a missing one throws
        // JSONException, the response stays null, and failure is reported.
        JSONArray fields = new JSONArray(mFormFieldJson);
        for (int i = 0; i < fields.length(); i++) {
          JSONObject field = fields.getJSONObject(i);
          String type = field.getString("type");
          String name = field.getString("name");
          String value = field.getString("value");
          // The chosen file is sent under the submit field's name.
          if (type.equalsIgnoreCase("submit")) {
            utility.addFilePart(name, new SLFile(SLFileMgr.getInstance().getRootPath(), filePath));
          } else {
            utility.addFormField(name, value);
          }
        }
        response = utility.finish();
      } catch (IOException e) {
        Log.d(TAG, "Exception while uploading to " + filePath + " " + e.getMessage());
        Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
      } catch (JSONException e) {
        Log.d(TAG, "Exception while uploading to " + filePath + " " + e.getMessage());
        Log.e(TAG, "Exception caught : " + e.getLocalizedMessage());
      }
    }
    return response;
  }

  @Override
  protected void onPreExecute() {
    // WebView.getUrl must run on the UI thread, which is why the URL is resolved here and not in
    // doInBackground.
    mPostUrl = getPostUrl();
    mDialog.setMessage(mContext.getString(R.string.file_upload_progress_message));
    mDialog.setCancelable(false);
    mDialog.show();
  }

  @Override
  protected void onPostExecute(String response) {
    try {
      if (mDialog.isShowing()) {
        mDialog.dismiss();
      }
      if (response == null) {
        showError(mContext.getResources().getString(R.string.file_upload_failed_message));
      } else if (StringUtils.containsIgnoreCase(response, "html")) {
        // The upload URL serves as the base, so relative links in the reply resolve against it.
        // filePath is cleared only on this path, so after an error the chosen file is kept for a
        // retry.
        mWebView.loadDataWithBaseURL(mPostUrl, response, "text/html", "UTF-8", null);
        WebViewJavascriptInjector.filePath = null;
      } else {
        showError(response);
      }
    } catch (WindowManager.BadTokenException e) {
      Log.e(TAG, "Exception uploading file", e);
    }
  }

  private void showError(String errMsg) {
    new AlertDialog.Builder(mContext).setMessage(errMsg)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }
}
