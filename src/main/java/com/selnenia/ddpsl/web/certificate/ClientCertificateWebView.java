package com.selnenia.ddpsl.web.certificate;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.controls.SLWebView;
import com.selnenia.ddpsl.upload.FileUploadJSInterface;
import com.selnenia.ddpsl.upload.UploadFileTask;
import com.selnenia.ddpsl.web.activities.BrowserActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The browser's tab WebView. Pages on a firewall get their file inputs replaced by script that
 * calls the "Upload" interface bound here: the file is picked through the app's picker and
 * posted by UploadFileTask. The firewall logins take their TLS client certificate from
 * useCertificate.
 */
public class ClientCertificateWebView extends SLWebView {

    private boolean mTouchEnabled = true;

    public ClientCertificateWebView(Context context) {
        super(context);
        FileUploadJSInterface upload = new FileUploadJSInterface(this);
        addJavascriptInterface(upload, upload.getInterfaceName());
    }

    /**
     * Off while the view is shown as a tile in the tab list, so the list gets the gestures.
     */
    public void enableTouch(boolean enable) {
        mTouchEnabled = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.dispatchTouchEvent(event);
    }

    /**
     * @return a TLS context that presents the certificate's key, trusting the default trust store.
     * ClassNotFoundException and IllegalAccessException are declared for the callers that catch them.
     */
    public SSLContext useCertificate(ClientCertificate certificate) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException,
            UnrecoverableKeyException, ClassNotFoundException, IllegalAccessException {
        char[] password = certificate.getPassword() == null ? new char[0] : certificate.getPassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificate.getPath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Called by page script on its own thread: the picker is started on the UI thread. */
    @Override
    public void openFileChooser() {
        post(new Runnable() {
            @Override
            public void run() {
                SLAppLauncher.getInstance(getContext()).pickFile((Activity) getContext(),
                        BrowserActivity.FILE_CHOOSER_REQUEST_CODE);
            }
        });
    }

    @Override
    public void uploadFile(final String action, final String formFieldJson) {
        post(new Runnable() {
            @Override
            public void run() {
                new UploadFileTask(ClientCertificateWebView.this, action, formFieldJson).execute();
            }
        });
    }
}
