/*
 * Runs JavaScript in a WebView through one lazily created injector, and supplies the script that
 * takes over file uploads in pages. injectJavascript creates a KitKatInjector on first use and
 * reuses it after that. interceptFileUpload injects fileUploadJavaScript, which calls the page's
 * Upload bridge. The static filePath carries the chosen file to UploadFileTask.
 */
package com.selnenia.ddpsl.upload;

import android.webkit.WebView;

public abstract class WebViewJavascriptInjector {

  private static WebViewJavascriptInjector injector;

  public abstract void inject(WebView webview, String js);

  public static void injectJavascript(WebView webview, String js) {
    if (injector == null) {
      injector = new KitKatInjector();
    }
    injector.inject(webview, js);
  }

  public static void interceptFileUpload(WebView webview) {
    injectJavascript(webview, fileUploadJavaScript);
  }


  /**
   * replaceFormSubmit runs once per window because of its flag. It patches
   * HTMLFormElement.prototype.submit and adds a capture-phase submit listener, so both scripted
   * and user submits post each element's name, value and type as JSON through Upload.uploadFile.
   * ddpslReplaceFileInputs turns each file input into a button, naming unnamed ones
   * mocked-file-input-i, and each button calls Upload.openFileChooser. ddpslExecutionSequence also
   * handles iframes whose hostname, port and protocol match the page, both now and on each reload.
   * The script runs at once and again on DOMContentLoaded, so it works whether it is injected
   * before or after parsing.
   */
  private static final String fileUploadJavaScript =

      "function replaceFormSubmit() {"
      + "if (window.ddpslFormSubmitReplaced) return;"
      + "window.ddpslFormSubmitReplaced = true;"
      + "HTMLFormElement.prototype._submit = HTMLFormElement.prototype.submit;"
      + "HTMLFormElement.prototype.submit = interceptor;"
      + "window.addEventListener('submit', function(e) {" + "e.stopPropagation();"
      + "e.preventDefault();" + "interceptor(e);" + "}, true);" + ""
      + "function interceptor(e) {" + "var frm = e ? e.target : this;"
      + "interceptor_onsubmit(frm);" + "return false;" + "}"
      + "function interceptor_onsubmit(f) {" + "var jsonArr = [];"
      + "for (i = 0; i < f.elements.length; i++) {" + "var parName = f.elements[i].name;"
      + "var parValue = f.elements[i].value;" + "var parType = f.elements[i].type;"
      + "jsonArr.push({" +  "name : parName," + "value : parValue," + "type : parType" + "});"
      + "}"
      + "Upload.uploadFile(f.action,JSON.stringify(jsonArr));"
      + "}"
      + "}"
      + "function ddpslReplaceFileInputs(context, frameIndex) {"
      + "var fileInputs = context.querySelectorAll('input[type=\"file\"]');"
      + "for (var i = 0; i < fileInputs.length; i++) {"
      + "var fileInput = fileInputs[i];"
      + "var form = fileInput.form;"
      + "if (fileInput.name == '') fileInput.name = 'mocked-file-input-' + i;"
      + "fileInput.type = 'button';" + "fileInput.value = 'Choose File';"
      + "fileInput.onclick = (function() {"
      + "return function() {"
      + "Upload.openFileChooser();"
      + "};" + "})();" + "}" + "}" + "function ddpslTestSameOrigin(url) {"
      + "var loc = window.location," + "a = document.createElement('a');" + "a.href = url;"
      + "return a.hostname == loc.hostname && a.port == loc.port && a.protocol == loc.protocol;"
      + "}" + "function ddpslExecutionSequence() {"
      + "if (document.querySelector('input[type=\"file\"]')) replaceFormSubmit();"
      + "var iframes = document.querySelectorAll('iframe');"
      + "for (var i = 0; i < iframes.length; i++) {"
      + "var iframe = iframes[i];"
      + "if (ddpslTestSameOrigin(iframe.src)) {"
      + "replaceFormSubmit();"
      + "iframe.onload = (function (index) {"
      + "return function () {"
      + "ddpslReplaceFileInputs(iframes[index].contentWindow.document, index);" + "}"
      + "})(i);" + "iframe.onload();" + "}"
      + "}"
      + "ddpslReplaceFileInputs(document);" + "}"
      + "document.addEventListener('DOMContentLoaded', function (event) {"
      + "ddpslExecutionSequence();" + "});" + "ddpslExecutionSequence();";


  /**
   * Combined with SLFileMgr's root path when uploading; UploadFileTask treats null as no file
   * chosen and sets it back to null after an HTML reply.
   */
  public static String filePath;
}
