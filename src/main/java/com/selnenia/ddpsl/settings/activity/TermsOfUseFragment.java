/*
 * Shows the terms of use in an SLWebView that is built in code, configured, and pointed at a
 * locale-specific file path. Link clicks load in the same view, and downloads are handed to
 * DownloadAndOpenFileTask. The download listener and setupActionBar both use the activity captured
 * in onCreateView, so they rely on it having run first.
 */
package com.selnenia.ddpsl.settings.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.SLWebView;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;
import com.selnenia.ddpsl.utility.DownloadAndOpenFileTask;

/**
 *  The default fragment to display the terms of use.
 */

public class TermsOfUseFragment extends SecureLifecycleFragment {

    private SLWebView webView = null;

    private DownloadListener mDownloadListener = new DownloadListener() {
        
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
            // A new task is created for each download, using the activity captured in
            // onCreateView.
            new DownloadAndOpenFileTask(mSecureLifecycleActivity, url).execute();
            
        }
    };
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View helpView = inflater.inflate(R.layout.webview_holder_layout,
                container, false);

        mSecureLifecycleActivity = (SecureLifecycleActivity) getActivity();
        LinearLayout webViewHolder = (LinearLayout) helpView
                .findViewById(R.id.WebViewHolder);
        webView = new SLWebView(mSecureLifecycleActivity);
        webViewHolder.addView(webView, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.MATCH_PARENT));
        configureWebView();
        return helpView;
    }

    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        
        // The client and download listener are attached before loadUrl, so the first page's links
        // and downloads are already handled.
        webView.setup();
        webView.setWebViewClient(new TOUWebViewClient());
        webView.setDownloadListener(mDownloadListener);
        
        // Load the EULA file based on the locale
        webView.loadUrl(getTermsOfUseFile());
    }
      
    /**
     * Get the Terms of Use HTML file based on locale.
     * @return The file path, formatted with locale
     */
    private String getTermsOfUseFile() {
        // A non-empty language gets a leading underscore, so fr becomes _fr and is substituted
        // into the eula_file_path format; an empty language substitutes an empty string and adds
        // no suffix.
        String locale = getString(R.string.current_language).trim();
        if (!locale.isEmpty()) {
          locale = "_" + locale;
        }
        return String.format(getString(R.string.eula_file_path), locale);

    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.settings_terms_of_use));
    }

    private class TOUWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this view instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Dismisses the ActionMode if there is one active.
     */
    public void dismissActionMode() {
        // The null check covers calls made before onCreateView has created the view.
        if (webView != null) {
            webView.dismissActionMode();
        }
    }
   
}
