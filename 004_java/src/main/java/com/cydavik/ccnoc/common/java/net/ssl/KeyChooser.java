package com.cydavik.ccnoc.common.java.net.ssl;

import java.net.Socket;
import java.security.Principal;

import javax.net.ssl.X509KeyManager;

/**
 * Implementations of this interface may be used to control the selection of an X509 key alias for
 * an SSL connection. Unlike the <code>X509KeyManager</code> interface, it only allows a choice of
 * what key to use.<br>
 * <br>
 * Implementations of this interface should be thread-safe.<br>
 * <hr>
 * <br>
 */
public interface KeyChooser {

	/**
	 * Chooses the most appropriate key alias, using the given key manager as the source of keys.
	 * <code>keyType</code> may be <code>null</code> and <code>issuers</code> may be empty.
	 */
	public String chooseKeyAlias(X509KeyManager keyManager, String[] keyType, Principal[] issuers, Socket socket);

}
