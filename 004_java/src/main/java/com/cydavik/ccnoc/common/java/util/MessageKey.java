/*
 * Defines a message key that names its resource bundle and parameter count, and builds an
 * I18nMessage, optionally from parameters.
 */
package com.cydavik.ccnoc.common.java.util;

public interface MessageKey {
	public String getKey();
	public int getParamCount();
	public String getResourceBundleName();
	public I18nMessage toMessage();
	public I18nMessage toMessage(final String[] parameters);
}
