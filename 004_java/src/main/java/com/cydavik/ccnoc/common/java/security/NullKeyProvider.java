/*
 * Maps the KeyManagerFactory algorithm "NullKey" to NullKeyX509KeyManagerFactory, whose managers
 * come from NullKeyX509KeyManager and whose init calls only log. After this provider is installed,
 * KeyManagerFactory.getInstance with KEY_MANAGER_ALGORITHM returns that factory without needing a
 * keystore.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.NullKeyX509KeyManagerFactory;

import java.security.Provider;

/**
 * Provides a KeyManager factory which will always return null for the name
 * of the key the client should transmit when authenticating.
 * 
 * The KeyManagerFactory produced when accessed as in the following sample
 * snippet:
 * 
 * KeyManagerFactory kmf = KeyManagerFactory.getInstance(NullKeyProvider.KEY_MANAGER_ALGORITHM);
 * 
 * You can pass this KeyManagerFactory into SSL Socket classes.
 * 
 */
public class NullKeyProvider extends Provider {

    public static final String KEY_MANAGER_ALGORITHM  = "NullKey";

    /**
     * Default constructor.
     */
    public NullKeyProvider() {
        super("NullKeyProvider", 1.0, "Always returns null for KeyManager requests for keys");
        
        put("KeyManagerFactory." + KEY_MANAGER_ALGORITHM, NullKeyX509KeyManagerFactory.class.getName());
    }
}
