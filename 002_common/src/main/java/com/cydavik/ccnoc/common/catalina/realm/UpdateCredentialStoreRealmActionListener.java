/*
 * Listener that copies the username and password of every successful login event into a
 * CredentialStore given at construction.
 */
package com.cydavik.ccnoc.common.catalina.realm;

import com.cydavik.ccnoc.common.java.security.CredentialStore;

/**
 * A realm action listener that updates a credential store with
 * the username/password combo when the user authenticates.
 */
public class UpdateCredentialStoreRealmActionListener implements RealmActionListener {
	private final CredentialStore m_store;
	
	/**
	 * Construct a new listener that will update the passed in store with
	 * passwords when authentication occurs.
	 * @param store Credential store to store updates in.
	 */
	public UpdateCredentialStoreRealmActionListener(CredentialStore store) {
		m_store = store;
	}

	@Override
	public void actionPerformed(RealmActionEvent e) {
		// Only authentication events are handled; any other command code falls through the switch
		// and is ignored.
		switch(e.getActionCommand()) {
		case RealmActionEvent.EVENT_AUTHENTICATE:
			// authentication event occurred, store the username/password in the store.
			String username = e.paramStrings()[AuthenticateRealmActionEvent.USERNAME];
			String password = e.paramStrings()[AuthenticateRealmActionEvent.PASSWORD];
			
			// For digest logins the event carries a null password, so null is what gets passed to
			// the store for that user.
			m_store.setCredentialEntry(username, password);
			
			break;
		}
	}
}
