package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 *
 * @(#)PostgresConfigManagerMBean.java
 *
 * Description: A configuration manager that be can be used to manage
 * the postgresql.conf file of PostgreSQL systems.
 *
 */

public interface PostgresConfigManagerMBean extends ConfigManager {

    /**
     * Gets the complete path of the PostgreSQL configuration file
     *
     * @return The complete path of the PostgreSQL configuration file
     */

    public String getPostgreSQLConfigFilename();

    /**
     * Manually sets the file name for the config manager.
     *
     * NOTE: throws IOException if the file is invalid
     *
     * @param postgreSQLConfigFilename
     *            The name of the configuration file
     */

    public void setPostgreSQLConfigFilename(String postgreSQLConfigFilename) throws IOException;

    /**
     * Checks whether connections over TCP/IP sockets are allowed or not
     *
     * @return TRUE if TCP/IP connections are allowed
     */

    public boolean getAllowTCPIPConnections();

    /**
     * Whether or not to allow connections over IP sockets
     *
     * @param allowTCPIPConnections
     *            Set to TRUE if you want the server to allow connections over
     *            IP sockets. NOTE: setting this to TRUE does not disable UNIX
     *            domain socket connections.
     */

    public void setAllowTCPIPConnections(boolean allowTCPIPConnections);

    /**
     * Sets the maximum number of concurrent database connections.
     *
     * @param maxDBConnections
     *            Maximum number of concurrent database connections
     */

    public void setMaxDBConnections(int maxDBConnections);

    /**
     * Gets the maximum number of concurrent database connections.
     *
     * @return The maximum number of concurrent database connections; -1 if the
     *         config parameter could not be found
     */
    public int getMaxDBConnections();

    /**
     * Sets the number of shared memory buffers used by the PostgreSQL server
     *
     * @param sharedMemoryBuffers
     *            Number of kernel shared memory buffers (8192 bytes each)
     *            reserved for the PostgreSQL server
     */

    public void setSharedMemoryBuffers(int sharedMemoryBuffers);

    /**
     * Gets the number of shared memory buffers used by the PostgreSQL server
     *
     * @return Number of shared memory buffers; -1 if the config parameter
     *         could not be found
     */
    public int getSharedMemoryBuffers();

    /**
     * Gets the internet address on which the PostgreSQL listens
     *
     * @return The address on which PostgreSQL listens for TCP/IP connections
     */

    public String getListenAddress();


    /**
     * Enables the PostgreSQL server to listen for connections on a TCP/IP
     * address
     *
     * @param listenAddress
     *            The address on which PostgreSQL server will listen for
     *            connections
     */

    public void setListenAddress(String listenAddress);

    /**
     * Checks whether debugging is on or not
     *
     * @return TRUE if debugging is on
     */

    public boolean getDebuggingOn();


    /**
     * Turn debugging on or off
     *
     * @param debuggingOn
     *            If TRUE, debugging is enabled
     */

    public void setDebuggingOn(boolean debuggingOn);



    /**
     * Checks if minimal verbosity is enabled
     *
     * This checks if a single session entry turns into many lines including
     * connection, timestamp and pid output in log
     *
     * Note: all components must return TRUE to indicate minimal verbosity has
     * been enabled
     *
     * @return TRUE if minimal verbosity is turned on
     */

    public boolean getMinimalDebugging();


    /**
     * Enables minimal verbosity logging of PostgreSQL activities. This means a
     * single session entry turns into many lines
     *
     * Note: all components listed below must be true to obtain minimal logging
     *
     * @param minimalDebugging
     *            If TRUE, log_connections, log_pid and log_timestamp will be
     *            enabled
     */

    public void setMinimalDebugging(boolean minimalDebugging);



    /**
     * Checks if all verbosity are enabled
     *
     * This checks if a all the debugging options are on
     *
     * Note: all components must return TRUE to indicate verbose debugging has
     * been enabled
     *
     * @return TRUE if all the debugging options are turned on
     */

    public boolean getVerboseDebugging();


    /**
     * Enables verbose logging for PostgreSQL
     *
     * @param verboseDebugging
     *            If TRUE, all debugging options are turned on
     */

    public void setVerboseDebugging(boolean verboseDebugging);

}
