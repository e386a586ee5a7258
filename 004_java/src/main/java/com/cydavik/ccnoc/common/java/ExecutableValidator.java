/*
 * Contract for deciding whether a given binary executable name is known.
 */
package com.cydavik.ccnoc.common.java;

public interface ExecutableValidator {
	public abstract boolean isKnownExecutable(String binaryExecutable);


}
