/*
 * Adapts commons-transaction's LoggerFacade to ThreadLogger so the library's messages reach the
 * application logs; FileResourceManagerFactory gives one to each manager it builds.
 */
package com.cydavik.ccnoc.common.castor;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import org.apache.commons.transaction.util.LoggerFacade;

/**
 * LoggerFacade implementation to log to the ThreadLogger.
 */
public class ThreadLoggerFacade implements LoggerFacade {
	private final ThreadLogger m_delegate;
	
	public ThreadLoggerFacade(final String name) {
		m_delegate = ThreadLogger.getLogger(name);
	}
	
	public ThreadLoggerFacade(final Class name) {
		m_delegate = ThreadLogger.getLogger(name);
	}
	
	/**
	 * Child loggers are fresh facades over ThreadLogger's logger of that name.
	 */
	public LoggerFacade createLogger(String name) {
		return new ThreadLoggerFacade(name);
	}

	/**
	 * FINE, FINER and FINEST all map to debug, so these three checks always return the same
	 * answer.
	 */
	public boolean isFineEnabled() {
		return m_delegate.isDebugEnabled();
	}

	public boolean isFinerEnabled() {
		return m_delegate.isDebugEnabled();
	}

	public boolean isFinestEnabled() {
		return m_delegate.isDebugEnabled();
	}

	public void logFine(String message) {
		m_delegate.debug(message);
	}

	public void logFiner(String message) {
		m_delegate.debug(message);
	}

	public void logFinest(String message) {
		m_delegate.debug(message);
	}

	public void logInfo(String message) {
		m_delegate.info(message);
	}

	/**
	 * SEVERE maps to fatal rather than error, so the library's severe messages log at the highest
	 * level.
	 */
	public void logSevere(String message) {
		m_delegate.fatal(message);
	}

	public void logSevere(String message, Throwable t) {
		m_delegate.fatal(message, t);
	}

	public void logWarning(String message) {
		m_delegate.warn(message);
	}

	public void logWarning(String message, Throwable t) {
		m_delegate.warn(message, t);
	}

}
