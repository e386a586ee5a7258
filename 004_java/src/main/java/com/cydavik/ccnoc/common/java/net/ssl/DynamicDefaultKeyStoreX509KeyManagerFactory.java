/*
 * Supplies key managers through the KeyManagerFactory service interface while ignoring any
 * keystore, password or parameters handed to init. Both init methods only log a warning, and each
 * request for managers builds a new DynamicDefaultKeyStoreX509KeyManager with no arguments.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Default-backed KeyManagerFactory SPI handing out
 * {@link DynamicDefaultKeyStoreX509KeyManager} instances.
 */
public class DynamicDefaultKeyStoreX509KeyManagerFactory extends KeyManagerFactorySpi {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void engineInit(KeyStore keystore, final char[] password) {
		// only logs the call; the key managers locate their own keystore
		ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(KeyStore)");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void engineInit(ManagerFactoryParameters params) {
		// only logs the call; the key managers locate their own keystore
		ThreadLogger.getLogger(getClass()).warn(getClass().getName() + ".engineInit(ManagerFactoryParameters)");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Implementation creates a new DynamicDefaultKeyStoreX509KeyManager each
	 * time the function is called.
	 */
	@Override
	protected KeyManager[] engineGetKeyManagers() {
		// The array always has length one, and because the factory keeps no fields, this works
		// whether or not an init method ran first.
		return new KeyManager[] { new DynamicDefaultKeyStoreX509KeyManager() };
	}
}
