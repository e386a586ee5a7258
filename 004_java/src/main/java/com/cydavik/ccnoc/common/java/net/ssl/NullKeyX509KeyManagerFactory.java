/*
 * Supplies a JSSE key manager factory whose managers come from NullKeyX509KeyManager. Both init
 * variants only log a warning and ignore the keystore, password or parameters, so no setup is
 * needed before engineGetKeyManagers. Each call to engineGetKeyManagers builds a new one-element
 * array.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * This KeyManagerFactory produces NullKeyX509KeyManagers, so that no client
 * certificate is sent to remote servers.
 * 
 */
public class NullKeyX509KeyManagerFactory extends KeyManagerFactorySpi {

    @Override protected void engineInit(KeyStore keystore, char[] password) {
        ThreadLogger.getLogger(this.getClass()).warn(this.getClass().getName() + ".engineInit(KeyStore)");
    }

    @Override protected void engineInit(ManagerFactoryParameters params) {
        ThreadLogger.getLogger(this.getClass()).warn(this.getClass().getName() + ".engineInit(ManagerFactoryParameters)");
    }

    @Override protected KeyManager[] engineGetKeyManagers() {
        return new KeyManager[] { new NullKeyX509KeyManager() };
    }
}
