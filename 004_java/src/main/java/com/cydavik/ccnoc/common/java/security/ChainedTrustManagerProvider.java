/*
 * Registers ChainedTrustManagerFactory under the TrustManagerFactory algorithm name "Chained".
 * Once this provider is added to the security providers, TrustManagerFactory.getInstance with that
 * name yields that factory.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.ChainedTrustManagerFactory;

import java.security.Provider;

/**
 * Provides the ChainedTrustManagerFactory algorithm for use in SSLContexts.
 * 
 */
public class ChainedTrustManagerProvider extends Provider {

    
    public static final String TRUST_MANAGER_ALGORITHM = "Chained";
    
    
    /**
     * Default constructor.
     */
    public ChainedTrustManagerProvider() {
        super("ChainedTrustManagerProvider", 1.0, "");
        
        put("TrustManagerFactory." + TRUST_MANAGER_ALGORITHM, ChainedTrustManagerFactory.class.getName());
    }
}
