package com.cydavik.ccnoc.common.coyote.http11;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.DynamicDefaultKeyStoreProvider;

import java.security.Security;

import org.apache.coyote.http11.Http11Protocol;

/**
 * This isn't actually a tomcat implementation class - it just pretends to be one so
 * we can adjust the security providers.
 */
public class DynamicDefaultKeyStoreProviderHttp11Protocol extends Http11Protocol {

    static {
        ThreadLogger log = ThreadLogger.getLogger(DynamicDefaultKeyStoreProviderHttp11Protocol.class);
        log.debug("Adding DynamicDefaultKeyStoreProvider to Security properties");
        // Runs at class load, before the first instance exists. If another class already installed
        // a provider with this name, addProvider leaves the list unchanged.
        Security.addProvider(new DynamicDefaultKeyStoreProvider());
    }
 
}
