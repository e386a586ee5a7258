/*
 * Callback that a realm invokes, on the authenticating thread, for each action event.
 */
package com.cydavik.ccnoc.common.catalina.realm;

import java.util.EventListener;

/**
 * Allows other classes to listen for certain types of success/failure/other
 * actions in a realm.
 */
public interface RealmActionListener extends EventListener {
	public void actionPerformed(RealmActionEvent e);
}
