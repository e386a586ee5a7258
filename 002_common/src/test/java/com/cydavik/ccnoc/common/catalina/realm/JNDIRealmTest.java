/*
 * Tests the project's JNDIRealm against an in-memory LDAP directory listening on loopback in four
 * ways: StartTLS with a localhost certificate, plain with no StartTLS, StartTLS with a certificate
 * for another host, and LDAPS. The directory holds the user alice with password secret and an
 * admins group that lists her as a member. An access-log handler gathers every server log message
 * into s_accessLog, and the tests count CONNECT, BIND and DISCONNECT entries before and after an
 * action to see how many connections and binds the realm really made. realm() builds a realm for
 * the StartTLS listener with a given socket factory class name.
 */
package com.cydavik.ccnoc.common.catalina.realm;

import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.PASSWORD;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.addKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.catalina.core.BasicContainer;
import com.cydavik.ccnoc.common.java.net.ssl.NullKeyRelaxedTrustSSLSocketFactory;
import com.cydavik.ccnoc.common.java.security.CredentialStore;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import org.apache.catalina.LifecycleException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JNDIRealmTest {

    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    static InMemoryDirectoryServer s_ldap;
    /**
     * Written by server threads and read by the test thread, so every access synchronises on the
     * list itself. It grows across all tests, hence counts are always compared with a value taken
     * earlier.
     */
    static final List<String> s_accessLog = new ArrayList<String>();

    @BeforeClass
    public static void startDirectory() throws Exception {
        File keys = addKey(new File(s_temp.getRoot(), "ldap.jks"), "ldap", "localhost");
        // The server trusts any client, so only the realm's side decides whether a handshake
        // succeeds.
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keys, PASSWORD, "JKS", "ldap"), new TrustAllTrustManager());
        // This certificate names ldap.example, not localhost, so a host-name check on a localhost
        // connection must reject it.
        File otherKeys = addKey(new File(s_temp.getRoot(), "other.jks"), "other", "ldap.example", "dns:ldap.example");
        SSLUtil otherSsl = new SSLUtil(new KeyStoreKeyManager(otherKeys, PASSWORD, "JKS", "other"), new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets each listener take a free port; getListenPort with the listener's name reads
        // it back. Passing a socket factory to createLDAPConfig enables StartTLS on that listener;
        // null leaves it plain.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("starttls", loopback, 0, serverSsl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPConfig("plain", loopback, 0, null),
                InMemoryListenerConfig.createLDAPConfig("elsewhere", loopback, 0, otherSsl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, serverSsl.createSSLServerSocketFactory(), null));
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                synchronized (s_accessLog) {
                    s_accessLog.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        s_ldap = new InMemoryDirectoryServer(config);
        s_ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        s_ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        s_ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        s_ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice", "sn: Example", "userPassword: secret");
        s_ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                "member: uid=alice,ou=people,dc=example,dc=com");
        // Entries are added before listening begins, so the first connection already sees them.
        s_ldap.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        s_ldap.shutDown(true);
    }

    static int count(String event) {
        int count = 0;
        synchronized (s_accessLog) {
            for (String line : s_accessLog) {
                // The leading "] " and trailing space keep events apart: "] CONNECT " is not found
                // in a "] DISCONNECT " line, so closing a connection never raises the connection
                // count.
                if (line.contains("] " + event + " ")) {
                    count++;
                }
            }
        }
        return count;
    }

    static JNDIRealm realm(String socketFactory) {
        JNDIRealm realm = new JNDIRealm();
        realm.setContainer(new BasicContainer());
        // Points at the StartTLS listener; tests that need another listener replace the URL before
        // start.
        realm.setConnectionURL("ldap://localhost:" + s_ldap.getListenPort("starttls"));
        // Users are located by pattern (alice becomes uid=alice,ou=people,dc=example,dc=com) and
        // roles are the cn of groups under ou=groups whose member matches.
        realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
        realm.setRoleBase("ou=groups,dc=example,dc=com");
        realm.setRoleName("cn");
        realm.setRoleSearch("(member={0})");
        realm.setIsTls(true);
        realm.setSocketFactory(socketFactory);
        return realm;
    }

    @Test
    public void realmAuthenticatesOverStartTlsAndTellsItsListeners() throws Exception {
        JNDIRealm realm = realm(NullKeyRelaxedTrustSSLSocketFactory.class.getName());
        final Map<String, String> credentials = new HashMap<String, String>();
        // The listener passes each accepted password to the store; the map records it by user
        // name, which the test reads back.
        realm.addRealmActionListener(new UpdateCredentialStoreRealmActionListener(new CredentialStore() {
            public void setCredentialEntry(String type, String credential) {
                credentials.put(type, credential);
            }

            public String[][] getCredentialEntries() {
                return null;
            }

            public void flushCredentialEntries() {
            }
        }));
        // Taken before start because the count is cumulative over the whole class.
        int connections = count("CONNECT");
        realm.start();


        // Wrong passwords yield null from both methods and must leave the credential map empty.
        assertNull(realm.authenticate("alice", "wrong"));
        assertNull(realm.authenticateAndReturnString("alice", "wrong"));
        assertTrue(credentials.isEmpty());
        // The role check fails until a successful login, and passes after it.
        assertFalse(realm.hasRole("alice", "admins"));
        assertEquals("alice", realm.authenticate("alice", "secret").getName());
        assertEquals("alice", realm.authenticateAndReturnString("alice", "secret"));
        assertEquals("secret", credentials.get("alice"));
        assertTrue(realm.hasRole("alice", "admins"));
        assertFalse(realm.hasRole("alice", "users"));
        // every operation went over the one connection the realm opened
        assertEquals(connections + 1, count("CONNECT"));

        // Only entries written after the close are searched, so an earlier disconnect from another
        // test cannot satisfy the check.
        int before = s_accessLog.size();
        realm.closeConnectedContext();
        // The server logs the disconnect on its own thread, so the test polls for up to five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        boolean disconnected = false;
        while (!disconnected && System.currentTimeMillis() < end) {
            synchronized (s_accessLog) {
                // subList is read under the lock because the server may append while the loop
                // runs.
                for (String line : s_accessLog.subList(before, s_accessLog.size())) {
                    disconnected |= line.contains("] DISCONNECT ");
                }
            }
            Thread.sleep(20);
        }
        assertTrue(disconnected);
        // the next use opens a new connection and negotiates TLS again
        assertEquals("alice", realm.authenticateAndReturnString("alice", "secret"));
        assertEquals(connections + 2, count("CONNECT"));
        realm.stop();
    }

    @Test
    public void startTlsNeedsATrustingSocketFactory() throws Exception {
        // the JDK's default trust refuses the directory's self-signed certificate
        try {
            realm(null).start();
            fail("self-signed directory trusted by default");
        } catch (LifecycleException e) {
            // The start failure wraps the underlying naming error, which is inspected through
            // getThrowable.
            assertTrue(e.getThrowable() instanceof CommunicationException);
        }
        try {
            realm(String.class.getName()).start();
            fail("a class that is no socket factory accepted");
        } catch (LifecycleException e) {
            // A class that is not a socket factory is reported as a configuration error, not a
            // communication error.
            assertTrue(e.getThrowable() instanceof ConfigurationException);
        }
        // a directory without StartTLS: the plain connection is never used for a bind
        JNDIRealm plain = realm(NullKeyRelaxedTrustSSLSocketFactory.class.getName());
        plain.setConnectionURL("ldap://localhost:" + s_ldap.getListenPort("plain"));
        try {
            plain.start();
            fail("a directory without StartTLS accepted");
        } catch (LifecycleException e) {
            // refused
        }
        // Taken after the failed start, so any bind that authenticate sends over the plain
        // connection would raise the count.
        int binds = count("BIND");
        assertNull(plain.authenticate("alice", "secret"));
        assertEquals(binds, count("BIND"));
        // a certificate that names another host is refused, though the socket factory trusts it
        JNDIRealm elsewhere = realm(NullKeyRelaxedTrustSSLSocketFactory.class.getName());
        elsewhere.setConnectionURL("ldap://localhost:" + s_ldap.getListenPort("elsewhere"));
        try {
            elsewhere.start();
            fail("a certificate for another host accepted");
        } catch (LifecycleException e) {
            // The host-name check fails even though the factory accepts any certificate, so the
            // error is a communication failure.
            assertTrue(e.getThrowable() instanceof CommunicationException);
        }
        assertNull(elsewhere.authenticate("alice", "secret"));
        assertEquals(binds, count("BIND"));
    }

    @Test
    public void relaxedSocketFactoryServesJndiLdaps() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldaps://localhost:" + s_ldap.getListenPort("ldaps") + "/dc=example,dc=com");
        env.put("java.naming.ldap.factory.socket", NullKeyRelaxedTrustSSLSocketFactory.class.getName());
        InitialDirContext context = new InitialDirContext(env);
        try {
            assertEquals("Alice", context.getAttributes("uid=alice,ou=people").get("cn").get());
        } finally {
            // Closed in finally so a failed assertion still releases the connection.
            context.close();
        }
    }
}
