/*
 * Management interface for the realm: getters and setters for the directory settings, start and
 * stop, the TLS flag and socket factory name, string-based login and role checks, and registration
 * of realm action listeners. JNDIRealm implements it, and since it extends Realm, anything holding
 * this type can also use the realm directly.
 */
package com.cydavik.ccnoc.common.catalina.realm;

import java.util.List;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;

public interface JNDIRealmMBean extends Realm {
	public String getAlternateURL();
	public String getAuthentication();
	public String getConnectionName();
	public String getConnectionPassword();
	public String getConnectionURL();
	public String getContextFactory();
	public String getDerefAliases();
	public String getProtocol();
	public String getReferrals();
	public String getRoleBase();
	public String getRoleName();
	public String getRoleSearch();
	public boolean getRoleSubtree();
	public String getUserBase();
	public String getUserPassword();
	public String getUserPattern();
	public String getUserRoleName();
	public String getUserSearch();
	public boolean getUserSubtree();
	public void setAlternateURL(String url);
	public void setAuthentication(String authentication);
	public void setConnectionName(String connectionName);
	public void setConnectionPassword(String connectionPassword);
	public void setConnectionURL(String connectionURL);
	public void setContextFactory(String factoryName);
	public void setDerefAliases(String derefAliases);
	public void setProtocol(String protocol);
	public void setReferrals(String referrals);
	public void setRoleBase(String roleBase);
	public void setRoleName(String roleName);
	public void setRoleSearch(String roleSearch);
	public void setRoleSubtree(boolean roleSubtree);
	public void setUserBase(String userBase);
	public void setUserPassword(String userPassword);
	public void setUserPattern(String userPattern);
	public void setUserRoleName(String userRoleName);
	public void setUserSearch(String userSearch);
	public void setUserSubtree(boolean userSubtree);
	public void start() throws LifecycleException;
	public void stop() throws LifecycleException;
	/**
	 * Takes a class name, not an instance; it is loaded at each TLS open and must be an
	 * SSLSocketFactory with a no-argument constructor.
	 */
	public String getSocketFactory();
	public void setSocketFactory(String socketFactory);
	
	/**
	 * When true, connections are opened with StartTLS and closeConnectedContext() also shuts down
	 * the TLS layer.
	 */
	public boolean getIsTls();
	public void setIsTls(boolean isTls);
	/**
	 * Closes the TLS layer first when TLS is on, then the directory context.
	 */
	public void closeConnectedContext();
	public String authenticateAndReturnString(String username, String credentials);
    /**
     * True only for a name that has authenticated through this realm and whose cached principal
     * holds the role.
     */
    public boolean hasRole(String username, String role);
    
    /**
     * List based setter.
     * @param listeners List of listeners.
     */
    public void setRealmActionListenersFromList(List<RealmActionListener> listeners);
    
    /**
     * Replaces all registered listeners with the array's contents.
     */
    public void setRealmActionListeners(RealmActionListener[] listeners);
    public void addRealmActionListener(RealmActionListener listener);
    public void removeRealmActionListener(RealmActionListener listener);
}
