package com.cydavik.ccnoc.common.coyote.http11;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.security.DynamicDefaultKeyStoreProvider;
import com.cydavik.ccnoc.common.java.security.KeyChooserProvider;

import java.security.Security;

import org.apache.coyote.http11.Http11Protocol;

/**
 * This isn't actually a tomcat implementation class - it just pretends to be one so
 * we can adjust the security providers.
 */
public class KeyChooserDynamicDefaultKeyStoreProviderHttp11Protocol extends Http11Protocol {

    static {
        ThreadLogger log = ThreadLogger.getLogger(KeyChooserDynamicDefaultKeyStoreProviderHttp11Protocol.class);
        log.debug("Adding KeyChooserProvider to Security properties");
        // addProvider appends each provider at the end, so KeyChooserProvider ranks ahead of
        // DynamicDefaultKeyStoreProvider. Swapping these calls swaps their preference.
        Security.addProvider(new KeyChooserProvider());
        log.debug("Adding DynamicDefaultKeyStoreProvider to Security properties");
        Security.addProvider(new DynamicDefaultKeyStoreProvider());
    }
 
}
