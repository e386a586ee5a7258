/*
 * Registers five SSLContext algorithms, each name mapped to an SSLContext implementation class
 * whose name pairs a key source with a trust source. The JCA resolves SSLContext.getInstance(name)
 * through the "SSLContext.<name>" entries put in the constructor. The constants are the only names
 * this provider answers to, and using them keeps callers and entries in step.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.DynamicDefaultKeyDynamicDefaultTrustSSLContext;
import com.cydavik.ccnoc.common.java.net.ssl.DynamicDefaultKeyRelaxedTrustSSLContext;
import com.cydavik.ccnoc.common.java.net.ssl.KeyChooserKeyDynamicDefaultTrustSSLContext;
import com.cydavik.ccnoc.common.java.net.ssl.NullKeyRelaxedTrustSSLContext;
import com.cydavik.ccnoc.common.java.net.ssl.NullKeyRelaxedTrustTLSSSLContext;

import java.security.Provider;

/**
 * Provides several useful SSLContext algorithms.
 * 
 */
public class SSLContextProvider extends Provider {
    
    public static final String SSL_CONTEXT_ALGORITHM_NULL_RELAXED      = "NullKeyRelaxedTrust";
    /**
     * This uses the same key and trust pairing as the constant above but is registered as a
     * separate name with its own TLS-suffixed class. Callers choose between the two by name.
     */
    public static final String SSL_CONTEXT_ALGORITHM_NULL_RELAXED_TLS  = "NullKeyRelaxedTrustTLS";
    public static final String SSL_CONTEXT_ALGORITHM_DYNDEF_RELAXED    = "DynamicDefaultKeyRelaxedTrust";
    public static final String SSL_CONTEXT_ALGORITHM_DYNDEF_DYNDEF     = "DynamicDefaultKeyDynamicDefaultTrust";
    public static final String SSL_CONTEXT_ALGORITHM_KEYCHOOSER_DYNDEF = "KeyChooserKeyDynamicDefaultTrust";
    
    /**
     * Default constructor.
     */
    public SSLContextProvider() {
        super("SSLContextProvider", 1.0, "Provides several useful SSLContext algorithms");
        
        // Entries map names to class names only; each class is loaded and instantiated only when
        // getInstance asks for its algorithm.
        put("SSLContext." + SSL_CONTEXT_ALGORITHM_NULL_RELAXED, NullKeyRelaxedTrustSSLContext.class.getName());
        put("SSLContext." + SSL_CONTEXT_ALGORITHM_NULL_RELAXED_TLS, NullKeyRelaxedTrustTLSSSLContext.class.getName());
        put("SSLContext." + SSL_CONTEXT_ALGORITHM_DYNDEF_RELAXED, DynamicDefaultKeyRelaxedTrustSSLContext.class.getName());
        put("SSLContext." + SSL_CONTEXT_ALGORITHM_DYNDEF_DYNDEF, DynamicDefaultKeyDynamicDefaultTrustSSLContext.class.getName());
        put("SSLContext." + SSL_CONTEXT_ALGORITHM_KEYCHOOSER_DYNDEF, KeyChooserKeyDynamicDefaultTrustSSLContext.class.getName());
    }
}
