/*
 * Holds one pg_hba.conf rule as public fields: connection type, database and user lists, address,
 * mask, method and method arguments. toString() concatenates the fields with no separator to form
 * the lookup key the config manager uses, toString(delim) gives the stored and written form, and
 * toStringArray gives a fixed seven-column row.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import java.util.Arrays;
import java.util.List;

/**
 * Class that describes a record in a pg_hba.conf file 
 */
public final class PostgresHBARecord {
    public String connType;
    public List<String> databases;
    public List<String> users;
    public String ipAddress;
    public String netmask;
    public String method;
    public List<String> methodArgs;

    /**
     * Stores the lists as given, without copying, so later changes made by the caller show
     * through.
     */
    public PostgresHBARecord(final String connType, 
                             final List<String> databases, 
                             final List<String> users, 
                             final String ipAddress, 
                             final String netmask,
                             final String method, 
                             final List<String> methodArgs) {
        this.connType = connType;
        this.databases = databases;
        this.users = users;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.method = method;
        this.methodArgs = methodArgs;
    }
    
    /**
     * Single-value form; a null argument becomes a null list rather than a list holding null, so
     * toString skips that field.
     */
    public PostgresHBARecord(final String connType, 
                             final String database, 
                             final String user, 
                             final String ipAddress, 
                             final String netmask,
                             final String method, 
                             final String methodArg) {
        this(connType, database == null ? null : Arrays.asList(database), 
                       user == null ? null : Arrays.asList(user),
                       ipAddress, netmask, method, 
                       methodArg == null ? null : Arrays.asList(methodArg));
    }
    
    @Override
    public String toString() {
        return toString("");
    }
    
    public String toString(final String delim) {
        return (connType == null ? "" : connType + delim) +
               ((databases == null || databases.size() == 0) ? "" :
                (ConfigManagerUtil.join(databases, ",") + delim)) +
               ((users == null || users.size() == 0) ? "" :
                (ConfigManagerUtil.join(users, ",") + delim)) +
               (ipAddress == null ? "" : ipAddress + delim) +
               (netmask == null ? "" : netmask + delim) +
               (method == null ? "" : method + delim) + 
               ((methodArgs == null || methodArgs.size() == 0) ? "" :
                ConfigManagerUtil.join(methodArgs, ","));
    }
    
    public String[] toStringArray() {
        // Unlike toString, every position is kept so the columns line up: absent fields become
        // empty strings instead of being dropped.
        final String[] retval = new String[7];
        retval[0] = connType == null ? "" : connType;
        retval[1] = (databases == null || databases.size() == 0) ? "" :
                         ConfigManagerUtil.join(databases, ",");
        retval[2] = (users == null || users.size() == 0) ? "" :
                         ConfigManagerUtil.join(users, ",");
        retval[3] = ipAddress == null ? "" : ipAddress; 
        retval[4] = netmask == null ? "" : netmask;
        retval[5] = method == null ? "" : method; 
        retval[6] = (methodArgs == null || methodArgs.size() == 0) ? "" :
                         ConfigManagerUtil.join(methodArgs, ",");
        return retval;
    }
}
