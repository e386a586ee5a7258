/*
 * Event object that carries a username and password from a realm login to its listeners, returned
 * as a two-slot string array.
 */
package com.cydavik.ccnoc.common.catalina.realm;

public class AuthenticateRealmActionEvent implements RealmActionEvent {
    private final String m_username;
    private final String m_password;

    /**
     * These constants are the indexes into the array paramStrings() returns; listeners read the
     * two values by these positions.
     */
    public static final int USERNAME = 0;
    public static final int PASSWORD = 1;

    public AuthenticateRealmActionEvent(String username, String password) {
        m_username = username;
        m_password = password;
    }

    public int getActionCommand() {
        return EVENT_AUTHENTICATE;
    }

    public String[] paramStrings() {
        String[] retval = new String[2];
        retval[USERNAME] = m_username;
        retval[PASSWORD] = m_password;
        return retval;
    }
}
