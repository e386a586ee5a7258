package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

/**
 * @(#)Postgres82ConfigManagerMBean.java
 *
 * Description: A configuration manager that be can be used to manage
 * the postgresql.conf file of PostgreSQL systems. The configuration parameters
 * exposed by this class and its interface are applicable to PostgreSQL 8.2 or
 * newer
 *
 */

public interface Postgres82ConfigManagerMBean extends ConfigManager {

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
     * Checks whether the system allows connections over TCP/IP sockets or not
     *
     * By default, the system allows connections through UNIX domain sockets.
     *
     * @return TRUE if the system allows connections over TCP/IP sockets
     */

    public boolean getAllowTCPIPConnections();

    /**
     * Allows connections over IP sockets.
     *
     * By default, the system allows connections through UNIX domain sockets.
     * This function allows connections over IP sockets as well.
     *
     * NOTE: only root/superuser has access to the PostgreSQL config file.
     * Therefore, the server needs to restarted with user equivalency of the
     * root account before the changes to the configuration file take effect
     *
     * @param allowTCPIPConnections
     *            Set to TRUE if you want clients to connect to the server
     *            through IP sockets
     */

    public void setAllowTCPIPConnections(boolean allowTCPIPConnections);

    /**
     * Set the maximum number connections that can be made to the database
     *
     * @param maxDBConnections
     *            The maximum number of connections allowed to the database
     */
    public void setMaxDBConnections(int maxDBConnections);

    /**
     * Retrieves the maximum number connections that is allowed to the database
     *
     * @return The maximum number of connections allowed to the database; -1 if
     *         the max connections config entry is not found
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
     * Retrieves the number of shared memory buffers used by the PostgreSQL
     * server
     *
     * @return The number shared memory buffers; -1 if the shared memory buffers
     *         config directive is not found
     */

    public int getSharedMemoryBuffers();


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
