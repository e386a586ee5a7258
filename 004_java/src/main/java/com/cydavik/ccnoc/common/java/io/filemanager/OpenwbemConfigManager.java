/*
 * Reads and edits a configuration file through ConfigManagerMultipleValueImpl, exposing
 * anonymous-access and main and debug log settings as typed accessors. The path constructor fixes
 * the file syntax ("=" assignment, space delimiter, ";" comments with "#" as an alternate, no
 * signature comment) and then loads the file. Getters return the value from getProperty, and
 * setters hand key and value to removePropertiesAndSetNewValue.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import java.io.IOException;

public final class OpenwbemConfigManager extends ConfigManagerMultipleValueImpl {

	public static final String DEFAULT_CFG_FILE =
	                                           "/etc/openwbem/openwbem.conf";

	public static final String DEFAULT_LOG_FILE = "/var/log/oculan/openwbem.log";

	private static final String ALLOW_ANONYMOUS = "owcimomd.allow_anonymous";
	private static final String LOG_MAIN_TYPE = "log.main.type";
	private static final String LOG_MAIN_LOCATION = "log.main.location";
	private static final String LOG_MAIN_MAX_FILE_SIZE = "log.main.max_file_size";
	private static final String LOG_MAIN_MAX_BACKUP_INDEX = "log.main.max_backup_index";
	private static final String LOG_MAIN_FORMAT = "log.main.format";
	private static final String LOG_DEBUG_FORMAT = "log.debug.format";

	public static final String LOG_FORMAT_SYSLOG = "syslog";
	public static final String LOG_FORMAT_FILE = "file";

	/**
	 * Delegates to the path constructor with DEFAULT_CFG_FILE, so it throws the same IOException.
	 */
	public OpenwbemConfigManager() throws IOException {
		this(DEFAULT_CFG_FILE);
	}

	public OpenwbemConfigManager(String configFileName) throws IOException {
		super(configFileName, false);
		super.setAssignmentOperator("=");
		super.setTokenDelimiter(" ");
	    super.setCommentOperator(";");
	    super.setAlternateCommentOperators(new String[]{"#"});
		super.setAddConfigSignatureComment(false);
		// Loading comes after every syntax setter above, so the file is read only once the
		// operators and comment markers are set.
		super.loadConfig();
	}

	public String getAllowAnonymous() {
		return getProperty(ALLOW_ANONYMOUS);
	}

	public void setAllowAnonymous(String value) {
		removePropertiesAndSetNewValue(ALLOW_ANONYMOUS, value);
	}

	public String getLogMainType() {
		return getProperty(LOG_MAIN_TYPE);
	}
	
	public void setLogMainType(String value) {
		removePropertiesAndSetNewValue(LOG_MAIN_TYPE, value);
	}

	public String getLogMainLocation() {
		return getProperty(LOG_MAIN_LOCATION);
	}
	
	public void setLogMainLocation(String value) {
		removePropertiesAndSetNewValue(LOG_MAIN_LOCATION, value);
	}
	
	/**
	 * An absent key gives 0; a present value is parsed as a decimal int, so "1024" gives 1024, and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getLogMainMaxFileSize() {
                String value =  getProperty(LOG_MAIN_MAX_FILE_SIZE);
		return ( value == null ) ? 0 : Integer.parseInt(value);
	}
	
	/**
	 * The int is stored as its decimal text, for example 5 becomes "5".
	 */
	public void setLogMainMaxFileSize(int value) {
		removePropertiesAndSetNewValue(LOG_MAIN_MAX_FILE_SIZE, String.valueOf(value));
	}

	/**
	 * Same rule as the file size: a missing key gives 0 and a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getLogMainMaxBackupIndex() {
                String value =  getProperty(LOG_MAIN_MAX_BACKUP_INDEX);
		return ( value == null ) ? 0 : Integer.parseInt(value);
	}
	
	public void setLogMainMaxBackupIndex(int value) {
		removePropertiesAndSetNewValue(LOG_MAIN_MAX_BACKUP_INDEX, String.valueOf(value));
	}

	public String getLogMainFormat() {
		return getProperty(LOG_MAIN_FORMAT);
	}
	
	public void setLogMainFormat(String value) {
		removePropertiesAndSetNewValue(LOG_MAIN_FORMAT, value);
	}

	public String getLogDebugFormat() {
		return getProperty(LOG_DEBUG_FORMAT);
	}
	
	public void setLogDebugFormat(String value) {
		removePropertiesAndSetNewValue(LOG_DEBUG_FORMAT, value);
	}
}
