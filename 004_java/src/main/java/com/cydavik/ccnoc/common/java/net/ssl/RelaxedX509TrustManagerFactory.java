/*
 * Supplies a JSSE trust manager factory, which a security Provider can register, whose only
 * product is a RelaxedX509TrustManager. The keystore or parameters passed to either init are
 * ignored, so results never depend on whether or how init was called.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Very simple TrustManagerFactory which returns a TrustManager that
 * accepts everything.  This is equivalent to disabling SSL trust checks all
 * together.
 * 
 * It extends TrustManagerFactorySpi, so it can be registered with a JSSE
 * security Provider.
 * 
 */
public class RelaxedX509TrustManagerFactory extends TrustManagerFactorySpi {

    @Override
    protected void engineInit(KeyStore keystore) {
        // do nothing
    }

    @Override
    protected void engineInit(ManagerFactoryParameters params) {
        // do nothing
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // A new manager and array are built on every call, so a caller that changes the returned
        // array affects no other caller.
        return new TrustManager[] { new RelaxedX509TrustManager() };
    }
}
