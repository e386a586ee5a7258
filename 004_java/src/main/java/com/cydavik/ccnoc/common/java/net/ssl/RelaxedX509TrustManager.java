/*
 * Gives JSSE a trust manager under which every certificate check returns normally, so no chain is
 * refused for either side of a connection; the six check methods ignore their arguments and
 * getAcceptedIssuers names no issuer.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust manager that accepts every certificate chain, client or server, without any check,
 * host name included. This is equivalent to disabling SSL trust checks all together.
 */
public class RelaxedX509TrustManager extends X509ExtendedTrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted
    }

    /**
     * JSSE adds its own endpoint identification only around trust managers that do not extend
     * X509ExtendedTrustManager, so these Socket and SSLEngine overloads leave host names unchecked
     * too.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        // every chain is trusted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        // every chain is trusted
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        // every chain is trusted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        // every chain is trusted
    }

    /**
     * An empty array names no certificate authority to the peer.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
