/*
 * Supplies trust managers through the TrustManagerFactory service interface without using any
 * keystore or parameters from the caller. Init calls are reduced to a logged warning, and every
 * request returns a one-element array holding a newly built
 * DynamicDefaultKeyStoreX509TrustManager, so the factory holds no state.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Default-backed TrustManagerFactory SPI handing out
 * {@link DynamicDefaultKeyStoreX509TrustManager} instances.
 */
public class DynamicDefaultKeyStoreX509TrustManagerFactory extends TrustManagerFactorySpi {

	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Implementation note:</b> TrustManagers always load a local truststore
	 * directly, so this method never has any effect.
	 */
	@Override
	protected void engineInit(KeyStore keystore) {
		// The keystore may be null or anything else; it is never read, only the call is logged.
		ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(KeyStore)");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Implementation note:</b> TrustManagers always load a local truststore
	 * directly, so this method never has any effect.
	 */
	@Override
	protected void engineInit(ManagerFactoryParameters params) {
		// The parameters object is never inspected, so a null or unsupported type is never
		// rejected.
		ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(ManagerFactoryParameters)");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Implementation creates a new DynamicDefaultKeyStoreX509TrustManager each
	 * time the function is called.
	 */
	@Override
	protected TrustManager[] engineGetTrustManagers() {
		// Since the factory has no fields, calling engineInit first is not required.
		return new TrustManager[] { new DynamicDefaultKeyStoreX509TrustManager() };
	}

}
