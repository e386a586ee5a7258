/*
 * Provides an SSLContext whose work is all done by an inner SSLContext, built once in the
 * constructor with a dynamic-default key manager and a dynamic-default trust manager. Every engine
 * method forwards to that inner context, so sockets, engines and session caches all come from it.
 * A later init on the outer context changes nothing, since the inner one is already initialized by
 * then.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLContext SPI which delegates to a new SSLContext instantiated with a
 * {@link DynamicDefaultKeyStoreX509KeyManager} and a
 * {@link DynamicDefaultKeyStoreX509TrustManager}.
 * <p>
 * The trust manager refuses to load if no truststore exists in the default
 * locations, <b>but the file's contents</b> such as format, password, or
 * certificate values <b>are not verified here</b>.
 */
public final class DynamicDefaultKeyDynamicDefaultTrustSSLContext extends SSLContextSpi {

	/**
	 * Written once in the constructor and never replaced; it holds null when building the inner
	 * context failed, and every forwarding method below dereferences it without a check.
	 */
	private final SSLContext m_delegate;

	public DynamicDefaultKeyDynamicDefaultTrustSSLContext() {
		// leave m_delegate pointing to null if initialization fails
		SSLContext delegate = null;
		try {
			KeyManager[] km = { new DynamicDefaultKeyStoreX509KeyManager() };
			TrustManager[] tm = { new DynamicDefaultKeyStoreX509TrustManager() };
			// Checked failures from getInstance and init are caught and logged rather than thrown,
			// so construction always completes, even when no usable delegate results.
			delegate = SSLContext.getInstance("SSL");
			// A fresh SecureRandom is supplied here because engineInit drops any generator a
			// caller passes in.
			delegate.init(km, tm, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
		} catch (KeyManagementException e) {
			ThreadLogger.getLogger(getClass()).error("Cannot initialize delegate SSLContext: " + e.getMessage(), e);
		}
		m_delegate = delegate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLEngine engineCreateSSLEngine() {
		return m_delegate.createSSLEngine();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		return m_delegate.createSSLEngine(host, port);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
		return m_delegate.getClientSessionContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
		return m_delegate.getServerSessionContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		return m_delegate.getServerSocketFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
		return m_delegate.getSocketFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
		// The delegate was already initialized in the constructor, so the managers and random
		// source passed to SSLContext.init are discarded and only an info line is logged.
		ThreadLogger.getLogger(getClass())
				.info("Ignoring keymanager, trustmanager, and random number generator for " + getClass().getName());
	}

}
