/*
 * Implements a hostname check that accepts any hostname for any session, because verify returns
 * true unconditionally.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * A VeryRelaxed implementation of HostnameVerifier.
 * 
 * Accepts every hostname.
 * 
 */
public final class RelaxedHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
