/*
 * Supplies SSL sockets from the SSLContext registered under the algorithm name
 * "NullKeyRelaxedTrust" and hands that context's socket factory to DelegatingSSLSocketFactory. A
 * static block registers SSLContextProvider when the class loads, before any instance is built.
 * getDefault returns a fresh instance on each call, not a shared one.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.SSLContextProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provide an SSLSocketFactory implementation based on the null-key
 * key manager and relaxed X509 trust manager. 
 *
 */
//
// This is a thin wrapper for a delegating implementation.
//
public final class NullKeyRelaxedTrustSSLSocketFactory extends DelegatingSSLSocketFactory {

    static {
        // Runs once at class load, before getDefault or the constructor can look up the algorithm;
        // if a provider with the same name is already installed, the call adds nothing.
        Security.addProvider(new SSLContextProvider());
    }

    
    /**
     * Implement a 'virtual constructor.'
     * 
     * @return      A new NullKeyRelaxedTrustSSLSocketFactory.
     */
    public static SocketFactory getDefault() {
        return new NullKeyRelaxedTrustSSLSocketFactory();
    }

    
    /**
     * Constructor.
     */
    public NullKeyRelaxedTrustSSLSocketFactory() {
        // The delegate factory is fetched before the superclass constructor runs, and it is null
        // if the lookup failed.
        super(getDelegateSocketFactory());
    }

    
    /**
     * Get a delegating socket factory.
     * 
     * @return      The socket factory of the delegate SSLContext, or null if it is unavailable.
     */
    private static SSLSocketFactory getDelegateSocketFactory() {
        try {
            // Get our 'delegate' SSLContext.
            SSLContext relaxedDelegate = SSLContext.getInstance("NullKeyRelaxedTrust");
        
            // Get the socket factory from our 'delegate' SSLContext.
            return relaxedDelegate.getSocketFactory();
        }
        catch (NoSuchAlgorithmException e) {
            // Reached when no installed provider offers this name; the error is logged as fatal
            // and null is returned instead of thrown.
            ThreadLogger.getLogger(NullKeyRelaxedTrustSSLSocketFactory.class).fatal(e.getMessage(), e);
        }
        
        return null;
    }

}
