/*
 * Runs the script by loading a javascript: URL that wraps it in an immediately invoked function.
 */
package com.selnenia.ddpsl.upload;

import android.webkit.WebView;

public class LegacyInjector extends WebViewJavascriptInjector {

  @Override
  public void inject(WebView webview, String js) {
    webview.loadUrl("javascript:(function() {" + js + "})()");
  }
}
