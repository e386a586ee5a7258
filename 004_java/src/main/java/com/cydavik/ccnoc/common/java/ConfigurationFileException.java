/*
 * Configuration exception that carries the file involved, exposing it directly or as a canonical
 * path resolved on each call to getFileName.
 */
package com.cydavik.ccnoc.common.java;

import java.io.File;
import java.io.IOException;

public final class ConfigurationFileException extends ConfigurationException {
    private final File m_configFile;
    
    public ConfigurationFileException(String message, Throwable cause, File configFile) {
        super(message, cause);
        m_configFile = configFile;
    }
    
    public final String getFileName() {
    	// If the canonical path cannot be resolved, the IOException is logged and null is
    	// returned, so callers must handle null.
    	try {
    		return m_configFile.getCanonicalPath();
    	}
    	catch( IOException ex ) {
    		final ThreadLogger log = ThreadLogger.getLogger();
    		log.error(ex.getMessage(), ex);
    	}
    	
    	return null;
    }
    
    public final File getFile() {
    	return m_configFile;
    }

}
