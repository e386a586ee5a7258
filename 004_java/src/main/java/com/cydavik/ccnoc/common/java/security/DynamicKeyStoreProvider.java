/*
 * Registers DynamicKeyStoreX509KeyManagerFactory and DynamicKeyStoreX509TrustManagerFactory under
 * the shared name "DynamicKeyStore", one entry per service type. Once the provider is installed,
 * both KeyManagerFactory.getInstance and TrustManagerFactory.getInstance resolve that name.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.DynamicKeyStoreX509KeyManagerFactory;
import com.cydavik.ccnoc.common.java.net.ssl.DynamicKeyStoreX509TrustManagerFactory;

import java.security.Provider;

/**
 * Provides a TrustManagerFactory which will dynamically reload trust stores
 * when they are changed.
 * 
 * The TrustManagerFactory produced when accessed as in the following sample
 * snippet:
 * 
 * TrustManagerFactory tmf = TrustManagerFactory.getInstance("DynamicKeyStore");
 * 
 * You can pass this TrustManagerFactory into SSL Socket classes.
 * 
 */
public class DynamicKeyStoreProvider extends Provider {
    
    public static final String KEY_MANAGER_ALGORITHM = "DynamicKeyStore";
    public static final String TRUST_MANAGER_ALGORITHM = "DynamicKeyStore";
    
    /**
     * Default constructor.
     */
    public DynamicKeyStoreProvider() {
        // The provider's own name spells Keystore with a lowercase s, which differs from the class
        // name. Lookups by provider name must use this exact string.
        super("DynamicKeystoreProvider", 1.0, "Provides a TrustManagerFactory that will reload changes to the truststore automatically.");
        
        put("KeyManagerFactory." + KEY_MANAGER_ALGORITHM, DynamicKeyStoreX509KeyManagerFactory.class.getName());
        put("TrustManagerFactory." + TRUST_MANAGER_ALGORITHM, DynamicKeyStoreX509TrustManagerFactory.class.getName());
    }
}
