/*
 * Declares getter and setter pairs for base DN, root DN, root password and localhost binding, plus
 * a pristine-state query.
 */
package com.cydavik.ccnoc.common.java.io.filemanager;

public interface OpenldapSlapdConfigManagerMBean {

	public String getBaseDn();
	public void setBaseDn(String dn);

	public String getRootDn();
	public void setRootDn(String dn);

	public String getRootPassword();
	public void setRootPassword(String password);

	public boolean getBindToLocalhost();
	public void setBindToLocalhost(boolean setMe);

	public boolean isPristine();

}
