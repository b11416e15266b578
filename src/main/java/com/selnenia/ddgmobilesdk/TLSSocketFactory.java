/*
 * Hands every socket creation to the wrapped factory and, on each SSLSocket that comes back, sets
 * the enabled protocols to TLS 1.1 and 1.2 before returning it. Cipher suite queries pass straight
 * through unchanged.
 */
package com.selnenia.ddgmobilesdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that its sockets offer TLS 1.1 and 1.2, which Android below 5.0
 * supports but does not enable by default.
 */
class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Builds every socket; this class only changes the protocol list afterwards.
     */
    private final SSLSocketFactory mDelegate;

    TLSSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered overload wraps the existing socket s, and the result gets the same protocol
        // list as newly made sockets.
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // setEnabledProtocols replaces the whole list, so older protocols are no longer offered.
        // It throws IllegalArgumentException if the socket doesn't support one of the two. A
        // socket that is not an SSLSocket is returned as it is.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
