package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The DynamicDefaultKeyStoreX509KeyManager class implements the javax.net.ssl.X509KeyManager
 * interface by delegating to a DynamicKeyStoreX509KeyManager wrapped around the first
 * keystore found in the default locations, and logs calls for which the delegate
 * found nothing.
 */
public final class DynamicDefaultKeyStoreX509KeyManager extends X509ExtendedKeyManager {
	
	////////////////////////////////////////////////////////////////////////
	// Delegated KeyManager Variables
	protected final X509ExtendedKeyManager m_delegate;
	
	/**
	 * Public constructor. Creates new DynamicDefaultKeyStoreX509KeyManager using the
	 * first java keystore found in the default locations.
	 */
	public DynamicDefaultKeyStoreX509KeyManager() {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		
		//Find the keystore, and throw an error if it can't be located
		String[] possibleKeystoreFilenames = new String[] {
			System.getProperty("javax.net.ssl.keyStore"),
			System.getProperty("catalina.base") == null ? null :
				System.getProperty("catalina.base") + "/keystore",
			System.getProperty("catalina.base") == null ? null :
				System.getProperty("catalina.base") + "/keyStore"
		};
		// Candidates are tried in order: the javax.net.ssl.keyStore property, then
		// catalina.base/keystore and catalina.base/keyStore. The two casings name different files
		// only on case-sensitive filesystems. Null entries come from unset properties and are
		// skipped. The first existing regular file wins, so a directory with a candidate name is
		// passed over.
		File keystore = null;
		for (int i=0; i<possibleKeystoreFilenames.length; ++i) {
			
			//Check the possible filename
			if (possibleKeystoreFilenames[i] != null) {
				File possibleKeystore = new File(possibleKeystoreFilenames[i]);
				
				//Select the file if it exists
				if (possibleKeystore.exists() && possibleKeystore.isFile()) {
					keystore = possibleKeystore;
					break;
				}
			}
		}
		// There is no fallback store; without a candidate the object cannot be constructed.
		if (keystore == null)
			throw new IllegalStateException("Could not find a keystore in the default locations");
		
		//Debugging
		String keystorePath = null;
		// The canonical path only feeds the debug line, so failing to resolve it does not stop
		// construction.
		try {
			keystorePath = keystore.getCanonicalPath();
		}
		catch (IOException e) {
			log.warn("Could not determine keystore path", e);
			//Can't find the keystore path
			keystorePath = "<UNKNOWN PATH>";
		}
		log.debug("Delegating to dynamic KeyManager wrapped around keystore file: " + keystorePath);
		
		//Create the delegate key manager for the keystore
		m_delegate = new DynamicKeyStoreX509KeyManager(keystore);
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509KeyManager Implementation
	
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".chooseClientAlias()");
		
		//Perform delegated call
		String retval = m_delegate.chooseClientAlias(keyType, issuers, socket);
		// A null result means no alias matched. It is returned unchanged after the call parameters
		// are dumped at warn level.
		if (retval == null) {
			//Log the failing parameters
			log.warn("Delegate found no alias for parameters, returning null");
			DynamicDefaultKeyStoreX509KeyManager.logKeyChoiceParameters(
				log, keyType, issuers, socket
			);
		}
		return retval;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".chooseServerAlias()");
		
		//Perform delegated call
		String retval = m_delegate.chooseServerAlias(keyType, issuers, socket);
		if (retval == null) {
			//Log the failing parameters
			log.warn("Delegate found no alias for parameters, returning null");
			// The single keyType is wrapped in a one-element array to fit logKeyChoiceParameters.
			DynamicDefaultKeyStoreX509KeyManager.logKeyChoiceParameters(
				log, new String[] { keyType }, issuers, socket
			);
		}
		return retval;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".getCertificateChain()");
		
		//Perform delegated call
		X509Certificate[] retval = m_delegate.getCertificateChain(alias);
		if (retval == null) {
			log.warn("Delegate found no cert chain for alias, returning null: " + alias);
		}
		return retval;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".getClientAliases()");
		
		//Perform delegated call
		String[] retval = m_delegate.getClientAliases(keyType, issuers);
		if (retval == null) {
			//Log the failing parameters
			log.warn("Delegate found no aliases for parameters, returning null");
			// This signature has no socket, so null is passed and logged as <NULL>.
			DynamicDefaultKeyStoreX509KeyManager.logKeyChoiceParameters(
				log, new String[] { keyType }, issuers, null
			);
		}
		return retval;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".getPrivateKey()");
		
		//Perform delegated call
		PrivateKey retval = m_delegate.getPrivateKey(alias);
		if (retval == null) {
			log.warn("Delegate found no private key for alias, returning null: " + alias);
		}
		return retval;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".getServerAliases()");
		
		//Perform delegated call
		String[] retval = m_delegate.getServerAliases(keyType, issuers);
		if (retval == null) {
			//Log the failing parameters
			log.warn("Delegate found no aliases for parameters, returning null");
			DynamicDefaultKeyStoreX509KeyManager.logKeyChoiceParameters(
				log, new String[] { keyType }, issuers, null
			);
		}
		return retval;
	}
	
	
	//////////////////////////////////////////////////////////////
	// javax.net.ssl.X509ExtendedKeyManager Implementation
	
	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		// The SSLEngine variants return the delegate's result without the null-result logging done
		// by the socket variants.
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".chooseEngineClientAlias()");
		
		//Perform delegated call
		return m_delegate.chooseEngineClientAlias(keyType, issuers, engine);
	}
	
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		//Debugging
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + ".chooseEngineServerAlias()");
		
		//Perform delegated call
		return m_delegate.chooseEngineServerAlias(keyType, issuers, engine);
	}
	
	
	//////////////////////////////////////////////
	// Utility Methods
	
	private static final void logKeyChoiceParameters(
			ThreadLogger log, String[] keyType, Principal[] issuers, Socket socket) {
		
		//Log each method parameter
		//keyType
		if (keyType == null)
			log.warn("keyType: <NULL>");
		else
			for (int i=0; i<keyType.length; ++i)
				log.warn("keyType[" + i + "]: " + keyType[i].toString());
		
		//issuers
		if (issuers == null)
			log.warn("issuers: <NULL>");
		else
			for (int i=0; i<issuers.length; ++i)
				log.warn("issuers[" + i + "]: " + issuers[i].toString());
		
		//socket
		if (socket == null) {
			log.warn("socket: <NULL>");
		}
		else {
			try {
				String message = "socket: ";
				// getInetAddress() is null on an unconnected socket, and getPort() then reports 0.
				message += (socket.getInetAddress() == null ?
					"<NULL>" : socket.getInetAddress().getHostAddress());
				message += (":" + socket.getPort() + " -> ");
				message += (socket.getLocalAddress() == null ?
					"<NULL>" : socket.getLocalAddress().getHostAddress());
				message += (":" + socket.getLocalPort());
				log.warn(message);
			}
			catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
