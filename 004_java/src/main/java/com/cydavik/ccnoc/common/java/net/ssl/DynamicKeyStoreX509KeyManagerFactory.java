/*
 * Supplies JSSE key managers backed by a single keystore file held in a static field, so every
 * instance of this factory shares it. setKeyStore must be called before engineGetKeyManagers;
 * until then that method logs a warning and throws IllegalStateException. Both engineInit
 * overloads only log a warning and ignore their arguments. Each engineGetKeyManagers call builds a
 * new DynamicKeyStoreX509KeyManager over the file set at that moment.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class DynamicKeyStoreX509KeyManagerFactory extends KeyManagerFactorySpi {

    /**
     * Replacing this later affects only key managers created afterwards, since each manager is
     * handed the File when it is built.
     */
    private static File m_keystoreFile = null;

    @Override
    protected void engineInit(KeyStore keystore, char[] password) {
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(KeyStore)");
    }

    @Override
    protected void engineInit(ManagerFactoryParameters params) {
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(ManagerFactoryParameters)");

    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (m_keystoreFile == null) {
            ThreadLogger.getLogger(getClass()).warn(getClass().getName() + " has not been initialized by calling \"setKeyStore\"");
            throw new IllegalStateException(getClass().getName() + " has not been initialized by calling \"setKeyStore\"");
        }
        return new KeyManager[] {new DynamicKeyStoreX509KeyManager(m_keystoreFile)};
    }


    public static final void setKeyStore(File keystoreFile) {
        m_keystoreFile = keystoreFile;
    }
}
