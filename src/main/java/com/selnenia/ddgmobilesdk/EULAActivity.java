/*
 * Shows the terms of use full screen in a WebView, with a button that closes the screen. The page
 * URL comes from a format resource filled with a language suffix, links open inside the same
 * WebView, and Back steps through its history before closing.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selnenia.ddgmobilesdk.lanrilor.R;

public class EULAActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showEula();
    }

    private String getTermsOfUseFile() {
        // An empty language string gives no suffix, while a value such as "fr" gives "_fr" to fill
        // the path format.
        String strLanguage = getString( R.string.current_language).trim();
        String lang = "";

        if (!strLanguage.isEmpty()) {
            lang = "_" + strLanguage;
        }

        return String.format(getString(R.string.eula_file_path), lang);
    }

    private void showEula() {
        setContentView(R.layout.activity_eula);

        webView = (WebView) findViewById(R.id.htmlText);
        Button ok = (Button) findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.loadUrl(getTermsOfUseFile());
        // Loading the URL here and returning true keeps every link inside this WebView rather than
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }
        });

    }

    @Override
    public void onBackPressed(){
        // Back walks the WebView history first and closes the screen only when there is no earlier
        // page.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

    }

}
