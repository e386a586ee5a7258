package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * This class provides an interface to an individual network script,
 * such as eth0 or eth1, usually found in /etc/sysconfig/network-scripts/ifcfg-eth0.
 *
 */
public final class NetworkScriptManager extends ConfigManagerSingleValueImpl {
    
    
    public NetworkScriptManager(String configFileName) throws IOException {
        super(configFileName, false);
        // The parser settings come before loadConfig() so that the file is read with them.
        setLineToBeContinuedPattern(null); // Using default
        setTokenDelimiter(""); // Having no token delimiter allows arbitrary whitespace between the key and the value
        loadConfig();
    }
    
    
    /*
     * This is the Linux-side name of the IP address.
     * Mind you that casing is %$*# important.
     */
    public final static String HOST_ADDRESS_NAME = "IPADDR";
    
    public final String getHostAddress() {
        // Each manager covers the one script file given to its constructor. Another interface
        // needs its own instance.
        return getProperty(HOST_ADDRESS_NAME);
    }
    
    public final void setHostAddress(final String newAddress) {
        setProperty(HOST_ADDRESS_NAME, newAddress);
    }
    
    
    /*
     * This is the Linux-side name of the netmask.
     * Mind you that casing is %$*# important.
     */
    public final static String NETMASK_NAME = "NETMASK";
    
    public final String getNetmask() {
        return getProperty(NETMASK_NAME);
    }
    
    public final void setNetmask(final String newNetmask) {
        setProperty(NETMASK_NAME, newNetmask);
    }
    
    /*
     * This is the Linux-side name of the bootproto.
     * Mind you that casing is %$*# important.
     */
    public final static String BOOTPROTO = "BOOTPROTO";

    
}
