/*
 * Implements every SSLSocketFactory method by forwarding it unchanged to one wrapped factory, so a
 * subclass can alter a single method and keep the rest of the wrapped factory's behaviour.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that hands every call to the factory given to its constructor.
 */
public class DelegatingSSLSocketFactory extends SSLSocketFactory {

    /**
     * Fixed at construction and never checked; a null delegate only shows up as a
     * NullPointerException on the first call.
     */
    private final SSLSocketFactory m_delegate;

    /**
     * @param delegate the factory that every call goes to.
     */
    public DelegatingSSLSocketFactory(SSLSocketFactory delegate) {
        m_delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return m_delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return m_delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return m_delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return m_delegate.createSocket(address, port, localAddress, localPort);
    }
}
