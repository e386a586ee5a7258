package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.util.Strings;

import java.io.IOException;

/**
 * This class implements setting and getting the LDAP configuration parameters for NSS. 
 */
public final class NssLdapConfigManager extends ConfigManagerMultipleValueImpl implements NssLdapConfigManagerMBean {
    /**
     * A closed set of values: the constructor is private, so ON and START_TLS are the only
     * instances.
     */
    public static class SslValue {
	private final String m_value;
	private static final String SSL_VALUE_ON = "on";
	private static final String SSL_VALUE_START_TLS = "start_tls";
	public static final SslValue ON = new SslValue(SSL_VALUE_ON);
	public static final SslValue START_TLS = new SslValue(SSL_VALUE_START_TLS);
	
	public static final SslValue[] ALL_VALUES = { ON, START_TLS };
	
	private SslValue(String value){
	    m_value = value;
	}
	
	public String getValue(){
	    return m_value;
	}
    }
    
    private static final String BASE_DN = "base";
    private static final String SERVER_URI = "uri";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String SSL = "ssl";
    private static final String NSS_INITGROUPS_IGNOREUSERS = "nss_initgroups_ignoreusers";
    private static final String NSS_OVERRIDE_ATTRIBUTE_VALUE = "nss_override_attribute_value";
    
    private static final String DEFAULT_CFG_FILE = "/etc/ldap.conf";
    
    public NssLdapConfigManager()  throws IOException {
	this(DEFAULT_CFG_FILE);
    }
    
    /**
     * Loading is deferred until the operators are set. A space operator with an empty delimiter
     * writes "key value", and parsing splits on spaces around the first space. No signature
     * comment is added to the file.
     */
    public NssLdapConfigManager(String configFile) throws IOException{
	super(configFile, false);
	setAssignmentOperator(" ");
	setTokenDelimiter("");
	setAddConfigSignatureComment(false);
	loadConfig();
    }
    
    public String getBaseDn() {
	return getProperty(BASE_DN);
    }
    public void setBaseDn(String baseDn) {
	removePropertiesAndSetNewValue(BASE_DN, baseDn);
    }
    public String getServerUri() {
	return getProperty(SERVER_URI);
    }
    public void setServerUri(String uri) {
	removePropertiesAndSetNewValue(SERVER_URI, uri);
    }
    public String getHost() {
	return getProperty(HOST);
    }
    public void setHost(String host) {
	removePropertiesAndSetNewValue(HOST, host);
    }
    public int getPort() {
	// A value that is not a decimal integer throws NumberFormatException.
	return Integer.parseInt(getProperty(PORT));
    }
    public void setPort(int port){
	removePropertiesAndSetNewValue(PORT,String.valueOf(port));
    }
    /**
     * @return the setting for SSL in ldap.conf
     */
    public String getSsl(){
	return getProperty(SSL);
    }
    /**
     * Must be "on" or "start_tls"; any other value throws an IllegalArgumentException
     */
    public void setSsl(String sslValue){
	// The match is exact and case-sensitive, so "ON" is rejected.
	for(SslValue value : SslValue.ALL_VALUES){
	    if(value.getValue().equals(sslValue)){
		setSslValue(value);
		return;
	    }
	}
	
	throw new IllegalArgumentException("The specified string did not match any valid values for the \"ssl\" parameter");
    }
    
    /**
     * Sets the value of the SSL parameter
     * @param sslValue The value to set.
     */
    public void setSslValue(SslValue sslValue){
	removePropertiesAndSetNewValue(SSL, sslValue.getValue());
    }
    
    /**
     * Removes the SSL property
     */
    public void unsetSslValue(){
	removeProperties(SSL);
    }
    
    /**
     * Gets the comma separated values of the nss_initgroups_ignoreusers property as an array
     */
    public String[] getNssInitGroupsIgnoreUsers(){
	// Pieces are not trimmed: "a, b" gives ["a", " b"].
	return getProperty(NSS_INITGROUPS_IGNOREUSERS).split(",");
    }
    
    /**
     * Sets the values of the nss_initgroups_ignoreusers property, joined with commas
     */
    public void setNssInitGroupsIgnoreUsers(String[] users) {
	removePropertiesAndSetNewValue(NSS_INITGROUPS_IGNOREUSERS, Strings.join(users, ","));
    }
    
    /**
     * Set the entire nss_override_attribute_value attribute. Pass in an empty array to reset it
     * 
     * @param keyValuePairs the attributes to set. Each row must have two entries: key and value  
     */
    public void setNssOverrideAttributeValues(String[][] keyValuePairs){
	// Every existing entry is removed, then one record is added per pair, with key and value
	// joined by a space. For example {{"uid", "x"}} gives "uid x". A row shorter than two entries
	// throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
	removeProperties(NSS_OVERRIDE_ATTRIBUTE_VALUE);
	for(String[] pair : keyValuePairs){
	    appendProperty(NSS_OVERRIDE_ATTRIBUTE_VALUE, pair[0] + " " + pair[1]);
	}
    }
}
