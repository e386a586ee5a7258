package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Custom {@link X509TrustManager} that looks for {@link X509TrustManager}s generated from
 * {@link TrustManager} arrays returned from a list of trust manager algorithms. A certificate
 * chain is trusted as soon as the trust manager of one of the algorithms accepts it.
 */
public class ChainedTrustManager implements X509TrustManager {
    /**
     * Array of algorithms used to check trust for server and client certificates. The first
     * {@link TrustManager} that trusts a client or server certificate terminates the search about
     * whether that certificate chain is trusted or not.
     */
    private final String[] m_algorithms;
    
    /**
     * Constructs a ChainedTrustManager. The validity of the algorithms in the {@link String} array
     * is not checked.
     * 
     * @param algorithms
     *            An array of {@link String}s of the algorithms to "chain" and use to check whether
     *            certificates are trusted.
     */
    public ChainedTrustManager(final String[] algorithms) {
        // The array is stored as given, so later changes by the caller affect every check. An
        // empty array rejects every chain.
        m_algorithms = algorithms;
    }
    
    /** {@inheritDoc} */
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        // Algorithms are tried in array order, and a fresh factory is obtained on each call. An
        // unknown algorithm, an unusable trust store or a rejecting trust manager moves on to the
        // next algorithm.
        for (int i = 0; i < m_algorithms.length; i++) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(m_algorithms[i]);
                // a JDK factory hands out trust managers only once initialised; null means its
                // default trust store
                factory.init((KeyStore) null);
                TrustManager[] tms = factory.getTrustManagers();
                
                // The return inside this loop means only the first trust manager of each algorithm
                // is consulted.
                for (int j = 0; j < tms.length; j++) {
                    ((X509TrustManager) tms[j]).checkClientTrusted(chain, authType);
                    return;
                }
            }
            
            catch (CertificateException e) {
                // Ignore
            }
            
            catch (NoSuchAlgorithmException e) {
                // Ignore
            }
            
            catch (KeyStoreException e) {
                // Ignore
            }
        }
        
        // Reached only when no algorithm accepted the chain, and the exception carries no message
        // or cause.
        throw new CertificateException();
    }
    
    /** {@inheritDoc} */
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        // Same rule as checkClientTrusted: the first accepting algorithm wins, and failures fall
        // through to the next one.
        for (int i = 0; i < m_algorithms.length; i++) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(m_algorithms[i]);
                // a JDK factory hands out trust managers only once initialised; null means its
                // default trust store
                factory.init((KeyStore) null);
                TrustManager[] tms = factory.getTrustManagers();
                
                for (int j = 0; j < tms.length; j++) {
                    ((X509TrustManager) tms[j]).checkServerTrusted(chain, authType);
                    return;
                }
            }
            
            catch (CertificateException e) {
                // Ignore
            }
            
            catch (NoSuchAlgorithmException e) {
                // Ignore
            }
            
            catch (KeyStoreException e) {
                // Ignore
            }
        }
        
        throw new CertificateException();
    }
    
    /** {@inheritDoc} */
    public final X509Certificate[] getAcceptedIssuers() {
        // Issuers from every trust manager of every algorithm are concatenated in order,
        // duplicates included. Unknown algorithms are logged and skipped, so the result may be
        // empty.
        ArrayList<X509Certificate> totalIssuers = new ArrayList<X509Certificate>();
        
        for (int i = 0; i < m_algorithms.length; i++) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(m_algorithms[i]);
                // a JDK factory hands out trust managers only once initialised; null means its
                // default trust store
                factory.init((KeyStore) null);
                TrustManager[] tms = factory.getTrustManagers();
                
                for (int j = 0; j < tms.length; j++) {
                    X509Certificate[] issuers = ((X509TrustManager) tms[j]).getAcceptedIssuers();
                    
                    for (int k = 0; k < issuers.length; k++) {
                        totalIssuers.add(issuers[k]);
                    }
                }
            }
            
            catch (NoSuchAlgorithmException e) {
                ThreadLogger.getLogger(getClass()).warn(
                        "Unsupported algorithm in " + getClass().getName() + ": "
                                + m_algorithms[i], e);
            }
            
            catch (KeyStoreException e) {
                ThreadLogger.getLogger(getClass()).warn(
                        "Default trust store unusable in " + getClass().getName() + ": "
                                + m_algorithms[i], e);
            }
        }
        
        return totalIssuers.toArray(new X509Certificate[0]);
    }
}
