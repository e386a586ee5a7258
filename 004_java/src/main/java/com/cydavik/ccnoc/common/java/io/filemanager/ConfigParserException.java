/*
 * Checked exception carrying only a message, so every caller must declare or catch it.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

/**
 * Thrown when a line of a configuration file cannot be parsed.
 */
public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the line.
     */
    public ConfigParserException(String message) {
        super(message);
    }
}
