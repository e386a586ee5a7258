/*
 * Registers KeyChooserX509KeyManagerFactory as the KeyManagerFactory algorithm "KeyChooser". The
 * provider only maps the name to a class name; the JCA creates the factory when getInstance is
 * called after the provider is installed.
 */
package com.cydavik.ccnoc.common.java.security;

import com.cydavik.ccnoc.common.java.net.ssl.KeyChooserX509KeyManagerFactory;

import java.security.Provider;

/**
 * Provides the KeyChooserX509KeyManagerFactory as a KeyManagerFactory
 * algorithm.
 * 
 * The KeyManagerFactory produced when accessed as in the following sample
 * snippet:
 * 
 * KeyManagerFactory kmf = KeyManagerFactory.getInstance("KeyChooser");
 * 
 * You can pass this KeyManagerFactory into SSL Socket classes.
 * 
 */
public class KeyChooserProvider extends Provider {

    public static final String KEY_MANAGER_ALGORITHM  = "KeyChooser";

    /**
     * Default constructor.
     */
    public KeyChooserProvider() {
        super("KeyChooserProvider", 1.0, "Always returns null for KeyManager requests for keys");
        
        put("KeyManagerFactory." + KEY_MANAGER_ALGORITHM, KeyChooserX509KeyManagerFactory.class.getName());
    }
}
