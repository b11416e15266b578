package com.selnenia.ddpsl.web.certificate;

/**
 * A client certificate file (PKCS#12, holding the key and its chain) and the password that opens it.
 */
public class ClientCertificate {
    private String mPath;
    private String mPassword;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
