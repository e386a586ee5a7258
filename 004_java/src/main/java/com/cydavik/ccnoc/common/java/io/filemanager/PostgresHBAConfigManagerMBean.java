/*
 * Declares the operations exposed for managing pg_hba.conf access rules, on top of ConfigManager.
 * They cover a table view of all records; granting, revoking and checking access for a user or a
 * group by database, address and mask; and setting or clearing LDAP authentication for a database.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

public interface PostgresHBAConfigManagerMBean extends ConfigManager {
    /**
     * Returns one seven-column row per record, with empty strings for absent fields.
     */
    public String[][] getPostgresHBARecordsAsStrings();

    public void enableDBUserAccess(final String user, final String database, 
            final String ipAddress, final String netmask);
    
    public void enableDBGroupAccess(final String group, final String database, 
            final String ipAddress, final String netmask);

    public void revokeDBUserAccess(final String user, final String database, 
            final String ipAddress, final String netmask);

    public void revokeDBGroupAccess(final String group, final String database, 
            final String ipAddress, final String netmask);

    public boolean hasDBUserAccess(final String user, final String database, 
            final String ipAddress, final String netmask);

    public boolean hasDBGroupAccess(final String group, final String database, final String ipAddress, final String netmask);

    public void enableLdapAuthentication(final String database,
                                         final String scheme,
                                         final String host,
                                         final String port,
                                         final String dn,
                                         final String prefix,
                                         final String suffix);

    public void revokeLdapAuthentication();

}
