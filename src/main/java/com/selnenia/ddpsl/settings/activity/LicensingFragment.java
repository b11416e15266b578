/*
 * Shows the bundled legal HTML page in a web view that is created in code and added to the
 * layout's holder, and titles the page for licensing. dismissActionMode forwards to the web view
 * and does nothing until onCreateView has built it.
 */
package com.selnenia.ddpsl.settings.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.SLWebView;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;

public class LicensingFragment extends SecureLifecycleFragment {
    private SLWebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_holder_layout, container, false);
        // Assigned here because the web view built below needs the activity as its context.
        mSecureLifecycleActivity = (SecureLifecycleActivity) getActivity();

        LinearLayout webViewHolder = (LinearLayout) view.findViewById(R.id.WebViewHolder);

        webView = new SLWebView(mSecureLifecycleActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewHolder.addView(webView, layoutParams);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setup();

        String location = "file:///android_asset/android_legal.html";
        webView.loadUrl(location);
        // Links tapped on the page load in this same web view instead of being handed to another
        // app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        return view;
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.settings_licensing));
    }

    public void dismissActionMode() {
        if (null != webView) webView.dismissActionMode();
    }

}
