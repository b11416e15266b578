/*
 * An empty WebViewClient subclass that behaves exactly like WebViewClient.
 */
package com.selnenia.ddpsl.web.certificate;

import android.webkit.WebViewClient;

public class ClientCertificateWebViewClient40 extends WebViewClient {
}
