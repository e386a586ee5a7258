package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The DynamicDefaultKeyStoreX509TrustManager class implements the javax.net.ssl.X509TrustManager
 * interface by delegating to a DynamicKeyStoreX509TrustManager wrapped around the first
 * truststore found in the default locations, and logs rejected certificate chains.
 */
public final class DynamicDefaultKeyStoreX509TrustManager implements X509TrustManager {
	
	////////////////////////////////////////////////////////////////////////
	// Delegated TrustManager Variables
	protected final X509TrustManager m_delegate;
	
	/**
	 * Public constructor. Creates new DynamicDefaultKeyStoreX509TrustManager using the
	 * first java keystore found in the default locations.
	 */
	public DynamicDefaultKeyStoreX509TrustManager() {
		
		//Find the truststore, and throw an error if it can't be located
		String[] possibleTruststoreFilenames = new String[] {
			System.getProperty("javax.net.ssl.trustStore"),
			System.getProperty("catalina.base") == null ? null :
				System.getProperty("catalina.base") + "/truststore",
			System.getProperty("catalina.base") == null ? null :
				System.getProperty("catalina.base") + "/trustStore",
			System.getProperty("java.home") + "/lib/security/jssecacerts",
			System.getProperty("java.home") + "/lib/security/cacerts"
		};
		// Lookup order is the javax.net.ssl.trustStore property, then catalina.base/truststore and
		// catalina.base/trustStore, then the JRE's lib/security/jssecacerts before cacerts, the
		// same preference JSSE uses for its default truststore. java.home is always set by the
		// JVM, so the last two entries are never null. The first existing regular file wins.
		File truststore = null;
		for (int i=0; i<possibleTruststoreFilenames.length; ++i) {
			
			//Check the possible filename
			if (possibleTruststoreFilenames[i] != null) {
				File possibleTruststore = new File(possibleTruststoreFilenames[i]);
				
				//Select the file if it exists
				if (possibleTruststore.exists() && possibleTruststore.isFile()) {
					truststore = possibleTruststore;
					break;
				}
			}
		}
		// This is reached only when no candidate, not even the JRE's cacerts, is a regular file.
		if (truststore == null)
			throw new IllegalStateException("Could not find a truststore in the default locations");
		
		//Debugging
		String truststorePath = null;
		// The canonical path is used only for the debug line, so an IOException does not stop
		// construction.
		try {
			truststorePath = truststore.getCanonicalPath();
		}
		catch (IOException e) {
			ThreadLogger.getLogger(getClass()).warn("Could not determine truststore path", e);
			//Can't find the truststore path
			truststorePath = "<UNKNOWN PATH>";
		}
		ThreadLogger.getLogger(getClass()).debug(
			"Delegating to dynamic TrustManager wrapped around truststore file: " + truststorePath
		);
		
		//Create the delegate trust manager for the truststore
		m_delegate = new DynamicKeyStoreX509TrustManager(truststore);
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509TrustManager Implementation
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		try {
			//Delegate to wrapped implementation
			m_delegate.checkClientTrusted(chain, authType);
		}
		catch (CertificateException e) {
			ThreadLogger.getLogger(getClass()).warn("Delegate rejected client certificate chain, rethrowing exception", e);
			// Rethrown after logging so that the rejection still fails the handshake.
			throw e;
		}
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		try {
			//Delegate to wrapped implementation
			m_delegate.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e) {
			ThreadLogger.getLogger(getClass()).warn("Delegate rejected server certificate chain, rethrowing exception", e);
			throw e;
			
		}
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		//Delegate to wrapped implementation
		return m_delegate.getAcceptedIssuers();
	}
}
