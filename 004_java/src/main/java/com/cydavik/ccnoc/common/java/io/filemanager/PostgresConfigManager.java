/*
 * Reads and writes named postgresql.conf settings through the getProperty and setProperty methods
 * inherited from ConfigManagerSingleValueImpl, converting between raw strings and booleans, ints
 * or an address. TCP/IP access is a plain "true"/"false" flag here, and the listen address is kept
 * under virtual_host, wrapped in single quotes. Grouped logging setters write one value to several
 * keys, and their getters report true only when every key in the group reads "true".
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * @(#)PostgresConfigManager.java
 *
 * Description: A configuration manager that be can be used to manage
 * the postgresql.conf file of PostgreSQL systems.
 */

public final class PostgresConfigManager extends ConfigManagerSingleValueImpl implements PostgresConfigManagerMBean {
	
	
	public PostgresConfigManager(String file) throws IOException {
		super(file);
	}
	
	public String getPostgreSQLConfigFilename() {
		return super.getConfigFileName();
	}

	/**
	 * The name is changed first and loadConfig is called after it; an IOException from either call
	 * reaches the caller.
	 */
	public void setPostgreSQLConfigFilename(String postgreSQLConfigFilename) throws IOException {
		super.setConfigFileName(postgreSQLConfigFilename);
		super.loadConfig();
	}

    public boolean getAllowTCPIPConnections() {
        String tcpipSock = getProperty("tcpip_socket");
        // Only "true", ignoring case, counts; a missing key or any other text reads as false.
        return ("true".equalsIgnoreCase(tcpipSock));
    }

    public void setAllowTCPIPConnections(boolean allowTCPIPConnections) {
        setProperty("tcpip_socket", String.valueOf(allowTCPIPConnections));
    }

    public void setMaxDBConnections(int maxDBConnections) {
        setProperty("max_connections", String.valueOf(maxDBConnections));
    }

    public int getMaxDBConnections() {
        String maxConn = getProperty("max_connections");
        // Returns -1 when the key is absent; non-integer text such as "128MB" makes
        // Integer.valueOf throw NumberFormatException.
        return (maxConn == null) ? -1 : Integer.valueOf(maxConn).intValue();
    }

    public void setSharedMemoryBuffers(int sharedMemoryBuffers) {
        setProperty("shared_buffers", String.valueOf(sharedMemoryBuffers));
    }

    public int getSharedMemoryBuffers() {
        String sharedBuffs = getProperty("shared_buffers");
        // Same rule as max_connections: -1 when absent, NumberFormatException for non-integer
        // text.
        return (sharedBuffs == null) ? -1 : Integer.valueOf(sharedBuffs).intValue();
    }

    public String getListenAddress() {
        String virtHost = getProperty("virtual_host");
        // Returns null when virtual_host is missing; otherwise the stored value, which
        // setListenAddress wraps in single quotes, goes through ConfigManagerUtil.removeQuotes
        // before it is returned.
        return (virtHost != null) ? ConfigManagerUtil.removeQuotes(virtHost) : null;
    }

    public void setListenAddress(String listenAddress) {
        // A null address skips setProperty entirely, so this call leaves virtual_host as it was.
        if (listenAddress != null) {
            // The value goes through removeQuotes before single quotes are added around it.
            setProperty("virtual_host", "'" + ConfigManagerUtil.removeQuotes(listenAddress) + "'");
        }
    }

    public boolean getDebuggingOn() {
        String silentMode = getProperty("silent_mode");
        // Reads silent_mode inverted: only "false" means debugging is on; "true", other text or a
        // missing key gives false.
        return ("false".equalsIgnoreCase(silentMode));
    }


    public void setDebuggingOn(boolean debuggingOn) {
        // Stores the negation, so setDebuggingOn(true) writes silent_mode = "false".
        setProperty("silent_mode", String.valueOf(!debuggingOn));
    }

    public boolean getMinimalDebugging() {
        String logConn = getProperty("log_connections");
        String logTS = getProperty("log_timestamp");
        String logPid = getProperty("log_pid");

        // All three keys must read "true", ignoring case; one missing key makes the result false.
        return ("true".equalsIgnoreCase(logConn) && "true".equalsIgnoreCase(logTS) && "true".equalsIgnoreCase(logPid));
    }

    public void setMinimalDebugging(boolean minimalDebugging) {
        setProperty("log_connections", String.valueOf(minimalDebugging));
        setProperty("log_timestamp", String.valueOf(minimalDebugging));
        setProperty("log_pid", String.valueOf(minimalDebugging));
    }

    public boolean getVerboseDebugging() {
        String logStmt = getProperty("log_statement");
        String debugPrintParse = getProperty("debug_print_parse");
        String debugPrintRewritten = getProperty("debug_print_rewritten");
        String debugPrintPlan = getProperty("debug_print_plan");
        String debugPrettyPrint = getProperty("debug_pretty_print");


        // Same all-or-nothing rule over five keys, so a single key reading "off" makes the group
        // read false.
        return ("true".equalsIgnoreCase(logStmt) &&
                 "true".equalsIgnoreCase(debugPrintParse) &&
                 "true".equalsIgnoreCase(debugPrintRewritten) &&
                 "true".equalsIgnoreCase(debugPrintPlan) &&
                 "true".equalsIgnoreCase(debugPrettyPrint));
    }

    public void setVerboseDebugging(boolean verboseDebugging) {
        setProperty("log_statement", String.valueOf(verboseDebugging));
        setProperty("debug_print_parse", String.valueOf(verboseDebugging));
        setProperty("debug_print_rewritten", String.valueOf(verboseDebugging));
        setProperty("debug_print_plan", String.valueOf(verboseDebugging));
        setProperty("debug_pretty_print", String.valueOf(verboseDebugging));
    }

}
