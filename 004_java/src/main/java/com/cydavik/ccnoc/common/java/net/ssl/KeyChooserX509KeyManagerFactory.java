package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * JSSE factory which provides access to KeyChooserX509KeyManager. Both init methods only log a
 * warning; the KeyStore, password and parameters passed to them are not used.<br>
 * <br>
 *
 * @see KeyChooserX509KeyManager
 */
public class KeyChooserX509KeyManagerFactory extends KeyManagerFactorySpi
{

    protected void engineInit(KeyStore keystore, char[] password)
    {
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(KeyStore)");
        // only warn; KeyChooserX509KeyManager does not use the given KeyStore
    }


    protected void engineInit(ManagerFactoryParameters params)
    {
        // only warn; KeyChooserX509KeyManager does not use the given parameters
        ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(ManagerFactoryParameters)");
    }


    /**
     * Each call returns a new instance, but all instances share the static delegates and choosers,
     * so behaviour follows the last KeyChooserX509KeyManager.init.
     */
    protected KeyManager[] engineGetKeyManagers()
    {
        return new KeyManager[] {new KeyChooserX509KeyManager()};
    }

}
