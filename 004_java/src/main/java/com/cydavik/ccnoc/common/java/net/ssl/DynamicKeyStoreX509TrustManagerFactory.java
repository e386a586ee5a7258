/*
 * Supplies JSSE trust managers backed by a single keystore file held in a static field, so every
 * instance of this factory shares it. setKeyStore must be called before engineGetTrustManagers;
 * until then that method logs a warning and throws IllegalStateException. Both engineInit
 * overloads only log a warning and ignore their arguments. Each engineGetTrustManagers call builds
 * a new DynamicKeyStoreX509TrustManager over the file set at that moment.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public class DynamicKeyStoreX509TrustManagerFactory extends TrustManagerFactorySpi {
    /**
     * Replacing this later affects only trust managers created afterwards, since each manager is
     * handed the File when it is built.
     */
    private static File m_keystoreFile = null;

    @Override
    protected void engineInit(KeyStore keystore) {
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(KeyStore)");
    }

    @Override
    protected void engineInit(ManagerFactoryParameters params) {
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(ManagerFactoryParameters)");
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (m_keystoreFile == null) {
            ThreadLogger.getLogger(getClass()).warn(getClass().getName() + " has not been initialized by calling \"setKeyStore\"");
            throw new IllegalStateException(getClass().getName() + " has not been initialized by calling \"setKeyStore\"");
        }
        return new TrustManager[] {new DynamicKeyStoreX509TrustManager(m_keystoreFile)};
    }

    public static final void setKeyStore(File keystoreFile) {
        m_keystoreFile = keystoreFile;
    }

}
