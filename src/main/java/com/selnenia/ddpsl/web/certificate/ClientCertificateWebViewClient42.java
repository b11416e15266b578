/*
 * An empty WebViewClientClassicExt subclass that adds no behaviour of its own.
 */
package com.selnenia.ddpsl.web.certificate;

import android.webkit.WebViewClientClassicExt;

public class ClientCertificateWebViewClient42 extends WebViewClientClassicExt {
}
