/*
 * Ties OverrideSecureSocketFactory's per-thread override to one static ThreadLocal and sets
 * "KeyChooserKeyDynamicDefaultTrust" as the default algorithm. Because the field and the setters
 * are static, callers can switch the algorithm for the current thread without a reference to the
 * factory instance that Axis created.
 */
package com.cydavik.ccnoc.common.axis.components.net;

import java.util.Hashtable;

/**
 * This class is a JSSE factory that allows us to override the SSLContext algorithm used by the factory.
 *
 * The default JSSE factory is using "KeyChooserKeyDynamicDefaultTrust".
 *
 * To activate dynamic override, the algorithm string must be available in SSLContextProvider, and you
 * must call OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory.setOverrideAlgorithm() with that string.
 * When the factory is used to create sockets on the same thread, it will override the algorithm before
 * creating the sockets, and then reset back to the default.
 *
 * When done, you must call unsetOverrideAlgorithm() to avoid any leakage of the override anywhere else.
 */
public class OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory extends OverrideSecureSocketFactory {

    /**
     * One ThreadLocal is shared by every instance, so a value set on a thread applies to all of
     * them for sockets created on that thread. Entries are algorithm names, and create casts them
     * to String.
     */
    public static final ThreadLocal OVERRIDE_ALGORITHM = new ThreadLocal();

    public OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory(Hashtable attributes) {
        super(attributes, "KeyChooserKeyDynamicDefaultTrust");
    }

    protected ThreadLocal getOverrideAlgorithmThreadLocal() {
        return OVERRIDE_ALGORITHM;
    }

    public static void setOverrideAlgorithm(String algorithm) {
        OVERRIDE_ALGORITHM.set(algorithm);
    }

    public static void unsetOverrideAlgorithm() {
        // Removing the entry makes get return null on this thread. create treats null as "no
        // override" and uses the default algorithm.
        OVERRIDE_ALGORITHM.remove();
    }

}
