/*
 * Supplies Axis with a JSSE socket factory whose sockets come from the
 * "DynamicDefaultKeyDynamicDefaultTrust" SSLContext, a name the SSLContextProvider registered
 * below is expected to resolve. Axis calls initFactory, which looks up that context and stores its
 * socket factory in the inherited sslFactory field that the parent's create uses for every
 * connection.
 */
package com.cydavik.ccnoc.common.axis.components.net;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.SSLContextProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;

import org.apache.axis.components.net.JSSESocketFactory;

public class DynamicDefaultKeyDynamicDefaultTrustSSLSocketFactory extends JSSESocketFactory {
    static {
        // This runs at class load, so the custom algorithm name can be resolved before any
        // instance is built. Security.addProvider returns -1 and changes nothing if a provider of
        // the same name is already installed, so the sibling factories can each register it.
        Security.addProvider(new SSLContextProvider());
    }

    public DynamicDefaultKeyDynamicDefaultTrustSSLSocketFactory(
            Hashtable attributes) {
        // The attributes table goes to JSSESocketFactory unchanged.
        super(attributes);
    }

    @Override
    protected void initFactory() throws IOException {
        final ThreadLogger log = ThreadLogger.getLogger(getClass());

        SSLContext context = null;

        try {
            if (log.isDebugEnabled()) {
                log.debug("Fetching instance of \"DynamicDefaultKeyDynamicDefaultTrust\" SSLContext");
            }
            context = SSLContext.getInstance("DynamicDefaultKeyDynamicDefaultTrust");
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }

        sslFactory = context.getSocketFactory();

        if (log.isDebugEnabled()) {
            log.debug("Fetched SSLSocketFactory from SSLContext: " + sslFactory.getClass());
        }
    }
}
