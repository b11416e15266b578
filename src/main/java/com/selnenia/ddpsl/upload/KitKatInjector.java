/*
 * Runs the script with evaluateJavascript, available from API 19, and discards its result through
 * an empty callback.
 */
package com.selnenia.ddpsl.upload;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class KitKatInjector extends WebViewJavascriptInjector {

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void inject(WebView webview, String js) {
    webview.evaluateJavascript(js, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
      }
    });
  }
}
