/*
 * Extends Tomcat's JNDIRealm so the directory connection can be upgraded with StartTLS, caches
 * every principal that authenticates, and tells registered listeners about password logins. When
 * the TLS flag is set, open() builds its own LDAP context and negotiates StartTLS with either a
 * named SSLSocketFactory class or the default, closing the connection if negotiation fails;
 * otherwise the superclass opens it. Each authenticate override calls the superclass first and, on
 * success, stores the principal under its name, which the string-based hasRole later looks up. The
 * context, the StartTLS response and the listener set are instance state shared by these calls.
 */
package com.cydavik.ccnoc.common.catalina.realm;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class JNDIRealm extends org.apache.catalina.realm.JNDIRealm implements JNDIRealmMBean {
	/**
	 * Class name of the SSLSocketFactory used to negotiate TLS, or null for the default.
	 */
	protected String socketFactory = null;
	/**
	 * Read by open() and closeConnectedContext(): when false, open() defers to the superclass and
	 * closeConnectedContext() skips the TLS shutdown.
	 */
	private boolean m_isTls = false;
	/**
	 * StartTLS response from the latest negotiation; it stays null until open() reaches the
	 * StartTLS request, and closeConnectedContext() closes it before the context.
	 */
	private StartTlsResponse m_tls = null;
	/**
	 * A set, so adding an equal listener twice registers it once, and the order in which listeners
	 * are notified is unspecified.
	 */
	protected Set<RealmActionListener> m_listeners = 
		new HashSet<RealmActionListener>();
	
	/**
	 * The map of users that have been authenticated through the
	 * directory realm.  The keys are usernames and the values are
	 * principal objects describing those users. Request threads use it at
	 * the same time, so it is synchronized.
	 */
	private final Map<String, Principal> m_principals =
		Collections.synchronizedMap(new HashMap<String, Principal>());
	
	public String getSocketFactory() {
		return socketFactory;
	}

	/**
	 * The name is only read when the TLS flag is set, and a bad value surfaces at the next open()
	 * as a ConfigurationException.
	 */
	public void setSocketFactory(String socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Flag indicating whether this realm is configured to use TLS.
	 * @return Boolean indicator.
	 */
	public boolean getIsTls() {
		return m_isTls;
	}
	
	/**
	 * Set flag indicating whether this realm is configured to use TLS.
	 * @param isTls Boolean indicator.
	 */
	public void setIsTls(boolean isTls) {
		m_isTls = isTls;
	}
	
	/**
	 * Negotiate TLS if we've configured for it to use it.
	 * @throws NamingException Exception thrown if we couldn't get an InitialDirContext.
	 * @return InitialDirContext if everything was successful.
	 */
    @Override
    protected DirContext open() throws NamingException {
    	if(m_isTls) {
	      // An open connection is reused, as the superclass does.
	      if (context != null) {
	        return context;
	      }
	      try {
	    //Connect to the LDAP server
	        context = new InitialLdapContext(getDirectoryContextEnvironment(), null);
	
	      }
	      catch (Exception ex) {
	        // A failed first connection is retried once; setting connectionAttempt to 1 makes the
	        // superclass environment use the alternate URL for the retry, and if the retry throws
	        // as well the exception leaves open(), with the finally resetting the counter to 0 in
	        // both cases.
	        connectionAttempt = 1;
	        containerLog.warn(sm.getString("jndiRealm.exception"));
	        //Try to connect to the server again
	        context = new InitialLdapContext(getDirectoryContextEnvironment(), null);
	      }
	      finally {
	        connectionAttempt = 0;
	      }
	      
	      //Next, we try to negotiate TLS.
	      boolean negotiated = false;
	      // negotiated turns true only once a session exists; any exception, including ones not
	      // caught below such as a NamingException from the extended operation, still passes
	      // through the finally, which closes the context.
	      try {
	    	  // extendedOperation, which carries the StartTLS request, is only available on
	    	  // LdapContext.
	    	  if(!(context instanceof LdapContext)) {
	    		  throw new IllegalStateException(
	    				  "Cannot negotiate TLS unless the DirContext is an LdapContext");
	    	  }
	    	  
	    	  LdapContext ldapContext = (LdapContext) context;
	    	  
	    	  /*
	    	   * Create start TLS request. With no hostname verifier set, the server's
	    	   * certificate must name the host of the connection URL.
	    	   */
	    	  m_tls = (StartTlsResponse) ldapContext.extendedOperation(
	    			  new StartTlsRequest());
	    	  
	    	  SSLSession sslSession;
	    	  // negotiate TLS
	    	  if(socketFactory != null) {
	    		  // The named class is loaded and built through its no-argument constructor on
	    		  // every TLS open; a class that is not an SSLSocketFactory fails the cast and
	    		  // ends in the ClassCastException handler.
	    		  sslSession = m_tls.negotiate(
	    			  (SSLSocketFactory) (Class.forName(socketFactory)).newInstance()
	    			  );
	    		  
	    		  // getPeerPrincipal throws SSLPeerUnverifiedException, an IOException, when the
	    		  // peer isn't verified, so that case ends in the IOException handler and the
	    		  // connection is closed.
	    		  ThreadLogger.getLogger(this.getClass()).info(
	        			  "Established secure connection: " + 
	        			  sslSession.getPeerPrincipal().getName() +
	        			  ": " + sslSession.getCipherSuite());
	    	  } else {
	    		  // With no factory argument, negotiation uses the JVM's default SSL socket
	    		  // factory.
	    		  sslSession = m_tls.negotiate();
	    		  
	    		  ThreadLogger.getLogger(this.getClass()).info(
	        			  "Established secure connection: " + 
	        			  sslSession.getPeerPrincipal().getName() +
	        			  ": " + sslSession.getCipherSuite());
	    	  }
	    	  negotiated = true;
	      } catch (InstantiationException e) {
	    	  // Each handler logs, then rethrows as a NamingException subclass with the original
	    	  // cause so open() keeps its signature: problems with the factory class become
	    	  // ConfigurationException, and I/O during the handshake becomes
	    	  // CommunicationException.
	    	  ThreadLogger.getLogger(this.getClass()).error(
	    			  "The SocketFactory that you specified could not be " + 
	    			  "instantiated, cannot negotiate TLS: " + socketFactory, e);
	    	  
	    	  ConfigurationException ex = new ConfigurationException(
	    			  "The SocketFactory that you specified could not be " +
	    			  "instantiated, cannot negotiate TLS: " + socketFactory);
	    	  ex.initCause(e);
	    	  
	    	  throw ex;
	      } catch(IllegalAccessException e) {
	    	  ThreadLogger.getLogger(this.getClass()).error(
	    			  "The SocketFactory that you specified could not be " + 
	    			  "instantiated, cannot negotiate TLS: " + socketFactory, e);
	    	  
	    	  ConfigurationException ex = new ConfigurationException(
	    			  "The SocketFactory that you specified could not be " +
	    			  "instantiated, cannot negotiate TLS: " + socketFactory);
	    	  ex.initCause(e);
	    	  
	    	  throw ex;
	      } catch (ClassNotFoundException e) {
	    	  ThreadLogger.getLogger(this.getClass()).error(
	    			  "The SocketFactory that you specified could not be loaded, " +
	    			  "cannot negotiate TLS: " + socketFactory, e);
	    	  
	    	  ConfigurationException ex = new ConfigurationException(
	    			  "The SocketFactory that you specified could not be loaded, " +
	    			  "cannot negotiate TLS: " + socketFactory);
	    	  ex.initCause(e);
	    	  
	    	  throw ex;
	      } catch(ClassCastException e) {
	    	  ThreadLogger.getLogger(this.getClass()).error(
	    			"The SocketFactory that you specified is not an " +
	    			"SSLSocketFactory, cannot negotiate TLS: " + socketFactory, e);
	    	  
	    	  ConfigurationException ex = new ConfigurationException(
	    			 "The SocketFactory that you specified is not an " +
	    			 "SSLSocketFactory, cannot negotiate TLS: " + socketFactory);
	    	  ex.initCause(e);
	    	  
	    	  throw ex;
	      } catch(IOException e) {
	    	  ThreadLogger.getLogger(this.getClass()).error(
	    			  "IOException during TLS negotiation with socket factory: " + 
	    			  socketFactory, e);
	    	  
	    	  CommunicationException ex = new CommunicationException(
	    			  "IOException during TLS negotiation with socket factory: " +
	    			  socketFactory);
	    	  ex.initCause(e);
	    	  
	    	  throw ex;
	      } finally {
	    	  // Without TLS the plain connection is closed (context becomes null), so no password
	    	  // goes out over it and the next call tries StartTLS again.
	    	  if (!negotiated) {
	    		  close(context);
	    	  }
	      }
	      
	      // Reached only after negotiation succeeded, since every failure above throws.
	      return context;
    	} else {
    		// Without TLS the superclass opens or reuses the connection and m_tls is not touched.
    		return super.open();
    	}
    }
    
    /**
     * Close connected context and attempt to negotiate TLS close if we're using TLS.
     */
    public void closeConnectedContext() {
    	// With no context there is nothing to close, and m_tls is left as it is.
    	if(context == null) {
    		ThreadLogger.getLogger(this.getClass()).warn(
    				"Attempted to close a null JNDI context");
    		
    		return;
    	}
    	
    	if(m_isTls) {
    		// we're using TLS.
    		if(m_tls == null) {
    			ThreadLogger.getLogger(this.getClass()).warn(
    					"Attempted to close a null TLS response object");
    		} else {
    			// The StartTLS layer is closed before the context it runs over; an IOException
    			// here is only logged, so the context below is still closed.
    			try {
					m_tls.close();
				} catch (IOException e) {
					ThreadLogger.getLogger(this.getClass()).warn(
							"IOException while closing TLS connection", e);
				}
    		}
    	}
    	
    	//finally, close the JNDI context itself.
    	close(context);
    }
    
    @Override
    public Principal authenticate(String username, byte[] credentials) {
    	// On failure the result is null, so nothing is cached and no listener hears of the
    	// attempt.
    	Principal principal = super.authenticate(username, credentials);
    	
    	if(principal != null) {
    		ThreadLogger.getLogger(this.getClass()).debug(
    				"Adding user to principals list: " + 
    				principal.getName() + "/" + principal);
    		
    		// Keyed by the principal's name, not the username argument; a later login under the
    		// same name replaces the earlier principal, so role checks follow the latest login.
    		m_principals.put(principal.getName(), principal);
    		
    		try {
    			// The byte credentials are decoded as UTF-8 for the event; a listener that throws
    			// stops the listeners after it, and the exception leaves authenticate with the
    			// principal already cached.
    			notifyRealmActionListeners(m_listeners, 
    					new AuthenticateRealmActionEvent(username, 
    							new String(credentials, "UTF-8")));
    		} catch(UnsupportedEncodingException e) {
    			// Every Java platform must support UTF-8, so this branch only logs and the login
    			// still succeeds.
    			ThreadLogger.getLogger(this.getClass()).fatal(
    					"UTF-8 encoding unsupported!");
    		}
    	}
    	
    	return principal;
    }
    
    @Override
    public Principal authenticate(String username, String credentials) {
    	Principal principal = super.authenticate(username, credentials);
    	
    	if(principal != null) {
    		ThreadLogger.getLogger(this.getClass()).debug(
    				"Adding user to principals list: " + 
    				principal.getName() + "/" + principal);
    		
    		m_principals.put(principal.getName(), principal);
    		
    		notifyRealmActionListeners(m_listeners, 
    				new AuthenticateRealmActionEvent(username, credentials));
    	}
    	
    	return principal;
    }
    
    @Override
    public Principal authenticate(String username, String digest, 
                                  String nonce, String nc, String cnonce, 
                                  String qop, String realm, String md5a2) {
    	Principal principal = super.authenticate(username, digest, nonce, nc, cnonce, 
                qop, realm, md5a2);
    	
    	if(principal != null) {
    		ThreadLogger.getLogger(this.getClass()).debug(
    				"Adding user to principals list: " + 
    				principal.getName() + "/" + principal);
    		
    		m_principals.put(principal.getName(), principal);
    		
    		// Digest logins carry no password, so the event's password slot is null.
    		notifyRealmActionListeners(m_listeners, 
    				new AuthenticateRealmActionEvent(username, null));
    	}
    	
    	return principal;
    }
    
    @Override
    public Principal authenticate(X509Certificate certs[]) {
    	Principal principal = super.authenticate(certs);
    	
    	// Certificate logins are cached like the others but send no listener event.
    	if(principal != null) {
    		ThreadLogger.getLogger(this.getClass()).debug(
    				"Adding user to principals list: " + 
    				principal.getName() + "/" + principal);
    		
    		m_principals.put(principal.getName(), principal);
    	}
    	
    	return principal;
    }
    
    /**
     * Convenience method to authenticate a user and return a username string.
     * Returns null if authentication failed.
     * 
     * @param username Username string.
     * @param credentials Password string.
     * @return Username string from the directory if authentication succeeded.
     */
    public String authenticateAndReturnString(String username, String credentials) {
    	// Goes through the String authenticate override, so a success also caches the principal
    	// and notifies listeners; the returned name is the key that hasRole(String, String)
    	// expects.
    	Principal principal = authenticate(username, credentials);
    	
    	if(principal != null) {
    		return principal.getName();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Convenience method to check that a user has been authenticated and has
     * the appropriate role when the role information is already in the form
     * of a string instead of a principal.
     * 
     * @param username Username to check.
     * @param role Role the user must have.
     * @return True if the user has been authenticated and has the specified role,
     * false otherwise.
     */
    public boolean hasRole(String username, String role) {
    	// look for the user
    	Principal principal = m_principals.get(username);
    	
    	// Only names cached by a successful authenticate on this instance are found; the lookup
    	// uses the principal's name as returned by authenticateAndReturnString, and any other
    	// spelling finds no entry.
    	if(principal == null) {
    		ThreadLogger.getLogger(this.getClass()).warn(
    			"Tried to fetch roles for user that has never been authenticated, " +
    			"returning false: " + username);
    		
    		return false;
    	}
    	
    	// principal is in list of authenticated users, check their role.
    	return hasRole(principal, role);
    }

    /**
     * Listeners run on the authenticating thread in the set's unspecified order, each one logged
     * before it is called.
     */
    private static final void notifyRealmActionListeners(
    		Set<RealmActionListener> listeners, RealmActionEvent event) {
    	
    	ThreadLogger log = ThreadLogger.getLogger(JNDIRealm.class);
    	
    	for(RealmActionListener listener : listeners) {
    		log.info("Sending realm action event to listener: " + 
    				listener.getClass().getName());
    		
    		listener.actionPerformed(event);
    	}
    }
    
    // property methods ------------------------------------------------
    public void setRealmActionListenersFromList(List<RealmActionListener> listeners) {
    	// The list is copied into an array and handed to the array setter, which replaces every
    	// current listener; a null list throws NullPointerException.
    	setRealmActionListeners(listeners.toArray(new RealmActionListener[0]));
    }
    
    /**
     * Clears first, so the array becomes the whole listener set; equal entries collapse to one.
     */
    public void setRealmActionListeners(RealmActionListener[] listeners) {
    	m_listeners.clear();
    	
    	for(RealmActionListener listener : listeners) {
    		m_listeners.add(listener);
    	}
    }
    
    /**
     * Adding a listener already in the set has no effect, and removing one that is absent does
     * nothing, since both go by the set's equals.
     */
    public void addRealmActionListener(RealmActionListener listener) {
        m_listeners.add(listener);
    }
    
    public void removeRealmActionListener(RealmActionListener listener) {
        m_listeners.remove(listener);
    }
}
