/*
 * Event passed from the realm to its listeners: a command code and string parameters.
 */
package com.cydavik.ccnoc.common.catalina.realm;

public interface RealmActionEvent {
	public static final int EVENT_AUTHENTICATE = 1;
	
	public int getActionCommand();
	public String[] paramStrings();
}
