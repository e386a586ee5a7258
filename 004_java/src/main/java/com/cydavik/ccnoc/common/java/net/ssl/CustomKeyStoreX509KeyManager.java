package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Custom {@link X509ExtendedKeyManager} that interacts with a specific keystore file.
 */
public class CustomKeyStoreX509KeyManager extends X509ExtendedKeyManager {
    /** Keystore file used by this X509KeyManager */
    protected final File m_keystoreFile;
    
    /** Keystore loaded from our {@link #m_keystoreFile} */
    protected final KeyStore m_keystore;
    
    /**
     * Set only by reloadDelegateKeyManager on success. It stays null if the first load fails, and
     * every delegating method dereferences it.
     */
    private X509ExtendedKeyManager m_delegate;
    
    /**
     * Creates a custom keystore X509KeyManager.
     * 
     * @param keystoreFile
     *            Java keystore file (with a password of 'changeit')
     */
    public CustomKeyStoreX509KeyManager(final File keystoreFile) {
        // Load failures are only logged, so construction always completes.
        m_keystoreFile = keystoreFile;
        KeyStore newKeystore = null;
        
        try {
            // If getInstance fails, the keystore stays null. If only load fails, an unloaded
            // keystore object is kept.
            newKeystore = KeyStore.getInstance("JKS");
            newKeystore.load(new FileInputStream(keystoreFile), "changeit".toCharArray());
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
        
        // Set our keystore member variable
        m_keystore = newKeystore;
        
        // Must follow the assignment of m_keystore, which it reads. Because it is called from the
        // constructor, an override in a subclass runs before that subclass's fields are
        // initialized.
        reloadDelegateKeyManager();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Delegates the call to the delegate key manager.
     */
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
            final Socket socket) {
        // See if we can just get the delegate X509KeyManager to do the job.
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        // The guard avoids building debug strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".chooseClientAlias()");
            logKeyChoiceParameters(log, keyType, issuers, socket);
        }
        
        // The delegate's answer, including null, is returned unchanged.
        return m_delegate.chooseClientAlias(keyType, issuers, socket);
    }
    
    /** {@inheritDoc} */
    public String chooseServerAlias(final String keyType, final Principal[] issuers,
            final Socket socket) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            // The single key type is wrapped in an array so the shared logging helper can be
            // reused.
            logKeyChoiceParameters(log, new String[] { keyType }, issuers, socket);
        }
        
        String retval = m_delegate.chooseServerAlias(keyType, issuers, socket);
        
        if (log.isDebugEnabled()) {
            log.debug("retval: " + retval);
        }
        
        return retval;
    }
    
    /** {@inheritDoc} */
    public X509Certificate[] getCertificateChain(final String alias) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getCertificateChain()");
        }
        
        X509Certificate[] retval = m_delegate.getCertificateChain(alias);
        
        // A missing chain is logged as a warning, but null is still returned to the caller.
        if (retval == null) {
            log.warn("No certificate chain located for alias: " + alias);
        }
        
        else {
            if (log.isDebugEnabled()) {
                log.debug("Length of certificate chain: " + retval.length);
            }
        }
        
        return retval;
    }
    
    /** {@inheritDoc} */
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getClientAliases()");
        }
        
        return m_delegate.getClientAliases(keyType, issuers);
    }
    
    /** {@inheritDoc} */
    public PrivateKey getPrivateKey(final String alias) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getPrivateKey()");
            log.debug("alias: " + alias);
        }
        
        PrivateKey retval = m_delegate.getPrivateKey(alias);
        
        // A missing private key is likewise logged and passed through as null.
        if (retval == null) {
            log.warn("No private key located for alias: " + alias);
        }
        
        else {
            if (log.isDebugEnabled()) {
                log.debug("retval: " + retval.getAlgorithm() + ", " + retval.getFormat());
            }
        }
        
        return retval;
    }
    
    /** {@inheritDoc} */
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".getServerAliases()");
        }
        
        return m_delegate.getServerAliases(keyType, issuers);
    }
    
    /** {@inheritDoc} */
    @Override
    public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers,
            final SSLEngine engine) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".chooseEngineClientAlias()");
        }
        
        return m_delegate.chooseEngineClientAlias(keyTypes, issuers, engine);
    }
    
    /** {@inheritDoc} */
    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers,
            final SSLEngine engine) {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        if (log.isDebugEnabled()) {
            log.debug(getClass().getName() + ".chooseEngineServerAlias()");
        }
        
        return m_delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }
    
    /**
     * Reloads the delegate {@link X509ExtendedKeyManager} with a fresh one initialized with the
     * current state of the {@link #m_keystore}.
     */
    protected void reloadDelegateKeyManager() {
        ThreadLogger log = ThreadLogger.getLogger(getClass());
        
        try {
            // Each reload builds a new factory from the current keystore contents, so entries
            // added to m_keystore since the last reload become visible.
            final String JSSE_DEFAULT_ALGORITHM = "SunX509";
            KeyManagerFactory factory = KeyManagerFactory.getInstance(JSSE_DEFAULT_ALGORITHM);
            
            // Private keys must be recoverable with the same password used to load the keystore.
            // Otherwise UnrecoverableKeyException is logged and the previous delegate is kept.
            factory.init(m_keystore, "changeit".toCharArray());
            
            KeyManager[] keyManagers = factory.getKeyManagers();
            
            // An empty result is routed into the NoSuchAlgorithmException handler below, so it is
            // logged like the other failures.
            if (keyManagers.length == 0) {
                throw new NoSuchAlgorithmException("Default KeyManagerFactory algorithm \"" + JSSE_DEFAULT_ALGORITHM + "\" is not implemented");
            }
            
            else if (keyManagers.length > 1) {
                // Just report this as a warning. We will grab the first KeyManager instantiated
                // from the keystore.
                log.warn("More than 1 X509KeyManager instantiated for keystore");
            }
            
            if (log.isDebugEnabled()) {
                log.debug(getClass().getName() + ": Creating new delegate KeyManager");
            }
            
            // Only the first key manager is used. The cast throws ClassCastException, which is not
            // caught here, if that manager is not an X509ExtendedKeyManager.
            m_delegate = (X509ExtendedKeyManager) keyManagers[0];
        }
        
        catch (NoSuchAlgorithmException e) {
            // All three failures leave m_delegate unchanged.
            log.error(e.getMessage(), e);
        }
        
        catch (KeyStoreException e) {
            log.error(e.getMessage(), e);
        }
        
        catch (UnrecoverableKeyException e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Convenience method which logs the contents of the keyType, issuers, and socket parameters as
     * passed to any of the methods which can choose the key alias (server and client, basic or
     * extended). Note: this method only performs logging if DEBUG level is enabled for the passed
     * in log.
     * 
     * @param log
     *            {@link ThreadLogger} to log to
     * @param keyType
     *            The types of keys valid for the SSL connection
     * @param issuers
     *            An array of issuing authority {@link Principal}s
     * @param socket
     *            {@link Socket} of the incoming connection
     */
    private final void logKeyChoiceParameters(final ThreadLogger log, final String[] keyType,
            final Principal[] issuers, final Socket socket) {
        // Null arrays are logged as <NULL> instead of being iterated.
        if (keyType == null) {
            log.debug("keyType: <NULL>");
        }
        
        else {
            for (int i = 0; i < keyType.length; i++) {
                log.debug("keyType[" + i + "]: " + keyType[i].toString());
            }
        }
        
        if (issuers == null) {
            log.debug("issuers: <NULL>");
        }
        
        else {
            for (int i = 0; i < issuers.length; i++) {
                log.debug("issuers[" + i + "]: " + issuers[i].toString());
            }
        }
        
        if (socket == null) {
            log.debug("socket: <NULL>");
        }
        
        else {
            // Any failure while reading the socket addresses is logged, not propagated
            try {
                String message = "socket: ";
                
                // An unconnected socket has no remote address, so null is logged as <NULL>.
                message += (socket.getInetAddress() == null ? "<NULL>" : socket.getInetAddress()
                        .getHostAddress());
                message += ":" + socket.getPort() + " -> ";
                message += (socket.getLocalAddress() == null ? "<NULL>" : socket.getLocalAddress()
                        .getHostAddress());
                message += ":" + socket.getLocalPort();
                
                log.debug(message);
            }
            
            catch (Throwable e) {
                // Catching Throwable keeps a logging failure from breaking the key choice in
                // progress.
                log.error(e.getMessage(), e);
            }
        }
    }
}
