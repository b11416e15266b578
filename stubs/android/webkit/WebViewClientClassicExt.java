// Stand-in for android.webkit.WebViewClientClassicExt, a class of the Android 4.2 classic WebView
// that the framework on this host does not hold: a WebViewClient with nothing added.
package android.webkit;

public class WebViewClientClassicExt extends WebViewClient {
}
