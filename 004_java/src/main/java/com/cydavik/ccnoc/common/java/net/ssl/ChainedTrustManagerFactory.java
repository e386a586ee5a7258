package com.cydavik.ccnoc.common.java.net.ssl;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * A customized TrustManagerFactory. We can build a TrustManagerFactory that has
 * the behavior of a TrustManagerFactory who's TrustManagers return TrustManagers
 * from other underlying TrustManagerFactories.
 * 
 */
public class ChainedTrustManagerFactory extends TrustManagerFactorySpi
{
	/**
	 * This is static, so one setAlgorithms call configures every factory instance. The same array
	 * reference is handed to each ChainedTrustManager.
	 */
	private static String[] m_algorithms = null;

	/**
	 * Both init forms are rejected; configuration happens only through setAlgorithms.
	 */
	@Override
	protected void engineInit(KeyStore keyStore) {
		throw new UnsupportedOperationException(getClass().getName()
			+ ".engineInit(KeyStore)");
	}

	@Override
	protected void engineInit(ManagerFactoryParameters parameters) {
		throw new UnsupportedOperationException(getClass().getName()
			+ ".engineInit(ManagerFactoryParameters)");
	}

	@Override
	protected TrustManager[] engineGetTrustManagers() {
		// setAlgorithms must be called before any trust managers are requested.
		if (m_algorithms == null)
			throw new IllegalStateException("ChainedTrustManagerFactory has "
				+ "not been initialized by calling \"setAlgorithms\"");

		return new TrustManager[] { new ChainedTrustManager(m_algorithms) };
	}

	/**
	 * Sets the algorithms used by <code>ChainedTrustManagerFactory</code>.
	 * The actual implementation class(es) of the algorithms are decided by the
	 * properties in $JAVA_HOME/jre/lib/security/java.security.
	 * 
	 * @param algorithms
	 *            The algorithms: "SunX509", "IbmX509", etc.
	 */
	public static final void setAlgorithms(final String[] algorithms) {
		m_algorithms = algorithms;
	}

}
