/*
 * Names the classpath resources that SecureSocketFactoryOverrideClassLoader serves in place of the
 * Axis SecureSocketFactory service file. The private constructor limits the choices to the three
 * constants, one each for the NullKeyRelaxedTrust, DynamicDefaultKeyDynamicDefaultTrust and
 * KeyChooserKeyDynamicDefaultTrust factories.
 */
package com.cydavik.ccnoc.common.axis.components.net;

public class SecureSocketFactoryService {
    public static final SecureSocketFactoryService NULL_RELAXED_CONTEXT_SERVICE = new SecureSocketFactoryService("com/cydavik/ccnoc/common/axis/components/net/NullKeyRelaxedTrustSSLSocketFactory.service");
    public static final SecureSocketFactoryService DYNDEF_DYNDEF_CONTEXT_SERVICE = new SecureSocketFactoryService("com/cydavik/ccnoc/common/axis/components/net/DynamicDefaultKeyDynamicDefaultTrustSSLSocketFactory.service");
    public static final SecureSocketFactoryService KEYCHOOSER_DYNDEF_CONTEXT_SERVICE = new SecureSocketFactoryService("com/cydavik/ccnoc/common/axis/components/net/KeyChooserKeyDynamicDefaultTrustSSLSocketFactory.service");

    /**
     * A slash-separated path from the classpath root, with no leading slash, as
     * ClassLoader.getResource expects.
     */
    private final String m_resourceName;

    private SecureSocketFactoryService(String resourceName) {
        m_resourceName = resourceName;
    }

    public final String getResourceName() {
        return m_resourceName;
    }
}
