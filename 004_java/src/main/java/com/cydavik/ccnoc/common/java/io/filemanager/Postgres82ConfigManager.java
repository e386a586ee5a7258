/*
 * Reads and writes named postgresql.conf settings through the getProperty and setProperty methods
 * inherited from ConfigManagerSingleValueImpl, turning each raw string into a boolean or an int
 * and back. Flags are stored as the text "true" or "false", counts as decimal text, and the TCP/IP
 * switch as a quoted address. Several setters write a whole group of keys with one value, and the
 * matching getter reports true only when every key in that group reads "true".
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * @(#)Postgres82ConfigManager.java
 *
 * Description: A configuration manager that be can be used to manage
 * the postgresql.conf file of PostgreSQL systems. The configuration parameters
 * exposed by this class and its interface are applicable to PostgreSQL 8.2 or
 * newer
 */

public final class Postgres82ConfigManager extends ConfigManagerSingleValueImpl implements Postgres82ConfigManagerMBean {
	
	
	public Postgres82ConfigManager(String file) throws IOException {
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
        String tcpipSock = getProperty("listen_addresses");
        return ("'*'".equalsIgnoreCase(tcpipSock));
    }

    public void setAllowTCPIPConnections(boolean allowTCPIPConnections) {
        setProperty("listen_addresses", allowTCPIPConnections ? "'*'" : "'127.0.0.1'");
    }

    public void setMaxDBConnections(int maxDBConnections) {
        setProperty("max_connections", String.valueOf(maxDBConnections));
    }

    public int getMaxDBConnections() {
        String maxConn = getProperty("max_connections");
        // Returns -1 when the key is absent; a value that is not a plain decimal integer, such as
        // "128MB", makes Integer.valueOf throw NumberFormatException.
        return (maxConn == null) ? -1 : Integer.valueOf(maxConn).intValue();
    }

    public void setSharedMemoryBuffers(int sharedMemoryBuffers) {
        setProperty("shared_buffers", String.valueOf(sharedMemoryBuffers));
    }

    public int getSharedMemoryBuffers() {
        String sharedBuffs = getProperty("shared_buffers");
        // Same rule as max_connections: -1 when absent, NumberFormatException for text such as
        // "32MB".
        return (sharedBuffs == null) ? -1 : Integer.valueOf(sharedBuffs).intValue();
    }

    public boolean getDebuggingOn() {
        String silentMode = getProperty("silent_mode");
        // Reads silent_mode inverted: only "false" means debugging is on, while "true", other text
        // or a missing key gives false.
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

        // All three keys must read "true", ignoring case; if log_pid is missing or set to "on",
        // the result is false even when the other two are "true".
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


        // Same all-or-nothing rule over five keys, so one of them written by hand as "off" makes
        // the whole group read false.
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
