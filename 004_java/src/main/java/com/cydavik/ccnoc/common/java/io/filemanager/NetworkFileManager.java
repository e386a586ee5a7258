package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * This class provides an interface to the network configuration file,
 * generally /etc/sysconfig/network.
 *
 */
public final class NetworkFileManager extends ConfigManagerSingleValueImpl {
    
    
    public NetworkFileManager(String configFileName) throws IOException {
        super(configFileName, false);
        // The parser settings come before loadConfig() so that the file is read with them.
        setLineToBeContinuedPattern(null); // Using default
        setTokenDelimiter(""); // Having no token delimiter allows arbitrary whitespace between the key and the value
        loadConfig();
    }
    
    
    /**
     * Keys are matched exactly, so this name must keep its case.
     */
    public static final String DEFAULT_GATEWAY_NAME = "GATEWAY";
    
    public final String getDefaultGateway() {
        return getProperty(DEFAULT_GATEWAY_NAME);
    }
    
    public final void setDefaultGateway(String newGateway) {
        setProperty(DEFAULT_GATEWAY_NAME, newGateway);
    }
    
    
}
