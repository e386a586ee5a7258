package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implementation of the javax.net.ssl.X509TrustManager interface. Loads a
 * keystore file, delegates to an X509TrustManager built from it, and logs
 * rejected certificate chains.
 */
public class CustomKeyStoreX509TrustManager implements X509TrustManager {
	
	////////////////////////////////////////////////////////////////////////
	// File-specific TrustManager Variables
	protected final File m_keystoreFile;
	protected final KeyStore m_keystore;
	private X509TrustManager m_delegate;
	
	/**
	 * Public constructor. Creates new CustomKeyStoreX509TrustManager using the
	 * specified key store file.
	 * 
	 * @param keystoreFile The keystore file on the filesystem to use as a key source.
	 */
	public CustomKeyStoreX509TrustManager(File keystoreFile) {
		
		m_keystoreFile = keystoreFile;
		
		//Store the custom keystore
		KeyStore newKeystore = null;
		// The keystore is read as JKS with a fixed store password. Any load failure is only logged
		// and leaves newKeystore null, and construction still goes on to build the delegate.
		try {
			newKeystore = KeyStore.getInstance("JKS");
			newKeystore.load(
				new FileInputStream(keystoreFile),
				"changeit".toCharArray()
			);
		}
		catch (CertificateException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		catch (NoSuchAlgorithmException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		catch (KeyStoreException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		catch (FileNotFoundException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		catch (IOException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		// m_keystore is final, so it is assigned once here after the try rather than inside it,
		// where the catch paths would leave it unassigned.
		m_keystore = newKeystore;
		
		//Store the delegate trust manager
		reloadDelegateTrustManager();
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
			// Rethrown after logging so that a rejection still fails the handshake.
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
	
	
	//////////////////////////////////////////////
	// Utility Methods
	
	protected void reloadDelegateTrustManager() {
		
		// This is called from the constructor, so an override runs before subclass fields are
		// initialised. On NoSuchAlgorithmException or KeyStoreException the exception is logged
		// and m_delegate keeps its previous value.
		try {
			// Get an instance of the TrustManagerFactory for the SunPKIX algorithm.
			String JSSE_DEFAULT_ALGORITHM = "SunPKIX";
			TrustManagerFactory factory =
				TrustManagerFactory.getInstance(JSSE_DEFAULT_ALGORITHM);
			
			// Initialize the factory with the keystore
			factory.init(m_keystore);
			
			// Use the first trust manager of the factory as delegate.
			TrustManager[] trustManagers = factory.getTrustManagers();
			// An empty result is turned into NoSuchAlgorithmException so it takes the same logged
			// path as an unknown algorithm.
			if (trustManagers.length == 0)
				throw new NoSuchAlgorithmException(
					"Default TrustManagerFactory algorithm \"" +
					JSSE_DEFAULT_ALGORITHM + "\" is not implemented"
				);
			
			//Flag if more than 1 TrustManager is returned
			if (trustManagers.length > 1) {
				ThreadLogger.getLogger(getClass()).warn("UNIMPLEMENTED: " +
					"More than 1 X509TrustManager instantiated for truststore");
			}
			// Only the first trust manager is used, and it is cast to X509TrustManager; any others
			// are ignored.
			m_delegate = (X509TrustManager) trustManagers[0];
		}
		catch (NoSuchAlgorithmException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
		catch (KeyStoreException e) {
			ThreadLogger.getLogger(getClass()).error(e.getMessage(), e);
		}
	}
}
