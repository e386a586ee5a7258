/*
 * A class loader that hands all class loading and assertion settings to an inner URLClassLoader.
 * Only resource lookups check the current thread. When the thread's ThreadLocal equals the
 * expected marker string, a request for the SecureSocketFactory service file is answered with the
 * resource named by the given SecureSocketFactoryService. Every other request, or any request on
 * an unmarked thread, goes to the delegate unchanged. getResourceAsStream reuses getResource on
 * marked threads, so streams follow the same redirection.
 */
package com.cydavik.ccnoc.common.axis.components.net;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class is a ClassLoader that can be used to override the axis SecureSocketFactory.
 *
 * The ThreadLocal and thread local value is to decide if the override is
 * active or not in the context of this thread.
 *
 * When the thread local value is not set to the expected string, no
 * override will be done, and the real AXIS SecureSocketFactory will
 * be returned.
 *
 * When the thread local value is set to the expected string, this class will
 * override the AXIS SecureSocketFactory with the factory specified in
 * second parameter to the constructor.
 */
public class SecureSocketFactoryOverrideClassLoader extends ClassLoader {

    private final SecureSocketFactoryService m_override;
    private final ClassLoader m_delegate;
    private final ThreadLocal m_tl;
    private final String m_tlv;

    public SecureSocketFactoryOverrideClassLoader(ClassLoader parent, SecureSocketFactoryService override, ThreadLocal tl, String tlv) {
        // A URLClassLoader with an empty URL array finds nothing on its own and defers everything
        // to parent. Its public loadClass and getResource can be called from the overrides below.
        m_delegate = new URLClassLoader(new URL[0], parent);
        m_override = override;
        m_tl = tl;
        m_tlv = tlv;
    }

    /**
     * Only the one-argument loadClass is overridden. It sends every name to the delegate, so this
     * loader never defines classes itself.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        return m_delegate.loadClass(name);
    }

    public void setClassAssertionStatus(String className, boolean enabled) {
        m_delegate.setClassAssertionStatus(className, enabled);
    }

    public void setDefaultAssertionStatus(boolean enabled) {
        m_delegate.setDefaultAssertionStatus(enabled);
    }

    public void setPackageAssertionStatus(String packageName, boolean enabled) {
        m_delegate.setPackageAssertionStatus(packageName, enabled);
    }

    public URL getResource(String name) {
        final ThreadLogger log = ThreadLogger.getLogger(getClass());

        if (log.isDebugEnabled()) {
            log.debug("getResource(): " + name);
        }

        // Calling equals on the expected value means a thread with no entry (null) just fails the
        // test. m_tlv itself must be non-null.
        if (m_tlv.equals(m_tl.get())) {
            // Only the standard META-INF/services provider file for the Axis SecureSocketFactory
            // interface is redirected. For example, with DYNDEF_DYNDEF_CONTEXT_SERVICE, this
            // lookup returns the URL of
            // ".../DynamicDefaultKeyDynamicDefaultTrustSSLSocketFactory.service" instead.
            if ("META-INF/services/org.apache.axis.components.net.SecureSocketFactory".equals(name)) {
                log.info("Overriding Axis SecureSocketFactory with impl: " + m_override.getResourceName());

                // The replacement name is a classpath path resolved through the delegate, so that
                // .service file has to be reachable from the parent loader.
                final URL retval = m_delegate.getResource(m_override.getResourceName());

                log.debug(retval.toString());

                return retval;
            } else {
                return m_delegate.getResource(name);
            }
        } else {
            log.debug("ClassLoader override is not activated in this thread: " + name);
            return m_delegate.getResource(name);
        }
    }

    public InputStream getResourceAsStream(String name) {
        final ThreadLogger log = ThreadLogger.getLogger(getClass());

        if (log.isDebugEnabled()) {
            log.debug("getResourceAsStream(): " + name);
        }

        if (m_tlv.equals(m_tl.get())) {
            try {
                // A missing resource returns null. An IOException while opening the stream is
                // logged, and the method then also returns null.
                final URL resource = getResource(name);

                if (resource == null) {
                    return null;
                }

                return resource.openStream();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

            return null;
        } else {
            log.debug("ClassLoader override is not activated in this thread: " + name);
            // On unmarked threads, the delegate's stream is returned directly and getResource is
            // skipped.
            return m_delegate.getResourceAsStream(name);
        }
    }

}
