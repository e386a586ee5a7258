package com.cydavik.ccnoc.common.java.security;

/**
 * Defines a simple interface for persisting credentials.
 * 
 */
public interface CredentialStore {

    /**
     * Sets or updates a new credential entry of type {@code type} with the
     * value {@code credential}.  If the credential entry
     * specified already exists, then it will be replaced.
     * 
     * @param type type of credential entry.  Example: root, ssh, etc.
     * @param credential the credential to set in the credential store 
     *                   entry.
     */
    void setCredentialEntry(String type, String credential);
    
    /**
     * Returns all credential entries in the credential store.
     * 
     * @return a 2-dimensional array.  The first element of the array contains
     *         the keys of the credential entries and the second element of the
     *         array contains the values of the credential entries.
     */
    String[][] getCredentialEntries();
    
    /**
     * Flush the credential store contents to the backing store immediately.
     * Implementations may choose to operate on the credential store in memory
     * until this method is called, in which case this method writes credentials
     * to its backing store.
     */
    void flushCredentialEntries();
}
