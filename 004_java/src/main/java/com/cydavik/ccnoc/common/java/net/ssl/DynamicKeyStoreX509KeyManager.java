package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The DynamicKeyStoreX509KeyManager class implements the javax.net.ssl.X509KeyManager
 * interface by delegating to a CustomKeyStoreX509KeyManager instance.
 * In difference to CustomKeyStoreX509KeyManager it allows the key store to be changed
 * at runtime: every method recreates the delegate if the keystore file was modified.
 */
public final class DynamicKeyStoreX509KeyManager extends X509ExtendedKeyManager {
	
	////////////////////////////////////////////////////////////////////////
	// Delegated X509KeyManager Variables
	protected X509ExtendedKeyManager m_delegate; //To update on change
	private final File m_keystoreFile;
	//This instance's per-thread cache of modification checkers, keyed by canonical file path
	private final ThreadLocal<Map<String, ModificationTimeChecker>> m_checkers = new ThreadLocal<Map<String, ModificationTimeChecker>>();
	
	/**
	 * Public constructor. Creates new DynamicKeyStoreX509KeyManager using the specified
	 * key store file.
	 * <p>
	 * @param keystoreFile The keystore file on the filesystem to use as a key source.
	 */
	public DynamicKeyStoreX509KeyManager(File keystoreFile) {
		
		//Construct delegate
		ThreadLogger.getLogger(getClass()).debug("DynamicKeyStoreX509KeyManager.<const>");
		// Only the constructing thread's map gets this checker. Other threads create theirs on
		// first use in reloadKeyStoreOnUpdate.
		m_keystoreFile = keystoreFile;
		
		//Pre-populate the modification checker for the file
		getCheckerForFile(keystoreFile);
		
		//Store the wrapped key manager
		m_delegate = new CustomKeyStoreX509KeyManager(keystoreFile);
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509KeyManager Implementation
	
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".chooseClientAlias()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.chooseClientAlias(keyType, issuers, socket);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".chooseServerAlias()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".getCertificateChain()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".getClientAliases()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".getPrivateKey()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".getServerAliases()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.getServerAliases(keyType, issuers);
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509ExtendedKeyManager Implementation
	
	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".chooseEngineClientAlias()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.chooseEngineClientAlias(keyType, issuers, engine);
	}
	
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		//Debugging
		if (ThreadLogger.getLogger(getClass()).isDebugEnabled())
			ThreadLogger.getLogger(getClass()).debug(getClass().getName() + ".chooseEngineServerAlias()");
		
		//Reload the keystore if it has been modified
		reloadKeyStoreOnUpdate();
		
		//Perform delegated call
		return m_delegate.chooseEngineServerAlias(keyType, issuers, engine);
	}
	
	
	//////////////////////////////////////////////
	// Utility Methods
	private final void reloadKeyStoreOnUpdate() {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		// Every key manager call, including the engine variants, runs this check first, so a
		// changed file takes effect on the next call.
		ModificationTimeChecker checker = getCheckerForFile(m_keystoreFile);
		if (log.isDebugEnabled()) log.debug(
			"Checking last update time on keystore file: " + checker.getLastUpdate() + " ?< " + checker.getLastModified()
		);
		
		//Check the keystore for modifications
		if (checker.getLastUpdate() < checker.getLastModified()) {
			log.info("Reloading keystore file");
			// The checker is marked before the new delegate is built, so this thread attempts at
			// most one rebuild per detected change.
			checker.updateLastUpdate();
			
			//Reload the keystore manager
			if (log.isDebugEnabled())
				log.debug(getClass().getName() + ": Creating new delegate KeyManager");
			// m_delegate is shared by all threads while checkers are per thread, so every thread
			// that has not yet seen a change rebuilds the delegate once on its own.
			m_delegate = new CustomKeyStoreX509KeyManager(m_keystoreFile);
		}
	}
	
	/**
	 * Checkers live in this instance's per-thread HashMap keyed by canonical path, so every
	 * manager over a file sees each change of that file, and the map is never touched by two
	 * threads.
	 */
	private ModificationTimeChecker getCheckerForFile(File file) {
		
		//Check / create the HashMap to cache
		if (m_checkers.get() == null) m_checkers.set(new HashMap<String, ModificationTimeChecker>());
		
		//Locate the cached checker
		String filename = null;
		try {
			// If the path cannot be resolved, the error is logged and the null filename is used as
			// the HashMap key.
			filename = file.getCanonicalPath();
		}
		catch (IOException e) {
			ThreadLogger.getLogger(DynamicKeyStoreX509KeyManager.class).error(e.getMessage(), e);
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
