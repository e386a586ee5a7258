/*
 * Registers RelaxedX509TrustManagerFactory under the TrustManagerFactory algorithm "RelaxedSSL",
 * with the same provider name, version and entry as RelaxedSSLProvider, so installing either one
 * gives the same lookup result. TrustManagerFactory.getInstance("RelaxedSSL") then yields a
 * factory whose init calls do nothing.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.RelaxedX509TrustManagerFactory;

import java.security.Provider;

/**
 * Provides a TrustManagerFactory which will accept all certificates.
 * 
 * The TrustManagerFactory produced when accessed as in the following sample
 * snippet:
 * 
 * TrustManagerFactory tmf = TrustManagerFactory.getInstance("RelaxedSSL");
 * 
 * You can pass this TrustManagerFactory into SSL Socket classes.
 * 
 */
public class RelaxedTrustManagerProvider extends Provider {

    public static final String TRUST_MANAGER_ALGORITHM  = "RelaxedSSL";
    
    /**
     * Default constructor.
     */
    public RelaxedTrustManagerProvider() {
        super("RelaxedTrustManagerProvider", 1.0, "Trusts all server certificates");
        
        put("TrustManagerFactory." + TRUST_MANAGER_ALGORITHM, RelaxedX509TrustManagerFactory.class.getName());
    }
}
