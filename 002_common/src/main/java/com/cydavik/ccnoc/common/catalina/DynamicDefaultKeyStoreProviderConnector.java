/*
 * A Tomcat Connector whose static initializer registers a DynamicDefaultKeyStoreProvider with the
 * JVM security providers once, when the class is first initialized, before any instance exists.
 */
package com.cydavik.ccnoc.common.catalina;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.DynamicDefaultKeyStoreProvider;

import java.security.Security;

import org.apache.catalina.connector.Connector;

/**
 * Adds the DynamicDefaultKeyStoreProvider to the system security providers when
 * this class is loaded.
 */
public class DynamicDefaultKeyStoreProviderConnector extends Connector {
 
    static {
        ThreadLogger log = ThreadLogger.getLogger(DynamicDefaultKeyStoreProviderConnector.class);
        log.debug("Adding DynamicDefaultKeyStoreProvider to Security properties");
        // addProvider appends at lowest preference and adds nothing if a same-named provider is
        // already installed.
        Security.addProvider(new DynamicDefaultKeyStoreProvider());
    }

    public DynamicDefaultKeyStoreProviderConnector() throws Exception {
        super();
    }


}
