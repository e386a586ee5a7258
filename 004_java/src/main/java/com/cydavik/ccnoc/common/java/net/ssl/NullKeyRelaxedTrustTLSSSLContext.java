/*
 * Acts as a JSSE SSLContextSpi that creates its own SSLContext for the "TLS" protocol when
 * constructed, initialised with no key managers and one RelaxedX509TrustManager, then forwards
 * every engine call to that delegate. Because the delegate is configured only in the constructor
 * and engineInit ignores what it is given, SSLContext.init on the wrapping context changes
 * nothing.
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
 * Provide a delegating SSLContextSpi implementation based on the null-key
 * key manager and relaxed X509 trust manager with TLS protocol
 *
 */
public final class NullKeyRelaxedTrustTLSSSLContext extends SSLContextSpi {
    
    // An instance of the delegate we wrap.
    private final SSLContext m_delegate;

    
    /**
     * Constructor.
     */
    public NullKeyRelaxedTrustTLSSSLContext() {
        // Kept in a local so the final field gets exactly one assignment after the try, on success
        // and failure alike.
        SSLContext relaxedDelegate = null;
        
        try {
            KeyManager[] km = null; // No key managers are supplied.
            TrustManager[] tm = new TrustManager[] { // Relaxed x509 trust manager for trust arrangements.
                    new RelaxedX509TrustManager()
            };
    
            // Get our 'delegate' SSLContext.
            relaxedDelegate = SSLContext.getInstance("TLS");

            // Initialize the 'delegate' SSLContext.
            relaxedDelegate.init(km, tm, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e) {
            // Either failure is logged and not rethrown, so relaxedDelegate stays null and
            // construction still completes.
            ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
        }
        catch (KeyManagementException e) {
            ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
        }
        
        // Null when an exception was caught above, which means every engine method below relies on
        // this constructor having succeeded.
        m_delegate = relaxedDelegate;
    }
    

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return m_delegate.createSSLEngine();
    }

    
    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        // Host and port pass straight through as peer hints for the delegate's engine.
        return m_delegate.createSSLEngine(host, port);
    }

    
    /**
     * Client and server session caches are the delegate's own, shared by all sockets and engines
     * it creates.
     */
    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return m_delegate.getClientSessionContext();
    }

    
    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return m_delegate.getServerSessionContext();
    }

    
    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return m_delegate.getServerSocketFactory();
    }

    
    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        return m_delegate.getSocketFactory();
    }

    
    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
        // Just logs: the delegate was initialised in the constructor, so key managers, trust
        // managers and the random source passed through SSLContext.init are dropped.
        ThreadLogger.getLogger(getClass()).info("Ignoring keymanager, trustmanager, and random number generator for " + getClass().getName());
    }

}
