/*
 * Declares getter and setter pairs for base DN, server URI, host, port, SSL value and a user list,
 * plus a call that clears the SSL value.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

public interface NssLdapConfigManagerMBean {

	public String getBaseDn();
	public void setBaseDn(String baseDn);

	public String getServerUri();
	public void setServerUri(String uri);

	public String getHost();
	public void setHost(String host);

	public int getPort();
	public void setPort(int port);

	public String getSsl();
	public void setSsl(String sslValue);
	public void unsetSslValue();

	public String[] getNssInitGroupsIgnoreUsers();
	public void setNssInitGroupsIgnoreUsers(String[] users);
}
