/*
 * Reads and edits slapd.conf, where a directive and its value are separated by whitespace, and,
 * through a nested single-value manager, the SLAPD_OPTIONS line of the sysconfig LDAP file. The
 * base DN, root DN and root password accessors act on slapd.conf. The localhost binding flag lives
 * only in the sysconfig file and is written to disk as soon as it changes. isPristine reads both
 * files: it compares several slapd.conf directives with fixed default values and also requires
 * that the sysconfig file not exist.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;

/**
 * This is a class for managing the OpenLDAP config file: /etc/openldap/slapd.conf
 */
public final class OpenldapSlapdConfigManager extends ConfigManagerMultipleValueImpl
                                              implements OpenldapSlapdConfigManagerMBean {
    /**
     * Directive names as they appear at the start of slapd.conf lines; allow, database and
     * directory are only read, by isPristine.
     */
    private static final String ALLOW = "allow";
    private static final String DATABASE = "database";
    private static final String DIRECTORY = "directory";
    private static final String BASE_DN = "suffix";
    private static final String ROOT_DN = "rootdn";
    private static final String ROOT_PASSWORD = "rootpw";
    private static final String PRISTINE_DATABASE = "bdb";
    private static final String PRISTINE_DIRECTORY = "/var/lib/ldap";
    /**
     * The pristine DN values include their double quotes, and the comparison is against that
     * quoted text, so a suffix written without quotes does not count as pristine.
     */
    private static final String PRISTINE_BASE_DN = "\"dc=my-domain,dc=com\"";
    private static final String PRISTINE_ROOT_DN = "\"cn=Manager,dc=my-domain,dc=com\"";

    private static final String DEFAULT_CFG_FILE = "/etc/openldap/slapd.conf";
    
    /**
     * Second manager for the sysconfig file; it loads itself in its constructor and is saved
     * separately from slapd.conf.
     */
    private final SysconfigLdapConfigManager m_sysconfigMgr; 
    
    /**
     * SysconfigLdapConfigManager is a class for dealing with the ${SLAPD_OPTIONS} variable within the file
     * /etc/sysconfig/ldap.
     */
    private static class SysconfigLdapConfigManager extends ConfigManagerSingleValueImpl {
        private static final String DEFAULT_SYSCFG_FILE = "/etc/sysconfig/ldap";
        private static final String SLAPD_OPTIONS = "SLAPD_OPTIONS";
        /**
         * The quotes are part of the stored value, so getBindToLocalhost matches only this exact
         * text; any other option string reads as false.
         */
        private static final String SLAPD_OPTIONS_BIND_TO_LOCALHOST = "\"-h ldap://127.0.0.1/\"";
        
        public SysconfigLdapConfigManager(final String configFile) throws IOException {
            super(configFile, false);
            // Sysconfig lines take the shell form KEY=value, unlike the whitespace separator of
            // slapd.conf.
            setAssignmentOperator("=");
            setTokenDelimiter("");
            setAddConfigSignatureComment(false);
            super.loadConfig();
        }
    } 
    
    /**
     * Sets the config file to be managed to be the default.
     */
    public OpenldapSlapdConfigManager() throws IOException {
        this(DEFAULT_CFG_FILE, SysconfigLdapConfigManager.DEFAULT_SYSCFG_FILE);
    }
    
    /**
     * @param configFile the file to use for openldap configuration
     * @param sysconfigFile the file to use for configuration of the LDAP listener options.
     * @exception IOException if there was a problem loading or reading the file.
     */
    public OpenldapSlapdConfigManager(final String configFile, final String sysconfigFile) throws IOException {
        super(configFile, false);
        // The sysconfig manager is built and loaded before slapd.conf itself; an IOException from
        // either file aborts construction.
        m_sysconfigMgr = new SysconfigLdapConfigManager(sysconfigFile);
        // In slapd.conf a directive and its value are separated by whitespace rather than by a
        // fixed operator.
        setAssignmentOperator(ANY_WHITESPACE);
        setTokenDelimiter("");
        setAddConfigSignatureComment(false);
        loadConfig();
    }
    
    public String getBaseDn() {
        return getProperty(BASE_DN);
    }
    
    public void setBaseDn(final String dn) {
        // These setters change only the in-memory lines of slapd.conf; nothing in this class
        // writes that file back, unlike setBindToLocalhost.
        removePropertiesAndSetNewValue(BASE_DN, dn);
    }
    
    public String getRootDn() {
        return getProperty(ROOT_DN);
    }
    
    public void setRootDn(final String dn) {
        removePropertiesAndSetNewValue(ROOT_DN, dn);
    }
    
    public String getRootPassword() {
        return getProperty(ROOT_PASSWORD);
    }
    
    public void setRootPassword(final String password) {
        removePropertiesAndSetNewValue(ROOT_PASSWORD, password);
    }
    
    public boolean getBindToLocalhost() {
        // An absent SLAPD_OPTIONS gives false, because the constant is the receiver of equals.
        if (SysconfigLdapConfigManager.SLAPD_OPTIONS_BIND_TO_LOCALHOST.equals(
                    m_sysconfigMgr.getProperty(SysconfigLdapConfigManager.SLAPD_OPTIONS))) {
            return true;
        }
        return false;
    }
    
    public void setBindToLocalhost(final boolean setMe) {
        if (setMe) {
            m_sysconfigMgr.setProperty(SysconfigLdapConfigManager.SLAPD_OPTIONS, 
                                       SysconfigLdapConfigManager.SLAPD_OPTIONS_BIND_TO_LOCALHOST);
        }
        else {
            // Turning the flag off deletes the whole SLAPD_OPTIONS entry, including any other
            // options it held.
            m_sysconfigMgr.removeProperty(SysconfigLdapConfigManager.SLAPD_OPTIONS);
        }
        try {
            // The change is saved at once; a write failure is only logged, so the caller gets no
            // signal and the in-memory value stays changed.
            m_sysconfigMgr.writeConfig();
        } catch (IOException e) {
            ThreadLogger.getLogger(getClass()).error(
                    "Could not update " + m_sysconfigMgr.getConfigFileName() + 
                    " with localhost binding options!");
        }
    }
    
    public boolean isPristine() {
        final ThreadLogger log = ThreadLogger.getLogger(getClass());
        // Checks run in a fixed order and return false at the first mismatch, logging which key
        // differed when debug is on; a missing key also fails, since equals on null is false.
        if (!"bind_v2".equals(getProperty(ALLOW))) {
            if (log.isDebugEnabled()) {
                log.debug(ALLOW + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        if (!PRISTINE_DATABASE.equals(getProperty(DATABASE))) {
            if (log.isDebugEnabled()) {
                log.debug(DATABASE + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        if (!PRISTINE_DIRECTORY.equals(getProperty(DIRECTORY))) {
            if (log.isDebugEnabled()) {
                log.debug(DIRECTORY + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        if (!PRISTINE_ROOT_DN.equals(getProperty(ROOT_DN))) {
            if (log.isDebugEnabled()) {
                log.debug(ROOT_DN + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        if (!PRISTINE_BASE_DN.equals(getProperty(BASE_DN))) {
            if (log.isDebugEnabled()) {
                log.debug(BASE_DN + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        // A pristine file has no rootpw entry at all, so any value present fails the check.
        if (getProperty(ROOT_PASSWORD) != null) {
            if (log.isDebugEnabled()) {
                log.debug(ROOT_PASSWORD + " parameter did not match pristine value in file: " + getConfigFileName());
            }
            return false;
        }
        // Only the existence of the sysconfig file is checked, not its content, so once
        // setBindToLocalhost has written it, the system no longer reads as pristine while the file
        // remains.
        if ((new File(m_sysconfigMgr.getConfigFileName())).exists()) {
            if (log.isDebugEnabled()) {
                log.debug(m_sysconfigMgr.getConfigFileName() + " exists, system is not pristine");
            }
            return false;
        }
        return true;
    }
}
