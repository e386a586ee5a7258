/*
 * Registers one KeyManagerFactory and one TrustManagerFactory under the same algorithm name,
 * mapping each to a DynamicDefaultKeyStore factory class. The JCA finds them through the
 * "KeyManagerFactory.<name>" and "TrustManagerFactory.<name>" entries put in the constructor. Both
 * become reachable only after the provider is installed, and each getInstance call resolves its
 * own service type independently.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.net.ssl.DynamicDefaultKeyStoreX509KeyManagerFactory;
import com.cydavik.ccnoc.common.java.net.ssl.DynamicDefaultKeyStoreX509TrustManagerFactory;

import java.security.Provider;

/**
 * Provides trust and key manager factories which will dynamically reload trust
 * and key stores when they are changed.
 * 
 * The TrustManagerFactory provided is the one named
 * {@value DynamicDefaultKeyStoreProvider#TRUST_MANAGER_ALGORITHM}
 * 
 * You can pass this TrustManagerFactory into SSL Socket classes.  Usage example
 * (assuming DynamicDefaultKeyStoreProvider has been added to the security
 * Provider list via Security.addProvider()):
 * 
 * KeyManagerFactory kmf = 
 *      KeyManagerFactory.getInstance(DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM);
 * TrustManagerFactory tmf =
 *      TrustManagerFactory.getInstance(DynamicDefaultKeyStoreProvider.TRUST_MANAGER_ALGORITHM);
 * ...
 * SSLContext ctx = SSLContext.getInstance("TLS");
 * ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
 * 
 */
public class DynamicDefaultKeyStoreProvider extends Provider {

    /**
     * Both constants hold the same string. Lookups stay distinct because the service-type prefix
     * differs in each registered key.
     */
    public static final String KEY_MANAGER_ALGORITHM = "DynamicDefaultKeyStore";
    public static final String TRUST_MANAGER_ALGORITHM = "DynamicDefaultKeyStore";
    
    /**
     * Default constructor.
     */
    public DynamicDefaultKeyStoreProvider() {
        super("DynamicDefaultKeyStoreProvider", 1.0, "Provides a KeyManagerFactory and TrustManagerFactory that will reload changes to the JSSE default keystore and truststore automatically.");
        
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        // These debug-only diagnostics log the class loader and a stack trace from a throwaway
        // Exception. They show which loader and which caller created this instance, which helps
        // tell apart providers built from different loaders or call sites. When debug is off, none
        // of this work is done.
        if (log.isDebugEnabled()) {
            log.debug("DynamicDefaultKeyStoreProvider <const> Classloader: " + this.getClass().getClassLoader().toString());
            log.debug("Stack trace of new DynamicDefaultKeyStoreProvider", new Exception());
        }
        
        put("KeyManagerFactory." + KEY_MANAGER_ALGORITHM, DynamicDefaultKeyStoreX509KeyManagerFactory.class.getName());
        put("TrustManagerFactory." + TRUST_MANAGER_ALGORITHM, DynamicDefaultKeyStoreX509TrustManagerFactory.class.getName());
    }
}
