/*
 * Every engine method except engineInit forwards straight to one delegate SSLContext, which is
 * built and initialised once in the constructor. As a result, all engines, socket factories and
 * session contexts obtained through this provider share the delegate's key manager, trust manager
 * and session caches. If building the delegate fails, the error is only logged and the delegate
 * field stays null.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class uses another SSLContext implementation as a delegate.<br>
 * <br>
 * The delegate is an "SSL" SSLContext initialized with a KeyChooserX509KeyManager and a
 * DynamicDefaultKeyStoreX509TrustManager. Key managers, trust managers and random number generators
 * passed to <code>engineInit</code> are ignored.<br>
 * <hr>
 * <br>
 */
public final class KeyChooserKeyDynamicDefaultTrustSSLContext extends SSLContextSpi
{

    /**
     * The delegate SSL protocol handler.
     */
    private final SSLContext m_delegate;


    /**
     * The delegate is built in a local variable so that the final field can be assigned exactly
     * once, after both catch blocks.
     */
    public KeyChooserKeyDynamicDefaultTrustSSLContext()
    {
        // Initialize the delegate.
        SSLContext delegate = null;

        try
        {
            KeyManager[] km = {new KeyChooserX509KeyManager()};
            TrustManager[] tm = {new DynamicDefaultKeyStoreX509TrustManager()};
            // The protocol name is fixed, so the context is not configurable through the
            // constructor.
            delegate = SSLContext.getInstance("SSL");
            // After this call the delegate uses only these managers, so managers passed later to
            // engineInit have no effect on it.
            delegate.init(km, tm, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e)
        {
            ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
        }
        catch (KeyManagementException e)
        {
            ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
        }

        // This holds null when either exception was caught above.
        m_delegate = delegate;
    }


    /**
     * The forwarding methods that follow add no behaviour of their own and return whatever the
     * delegate returns.
     */
    protected SSLEngine engineCreateSSLEngine()
    {
        return m_delegate.createSSLEngine();
    }


    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        return m_delegate.createSSLEngine(host, port);
    }


    protected SSLSessionContext engineGetClientSessionContext()
    {
        return m_delegate.getClientSessionContext();
    }


    protected SSLSessionContext engineGetServerSessionContext()
    {
        return m_delegate.getServerSessionContext();
    }


    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return m_delegate.getServerSocketFactory();
    }


    protected SSLSocketFactory engineGetSocketFactory()
    {
        return m_delegate.getSocketFactory();
    }


    /**
     * SSLContext.init reaches this method, but the delegate was already initialised in the
     * constructor, so the arguments are only reported in the log.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
    {
        ThreadLogger.getLogger(getClass()).info("Ignoring keymanager, trustmanager, and random number generator for " + getClass().getName());
    }

}
