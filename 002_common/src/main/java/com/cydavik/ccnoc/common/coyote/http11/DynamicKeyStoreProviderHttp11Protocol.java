package com.cydavik.ccnoc.common.coyote.http11;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.ccnoc.common.java.net.ssl.DynamicKeyStoreX509TrustManagerFactory;
import com.cydavik.ccnoc.common.java.security.DynamicKeyStoreProvider;

import java.io.File;
import java.security.Security;
import java.util.Iterator;

import org.apache.coyote.http11.Http11Protocol;

/**
 * This isn't actually a tomcat implementation class - it just pretends to be one so
 * we can adjust the security providers.
 */
public class DynamicKeyStoreProviderHttp11Protocol extends Http11Protocol {

    static {
        ThreadLogger log = ThreadLogger.getLogger(DynamicKeyStoreProviderHttp11Protocol.class);
        log.debug("Adding DynamicKeyStoreProvider to Security properties");
        Security.addProvider(new DynamicKeyStoreProvider());
    }
 
    public DynamicKeyStoreProviderHttp11Protocol() {
        super();
    }

    // Hands the configured trust store to the trust manager factory, or logs all attributes if it is missing.
    @Override
    public void init() throws Exception {
        String truststoreSettingName = "truststoreFile";
        // Read when Tomcat initialises the protocol, after it has set the connector's attributes
        // and before the endpoint builds its SSL context.
        String truststorePath = (String) getAttribute(truststoreSettingName);
        if (truststorePath == null) {
            ThreadLogger log = ThreadLogger.getLogger(this.getClass());
            log.error("Could not find " + truststoreSettingName + " setting for connector!");
            Iterator itr = getAttributeNames();
            while (itr.hasNext())
                {
                String currentAttributeName = (String) itr.next();
                log.error(currentAttributeName + ": " + getAttribute(currentAttributeName));
                }
            // With no setting, the trust manager factory's key store is left untouched.
        } else {
            // Set through a static call on the factory class, not per connector instance.
            DynamicKeyStoreX509TrustManagerFactory.setKeyStore(new File(truststorePath));
        }
        super.init();
    }
}
