/*
 * Maps each pg_hba.conf line to one property. The key is the line's fields concatenated with no
 * separator, and the value is the same fields joined by tabs; only the value is written back.
 * parsePropertyRecord builds this pair when the file loads, PostgresHBARecord.toString() rebuilds
 * the same key for lookups, and parsePropertyVal turns a stored value back into a record. The
 * access methods build md5 host records from plain arguments and add, remove or look them up by
 * key, while the LDAP methods replace every ldap record with a single new one carrying a quoted
 * URI argument.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.ConfigurationException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class manages the operations on the /var/lib/pgsql/data/pg_hba.conf file via the <tt>ConfigManager</tt>
 * interface.  
 */
public final class PostgresHBAConfigManager extends ConfigManagerSingleValueImpl
                                            implements PostgresHBAConfigManagerMBean {
    /**
     * local socket connection
     */
    public static final String LOCAL_CONN = "local";
    
    /**
     * unencrypted TCP/IP connection
     */
    public static final String HOST_CONN = "host";
    
    /**
     * SSL-encrypted TCP/IP connection
     */
    public static final String HOSTSSL_CONN = "hostssl";
    
    /**
     * non-SSL TCP/IP connection
     */
    public static final String HOSTNOSSL_CONN = "hostnossl";
    
    /**
     * matches all users
     */
    public static final String ALL_USERS = "all";
    
    /**
     * authenticate unconditionally
     */
    public static final String TRUST_AUTH = "trust";
    
    /**
     * authenticate using IDENT server with given args
     */
    public static final String IDENT_AUTH = "ident";
    
    /**
     * authenticate from cleartext password
     */
    public static final String PASSWD_AUTH = "password";
    
    /**
     * similar to password but avoids sending cleartext password across wire
     */
    public static final String CRYPT_AUTH = "crypt";
    
    /**
     * authenticate with an MD5-hashed password
     */
    public static final String MD5_AUTH = "md5";

    /**
     * use LDAP authentication
     */
    public static final String LDAP_AUTH = "ldap";
    
    /**
     * matches() requires the whole connection type or method to equal one listed constant, so a
     * different case or any extra text fails.
     */
    private static final Pattern ALLOWED_CONN_PAT = Pattern.compile(LOCAL_CONN + "|" + HOST_CONN + "|" +
                                                                                HOSTSSL_CONN + "|" +
                                                                                HOSTNOSSL_CONN);
    private static final Pattern ALLOWED_AUTH_PAT = Pattern.compile(TRUST_AUTH + "|" + IDENT_AUTH + "|" +
                                                                                  PASSWD_AUTH + "|" +
                                                                                  CRYPT_AUTH + "|" + MD5_AUTH + "|" + LDAP_AUTH);
    private final static String DEF_CFG_FILE = "/var/lib/pgsql/data/pg_hba.conf";

    /**
     * Sets the config file to be /var/lib/pgsql/data/pg_hba.conf
     */
    public PostgresHBAConfigManager() throws IOException {
        this(DEF_CFG_FILE);
    }
    
    /**
     * @param configFile the file to use for postgres pg_hba.conf
     * @exception IOException if there was a problem loading or reading the file.
     */
    public PostgresHBAConfigManager(String configFile) throws IOException {
        super(configFile, false);
        // pg_hba.conf has no key/value operator, because parsePropertyRecord splits lines itself;
        // the tab delimiter separates fields in each stored value and each written line.
        setAssignmentOperator(null);
        setLineToBeContinuedPattern(null);
        setTokenDelimiter("\t");
        super.loadConfig();
    }

    private static PostgresHBARecord parsePropertyVal(final String val) {
        final String[] fields = val.split("\\s+");
        final int minFields = LOCAL_CONN.equals(fields[0]) ? 4 : 6;
        // When no fields follow the fixed ones the copy is empty, and the record then gets null
        // rather than an empty list.
        final String[] methArgs = new String[fields.length - minFields];
        System.arraycopy(fields, minFields, methArgs, 0, fields.length - minFields);
        if (LOCAL_CONN.equals(fields[0])) {
            return new PostgresHBARecord(fields[0], 
                                         Arrays.asList(fields[1].split(",")), 
                                         Arrays.asList(fields[2].split(",")), 
                                         null, 
                                         null, 
                                         fields[3], 
                                         fields.length > minFields ? Arrays.asList(methArgs) : null); 
        }
        else {
            return new PostgresHBARecord(fields[0], 
                                         Arrays.asList(fields[1].split(",")), 
                                         Arrays.asList(fields[2].split(",")), 
                                         fields[3], 
                                         fields[4], 
                                         fields[5], 
                                         fields.length > minFields ? Arrays.asList(methArgs) : null);
        }
        
    }
    
    public List<PostgresHBARecord> getPostgresHBARecords() {
        final List<PostgresHBARecord> hbaRecords = new ArrayList<PostgresHBARecord>();
        // Each stored key is visited, and its value rather than the key is parsed, because the key
        // has lost the field separators.
        for (Iterator<String> hbaKeys = Arrays.asList(ConfigManagerUtil.keySet(configLines)).iterator(); hbaKeys.hasNext(); ) {
            final String hbaVal = ConfigManagerUtil.getProperty(configLines, hbaKeys.next());
            hbaRecords.add(parsePropertyVal(hbaVal));
        }
        return hbaRecords;
    }
    
    public String[][] getPostgresHBARecordsAsStrings() {
        final List<String[]> retval = new ArrayList<String[]>();
        for (PostgresHBARecord record : getPostgresHBARecords()) {
            retval.add(record.toStringArray());
        }
        // Each row has seven columns, with empty strings for absent fields; this plain-array shape
        // is what the MBean interface exposes.
        return retval.toArray(new String[0][]); 
    }
    
    public boolean postgresHBARecExists(final PostgresHBARecord hbaRecord) {
        // Lookup is by the separator-free key, so toString() must concatenate fields the way
        // parsePropertyRecord joins them; method arguments are part of the key, so a record that
        // differs only in them does not match.
        return ConfigManagerUtil.containsKey(configLines, hbaRecord.toString());
    }
    
    public boolean addPostgresHBARecord(final PostgresHBARecord hbaRecord) throws ConfigurationException {
        if (!isValidHBARecord(hbaRecord)) {
            throw new ConfigurationException("PostgresHBAConfigManager->addPostgresHBARecord: " +
                                             "invalid Postgres HBA record specified", null);
        }
        // Validation runs first and throws; an identical record already present returns false and
        // changes nothing, so repeated calls add the line only once.
        if (postgresHBARecExists(hbaRecord)) {
            return false;
        }
        // Key and value take the same two forms the loader builds: fields joined with no
        // separator, and fields joined with the tab delimiter.
        setProperty(hbaRecord.toString(), hbaRecord.toString(getTokenDelimiter()));
        return true;
    }
    
    public boolean removePostgresHBARecord(final PostgresHBARecord hbaRecord) {
        if (!postgresHBARecExists(hbaRecord)) {
            return false;
        }
        removeProperty(hbaRecord.toString());
        return true;
    }
    
    public String getPostgresHBAConfigFilename() {
        return super.getConfigFileName();
    }
    
    public void setPostgresHBAConfigFilename(final String postgresHBAConfigFilename) throws IOException {
        // Switching files reloads the in-memory lines from the new path, so later record reads
        // come from that file.
        super.setConfigFileName(postgresHBAConfigFilename);
        super.loadConfig();
    }
    
    public void enableDBUserAccess(final String user, final String database, 
                                   final String ipAddress, final String netMask) {
        // Grants are host-type md5 records with one database, one user and no method arguments;
        // revoke and has build the identical record, so they match only lines with exactly these
        // fields.
        final PostgresHBARecord hbaRecord = new PostgresHBARecord(PostgresHBAConfigManager.HOST_CONN, 
                                                                  database, user, ipAddress, netMask, 
                                                                  PostgresHBAConfigManager.MD5_AUTH,
                                                                  null);
        addPostgresHBARecord(hbaRecord);
    }
    
    public void enableDBGroupAccess(final String group, final String database, 
                                    final String ipAddress, final String netMask) {
        // A leading + in the user column is the pg_hba.conf form for group membership, so group
        // access reuses the user path.
        enableDBUserAccess("+" + group, database, ipAddress, netMask);
    }
    
    public void revokeDBUserAccess(final String user, final String database, 
                                   final String ipAddress, final String netMask) {
        final PostgresHBARecord hbaRecord = new PostgresHBARecord(PostgresHBAConfigManager.HOST_CONN, 
                                                                  database, user, ipAddress, netMask,  
                                                                  PostgresHBAConfigManager.MD5_AUTH,
                                                                  null);
        removePostgresHBARecord(hbaRecord);
    }
    
    public void enableLdapAuthentication(final String database,
                                         final String scheme,
                                         final String host,
                                         final String port,
                                         final String dn,
                                         final String prefix,
                                         final String suffix) {
        // All existing ldap records are dropped first, so the new one replaces them instead of
        // adding to them.
        revokeLdapAuthentication();
        
        final StringBuffer uri = new StringBuffer();

        uri.append("\"");
        uri.append(scheme + "://" + host);
        if (port != null && !"".equals(port)) {
            uri.append(":" + port);
        }
        uri.append("/" + dn);
        if (prefix != null && !"".equals(prefix)) {
            uri.append(";" + prefix);
            if (suffix != null && !"".equals(suffix)) {
                uri.append(";" + suffix);
            }
        }
        uri.append("\"");
        
        final PostgresHBARecord ldap = new PostgresHBARecord(PostgresHBAConfigManager.HOST_CONN,
                                                             database, 
                                                             PostgresHBAConfigManager.ALL_USERS,
                                                             "0.0.0.0", "0.0.0.0",
                                                             PostgresHBAConfigManager.LDAP_AUTH,
                                                             uri.toString());
        addPostgresHBARecord(ldap);
    }
    
    public void revokeLdapAuthentication() {
        // getPostgresHBARecords returns a new list, so removing lines while looping does not
        // disturb the iteration.
        for (PostgresHBARecord hbaRecord : getPostgresHBARecords()) {
            if (hbaRecord.method.equals(PostgresHBAConfigManager.LDAP_AUTH)) {
                removePostgresHBARecord(hbaRecord);
            }
        }
    }
    
    public void revokeDBGroupAccess(final String group, final String database, 
                                    final String ipAddress, final String netMask) {
        revokeDBUserAccess("+" + group, database, ipAddress, netMask);
    }
    
    public boolean hasDBUserAccess(final String user, final String database, 
                                   final String ipAddress, final String netMask) {
        final PostgresHBARecord hbaRecord = new PostgresHBARecord(PostgresHBAConfigManager.HOST_CONN, 
                                                                  database, user, ipAddress, netMask,  
                                                                  PostgresHBAConfigManager.MD5_AUTH,
                                                                  null);
        return postgresHBARecExists(hbaRecord);
    }
    
    public boolean hasDBGroupAccess(final String group, final String database, final String ipAddress, final String netmask) {
        return hasDBUserAccess("+" + group, database, ipAddress, netmask);
    }
    
    @Override
    protected String[] parsePropertyRecord(final String line, final String assignmentOperator)
                                                           throws ConfigParserException {
        // attempt split on whitespace
        final String[] pieces = line.split("\\s+");
        // figure out the expected number of pieces
        final int minPieces = LOCAL_CONN.equals(pieces[0]) ? 4 : 6;
        // check to make sure we have at LEAST the specified number of pieces here
        if (pieces.length < minPieces) {
            throw new ConfigParserException("invalid format for pg_hba.conf file");
        }
        // check the connection type
        if (!ALLOWED_CONN_PAT.matcher(pieces[0]).matches()) {
            throw new ConfigParserException("invalid connection type specified: " + pieces[0]);
        }
        
        // rejoin comma-separated lists that the split on whitespace broke apart
        final ArrayList<String> pieceList = new ArrayList<String>(); 
        String prevPiece = "";
        for (int i = 0; i < pieces.length; i++) {
            // removes all leading and trailing whitespace
            final String currPiece = pieces[i].trim();
            if (currPiece.startsWith(",") || prevPiece.endsWith(",")) {
                prevPiece += currPiece;
            }
            else {
                if (currPiece.endsWith(",")) {
                    pieceList.add(prevPiece);
                    prevPiece = currPiece;
                }
                else {
                    // The empty starting value is skipped, so the first field is added only when
                    // the next field begins.
                    if (prevPiece.length() > 0) {
                        pieceList.add(prevPiece);
                    }
                    prevPiece = currPiece;
                }
            }
        }
        // The last field is still pending when the loop ends.
        pieceList.add(prevPiece);
        // convert the piece list to an array
        final String[] propFields = pieceList.toArray(new String[0]);
        // the lists rejoined, the line must still hold its fields
        if (propFields.length < minPieces) {
            throw new ConfigParserException("invalid format for pg_hba.conf file");
        }
        // make the property key and value
        return new String[] {ConfigManagerUtil.join(Arrays.asList(propFields), ""), 
                             ConfigManagerUtil.join(Arrays.asList(propFields), super.getTokenDelimiter())};
    }
    
    @Override
    protected void writePropertyRecord(PrintStream p, String name, String value, String assignmentOperator, String tokenDelimiter) {
        // Only the tab-joined value is written; the key exists only in memory, for lookups.
        p.println(value);
    }
    
    /**
     * Rejects unknown connection types or methods. Local records must have neither address nor
     * mask, other types need both, and every record needs user and database lists; method
     * arguments are not checked.
     */
    private static boolean isValidHBARecord(final PostgresHBARecord hbaRecord) {
        if (!ALLOWED_CONN_PAT.matcher(hbaRecord.connType).matches() ||
            !ALLOWED_AUTH_PAT.matcher(hbaRecord.method).matches()) {
            return false;
        }
        if (LOCAL_CONN.equals(hbaRecord.connType)) {
            if (hbaRecord.ipAddress != null ||
                hbaRecord.netmask != null ||
                hbaRecord.users == null ||
                hbaRecord.databases == null) {
                return false;
            }
        }
        else {
            if (hbaRecord.ipAddress == null ||
                hbaRecord.netmask == null ||
                hbaRecord.users == null ||
                hbaRecord.databases == null) {
                return false; 
            }
        }
        return true;
    }
}
