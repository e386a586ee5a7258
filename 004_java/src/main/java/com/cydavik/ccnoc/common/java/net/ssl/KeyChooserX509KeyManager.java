package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.NullKeyProvider;

import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * This class delegates the lookup of aliases, keys and certificate chains to key managers obtained
 * from KeyManagerFactory for configurable client and server algorithms, but allows the choice of
 * key alias to be made by a custom implementation of the KeyChooser interface supplied at
 * initialization.<br>
 * <br>
 * Delegates and choosers are static, so they are shared by all instances. Until <code>init</code>
 * is called, the delegates come from the "NullKey" algorithm and no choosers are set.
 */
public final class KeyChooserX509KeyManager extends X509ExtendedKeyManager
{

    /**
     * These four fields are shared by all instances and are assigned only in
     * initializeKeyManagers.
     */
    private static X509ExtendedKeyManager m_clientDelegate = null;

    private static KeyChooser m_clientChooser = null;

    private static X509ExtendedKeyManager m_serverDelegate = null;

    private static KeyChooser m_serverChooser = null;

    /**
     * Runs once per class loader, so instances have delegates even if init is never called. If
     * "NullKey" is unavailable, only a fatal log is written and the delegates stay null.
     */
    static
    {
    	// Register the provider of the "NullKey" algorithm used for the initial delegates
    	Security.addProvider(new NullKeyProvider());

    	// Initialize the delegates with the "NullKey" algorithm until init() supplies others
    	try {
    		initializeKeyManagers("NullKey", null, "NullKey", null);
    	} catch(NoSuchAlgorithmException e) {
    		ThreadLogger.getLogger(KeyChooserX509KeyManager.class).fatal("Could not statically initialize " + KeyChooserX509KeyManager.class.getName() + ": " + e.getMessage(), e);
    	}
    }
    /**
     * This method initializes the delegate key managers and key choosers used by all
     * KeyChooserX509KeyManager instances for client and server certificates.<br>
     * <br>
     *
     * @param clientKeyAlgorithm Identifies the KeyManagerFactory algorithm to use for a client certificate.
     * @param clientKeyChooser A KeyChooser instance which makes choice for a client key and returns
     *            the certificate alias. If <code>null</code>, the client delegate chooses the alias.
     * @param serverKeyAlgorithm Identifies the KeyManagerFactory algorithm to use for a server certificate.
     * @param serverKeyChooser A KeyChooser instance which makes choice for a server key and returns
     *            the certificate alias. If <code>null</code>, the server delegate chooses the alias.
     * @throws NoSuchAlgorithmException if an algorithm is not available or its factory provides no
     *            key managers
     */
    public static final synchronized void init(String clientKeyAlgorithm, KeyChooser clientKeyChooser,
            String serverKeyAlgorithm, KeyChooser serverKeyChooser) throws NoSuchAlgorithmException
    {
        // The class loader is logged because static state is per class loader. An init in one
        // loader does not affect instances loaded by another.
        ThreadLogger log = ThreadLogger.getLogger(KeyChooserX509KeyManager.class);
        if (log.isDebugEnabled()) {
            log.debug(KeyChooserX509KeyManager.class.getName() + ".init()  "
                    + KeyChooserX509KeyManager.class.getClassLoader());
        }
        initializeKeyManagers(clientKeyAlgorithm, clientKeyChooser, serverKeyAlgorithm, serverKeyChooser);
    }

    private static final void initializeKeyManagers(String clientKeyAlgorithm,
            KeyChooser clientChooser, String serverKeyAlgorithm, KeyChooser serverChooser)
            throws NoSuchAlgorithmException
    {
        // Choosers are set before the factories are looked up. If a lookup throws, the new
        // choosers stay paired with the old delegates.
        m_clientChooser = clientChooser;
        m_serverChooser = serverChooser;

        KeyManagerFactory factory = KeyManagerFactory.getInstance(clientKeyAlgorithm);
        KeyManager[] keyManagers = factory.getKeyManagers();

        // A factory that yields no managers is reported like an unknown algorithm.
        if (keyManagers.length == 0)
        {
            throw new NoSuchAlgorithmException("Client KeyManagerFactory algorithm \""
                    + clientKeyAlgorithm + "\" is not implemented");
        }
        else if (keyManagers.length > 1)
        {
            ThreadLogger.getLogger(KeyChooserX509KeyManager.class).warn(
                    "More than 1 X509KeyManager instantiated for algorithm: " + clientKeyAlgorithm);
        }

        // Only the first manager is used. It must be an X509ExtendedKeyManager, or a
        // ClassCastException follows.
        m_clientDelegate = (X509ExtendedKeyManager) keyManagers[0];

        // The server delegate is replaced only after the client one. A failure here leaves the new
        // client delegate with the old server delegate.
        factory = KeyManagerFactory.getInstance(serverKeyAlgorithm);
        keyManagers = factory.getKeyManagers();

        if (keyManagers.length == 0)
        {
            throw new NoSuchAlgorithmException("Server KeyManagerFactory algorithm \""
                    + serverKeyAlgorithm + "\" is not implemented");
        }
        else if (keyManagers.length > 1)
        {
            ThreadLogger.getLogger(KeyChooserX509KeyManager.class).warn(
                    "More than 1 X509KeyManager instantiated for algorithm: " + serverKeyAlgorithm);
        }

        m_serverDelegate = (X509ExtendedKeyManager) keyManagers[0];
    }

    /**
     * Chooses the most appropriate client alias.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".chooseClientAlias()  " + getClass().getClassLoader());
        }
        // Without a chooser, the client delegate picks the alias itself.
        if (m_clientChooser == null)
        {
            return m_clientDelegate.chooseClientAlias(keyType, issuers, socket);
        }
        else
        {
            // The chooser is given the delegate so it can list aliases and inspect their chains.
            return m_clientChooser.chooseKeyAlias(m_clientDelegate, keyType, issuers, socket);
        }
    }

    /**
     * Chooses the most appropriate server alias.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".chooseServerAlias()");
            // The exception is created only to record the call stack in the log; nothing is
            // thrown.
            log.debug("Stack trace for chooseServerAlias", new Exception());
        }
        if (m_serverChooser == null)
        {
            return m_serverDelegate.chooseServerAlias(keyType, issuers, socket);
        }
        else
        {
            // KeyChooser takes an array, so the single key type is wrapped. Example: "RSA" becomes
            // {"RSA"}.
            String[] keyTypes = { keyType };
            return m_serverChooser.chooseKeyAlias(m_serverDelegate, keyTypes, issuers, socket);
        }
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getCertificateChain()");
        }
        // The alias may belong to either delegate. The client one is asked first, and the server
        // one when it returns null or an empty chain.
        X509Certificate[] chain = m_clientDelegate.getCertificateChain(alias);
        if (chain == null || chain.length == 0)
        {
            if (log.isDebugEnabled()) {
                log.debug("Falling back to server algorithm to locate certificate chain");
            }
            chain = m_serverDelegate.getCertificateChain(alias);
        }
        return chain;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getClientAliases()");
        }
        return m_clientDelegate.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getPrivateKey()");
        }
        PrivateKey key = m_clientDelegate.getPrivateKey(alias);
        // Same fallback as for chains: a null from the client delegate sends the lookup to the
        // server delegate.
        if (key == null)
        {
            if (log.isDebugEnabled()) {
                log.debug("Falling back to server algorithm to locate private key");
            }
            key = m_serverDelegate.getPrivateKey(alias);
        }
        return key;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getServerAliases()");
        }
        return m_serverDelegate.getServerAliases(keyType, issuers);
    }

}
