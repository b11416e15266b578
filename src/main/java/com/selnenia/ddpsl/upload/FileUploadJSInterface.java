/*
 * Lets page JavaScript call two methods that forward unchanged to the callback given at
 * construction: one opens the file chooser, the other starts an upload.
 */
package com.selnenia.ddpsl.upload;

import android.webkit.JavascriptInterface;

public class FileUploadJSInterface {

  /**
   * The injected upload script calls the bridge by the fixed name Upload, so changing this name
   * needs a matching script change.
   */
  private String interfaceName = "Upload";

  public interface fileUploadJSCallback {
    public void uploadFile(String url, String parmJson);

    public void openFileChooser();
  }

  fileUploadJSCallback mCallback;

  public FileUploadJSInterface(fileUploadJSCallback callback) {
    mCallback = callback;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(String name) {
    interfaceName = name;
  }

  @JavascriptInterface
  public void openFileChooser() {
    mCallback.openFileChooser();
  }


  @JavascriptInterface
  public void uploadFile(String url, String parmJson) {
    mCallback.uploadFile(url, parmJson);
  }
}
