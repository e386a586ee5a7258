/*
 * Unchecked exception pairing a message with its cause, needing no throws clause.
 */
package com.cydavik.ccnoc.common.java;

public class ConfigurationException extends RuntimeException {

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
