/*
 * An abstract JSSE factory that keeps a default SSLContext algorithm fixed at construction and
 * builds the inherited sslFactory from it in initFactory. On each create, it reads a ThreadLocal
 * supplied by the subclass. If that holds an algorithm name, a socket factory for that name is
 * built, swapped into sslFactory only for the parent's create call, and then restored in a finally
 * block. create is synchronized, so a concurrent create on the same instance waits rather than
 * picking up another thread's temporary factory.
 */
package com.cydavik.ccnoc.common.axis.components.net;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.SSLContextProvider;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.JSSESocketFactory;

/**
 * This class is a JSSE factory that allows us to override the SSLContext algorithm used by the factory.
 *
 * To activate dynamic override, the algorithm string must be available in SSLContextProvider, and you
 * must set that string in the ThreadLocal returned by getOverrideAlgorithmThreadLocal().
 * When the factory is used to create sockets on the same thread, it will override the algorithm before
 * creating the sockets, and then reset back to the default.
 *
 * When done, you must clear that ThreadLocal to avoid any leakage of
 * the override anywhere else.
 */
public abstract class OverrideSecureSocketFactory extends JSSESocketFactory {

    /**
     * The default algorithm name for this instance. initFactory uses it, and it appears in the log
     * line when an override replaces it.
     */
    private final String m_contextAlgorithm;

    static {
        Security.addProvider(new SSLContextProvider());
    }

    /**
     * Subclasses return the ThreadLocal that holds the override algorithm name as a String. A null
     * value means no override. A non-null value of any other type would fail the cast in create.
     */
    protected abstract ThreadLocal getOverrideAlgorithmThreadLocal();

    public OverrideSecureSocketFactory(Hashtable attributes, String contextAlgorithm) {
        super(attributes);
        m_contextAlgorithm = contextAlgorithm;
    }

    protected void initFactory() throws IOException {
        // getSslFactory builds a new context on every call, so the default factory is made once
        // here and reused for every socket without an override.
        sslFactory = getSslFactory(m_contextAlgorithm);
    }

    @Override
    synchronized public Socket create(String host, int port,
            StringBuffer otherHeaders, BooleanHolder useFullURL)
            throws Exception {
        final ThreadLogger log = ThreadLogger.getLogger(getClass());
        final Socket retval;
        // The value is read once per call, so whatever the calling thread holds at this moment
        // decides the factory for this socket.
        final String overrideAlgorithm = (String) getOverrideAlgorithmThreadLocal().get();

        if (log.isDebugEnabled()) {
            if (overrideAlgorithm == null) {
                log.debug("overrideAlgorithm: <NULL>");
            } else {
                log.debug("overrideAlgorithm: " + overrideAlgorithm);
            }
        }

        if (overrideAlgorithm != null) {
            log.info("Overriding SSLContext algorithm: " + m_contextAlgorithm + " -> " + overrideAlgorithm);
            // The default factory is kept so it can be put back. The finally block restores it
            // even if building the factory or the socket throws, so an override never lasts beyond
            // one create call.
            final SSLSocketFactory orig = sslFactory;
            try {
                // A new SSLContext and factory are built for every overridden socket. Nothing is
                // cached between calls.
                sslFactory = getSslFactory(overrideAlgorithm);

                retval = super.create(host, port, otherHeaders, useFullURL);
            } finally {
                sslFactory = orig;
            }
        } else {
            log.debug("Using default SSLContext algorithm: " + m_contextAlgorithm);
            retval = super.create(host, port, otherHeaders, useFullURL);
        }

        return retval;
    }

    /**
     * Looks up the named SSLContext through the installed providers and returns its socket
     * factory. It is static and keeps no state, so initFactory and the per-call override path can
     * both use it.
     */
    private static final SSLSocketFactory getSslFactory(String contextAlgorithm) {
        final ThreadLogger log = ThreadLogger.getLogger(OverrideSecureSocketFactory.class);
        SSLContext context = null;

        try {
            if (log.isDebugEnabled()) {
                log.debug("Fetching instance of \"" + contextAlgorithm + "\" SSLContext");
            }
            context = SSLContext.getInstance(contextAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }

        final SSLSocketFactory retval = context.getSocketFactory();

        if (log.isDebugEnabled()) {
            log.debug("Fetched SSLSocketFactory from SSLContext: " + retval.getClass());
        }

        return retval;
    }

}
