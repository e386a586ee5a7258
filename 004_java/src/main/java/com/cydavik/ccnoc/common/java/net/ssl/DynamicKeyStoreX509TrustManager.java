package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

/**
 * The DynamicKeyStoreX509TrustManager class implements the javax.net.ssl.X509TrustManager
 * interface by delegating to a CustomKeyStoreX509TrustManager instance.
 * In difference to CustomKeyStoreX509TrustManager it allows the key store to be changed
 * at runtime: every method recreates the delegate if the keystore file was modified.
 */
public final class DynamicKeyStoreX509TrustManager implements X509TrustManager {
	
	////////////////////////////////////////////////////////////////////////
	// Delegated X509TrustManager Variables
	protected X509TrustManager m_delegate; //To update on change
	private final File m_keystoreFile;
	
	//This instance's per-thread cache of modification checkers, keyed by canonical file path
	private final ThreadLocal<Map<String, ModificationTimeChecker>> m_checkers = new ThreadLocal<Map<String, ModificationTimeChecker>>();
	
	/**
	 * Public constructor. Creates new DynamicKeyStoreX509TrustManager using the specified
	 * key store file.
	 * <p>
	 * @param keystoreFile The keystore file on the filesystem to use as a key source.
	 */
	public DynamicKeyStoreX509TrustManager(File keystoreFile) {
		
		//Construct delegate
		ThreadLogger.getLogger(getClass()).debug("DynamicKeyStoreX509TrustManager.<const>");
		// Only the constructing thread's map receives this checker. Other threads create theirs on
		// first use.
		m_keystoreFile = keystoreFile;
		
		//Pre-populate the modification checker for the file
		getCheckerForFile(keystoreFile);
		
		//Store the wrapped trust manager
		m_delegate = new CustomKeyStoreX509TrustManager(keystoreFile);
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509TrustManager Implementation
	
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Delegate the rest of the method
		m_delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Delegate the rest of the method
		m_delegate.checkServerTrusted(chain, authType);
	}

	/**
	 * Like the trust checks, this runs reloadKeyStoreOnUpdate first, so a replaced truststore
	 * applies from the next call.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Delegate the rest of the method
		return m_delegate.getAcceptedIssuers();
	}
	
	
	//////////////////////////////////////////////
	// Utility Methods
	private final void reloadKeyStoreOnUpdate() {
		
		//Debugging
		ModificationTimeChecker checker = getCheckerForFile(m_keystoreFile);
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(
				"Checking last update time on keystore file: " + checker.getLastUpdate() + " ?< " + checker.getLastModified()
			);
		
		//Check the keystore for modifications
		if (checker.getLastUpdate() < checker.getLastModified()) {
			ThreadLogger.getLogger(getClass()).info("Reloading truststore file");
			// The checker is marked before the rebuild, so this thread rebuilds at most once per
			// change. Other threads hold their own checkers and each rebuild the shared m_delegate
			// once as well.
			checker.updateLastUpdate();
			
			//Reload the keystore manager
			m_delegate = new CustomKeyStoreX509TrustManager(m_keystoreFile);
		}
	}
	
	/**
	 * This is a per-thread map keyed by canonical path, held by this instance alone, so every
	 * manager over a file sees each change of that file.
	 */
	private ModificationTimeChecker getCheckerForFile(File file) {
		
		//Check / create the HashMap to cache
		if (m_checkers.get() == null) m_checkers.set(new HashMap<String, ModificationTimeChecker>());
		
		//Locate the cached checker
		String filename = null;
		try {
			// On IOException the null filename becomes the HashMap key.
			filename = file.getCanonicalPath();
		}
		catch (IOException e) {
			ThreadLogger.getLogger(DynamicKeyStoreX509TrustManager.class).error(e.getMessage(), e);
		}
		ModificationTimeChecker checker = m_checkers.get().get(filename);
		
		//Set the checker if it doesn't exist
		if (checker == null) {
			checker = new ModificationTimeChecker(file);
			m_checkers.get().put(filename, checker);
		}
		return checker;
	}
}
