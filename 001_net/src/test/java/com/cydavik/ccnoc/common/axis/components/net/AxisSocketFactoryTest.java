/*
 * Checks that Axis, when the axis.socketSecureFactory setting names one of the project's SSL
 * socket factories, builds that class for https, and that each factory connects to local TLS echo
 * servers as expected. Class setup writes key stores for a server, a client and an untrusted
 * server, starts one echo server that trusts the client certificate and one that nobody trusts,
 * and points the JVM's default key and trust stores at the client keys and the server trust store.
 * After each test the setting is cleared and Axis's cached per-protocol factories are dropped by
 * reflection, so the next lookup instantiates a fresh factory. Replies carry the sent line and the
 * client certificate's subject, or "none" when no certificate was presented.
 */
package com.cydavik.ccnoc.common.axis.components.net;

import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.addKey;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.context;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.exchange;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.trustStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.java.net.ssl.DynamicKeyStoreX509KeyManagerFactory;
import com.cydavik.ccnoc.common.java.net.ssl.KeyChooserX509KeyManager;
import com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.EchoServer;
import com.cydavik.ccnoc.common.java.security.DynamicKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.Security;
import java.util.Hashtable;

import org.apache.axis.AxisProperties;
import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.JSSESocketFactory;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.axis.components.net.SocketFactory;
import org.apache.axis.components.net.SocketFactoryFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AxisSocketFactoryTest {

    /**
     * The setting Axis consults for the https factory class; tests set it through AxisProperties
     * and clear it after each test.
     */
    private static final String SECURE_FACTORY_SETTING = "axis.socketSecureFactory";

    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    static File s_clientKeys;
    static File s_trustServer;
    static EchoServer s_server;
    /** a server whose certificate no trust store here holds */
    static EchoServer s_untrusted;

    @BeforeClass
    public static void startServer() throws Exception {
        // The third argument ends up as the certificate's common name, as the CN=client in the
        // echoes shows; the server's is localhost so it matches the host the tests dial.
        File serverKeys = addKey(new File(s_temp.getRoot(), "server.jks"), "server", "localhost");
        s_clientKeys = addKey(new File(s_temp.getRoot(), "client.jks"), "client", "client");
        s_trustServer = trustStore(new File(s_temp.getRoot(), "trust.jks"), serverKeys);
        // This server's trust store holds only the client's certificate, so it accepts the client
        // key and no other.
        s_server = new EchoServer(context(serverKeys, trustStore(new File(s_temp.getRoot(), "trust-client.jks"), s_clientKeys)), true);
        // The untrusted server's certificate is in no trust store built here, so only a
        // relaxed-trust factory can complete a handshake with it.
        s_untrusted = new EchoServer(context(addKey(new File(s_temp.getRoot(), "untrusted.jks"), "untrusted", "localhost"), null), false);
        // Factories built on the JVM defaults therefore present the client key and trust only the
        // server certificate.
        System.setProperty("javax.net.ssl.keyStore", s_clientKeys.getPath());
        System.setProperty("javax.net.ssl.trustStore", s_trustServer.getPath());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        s_server.close();
        s_untrusted.close();
        // Cleared so later test classes in the same JVM do not inherit these stores.
        System.clearProperty("javax.net.ssl.keyStore");
        System.clearProperty("javax.net.ssl.trustStore");
    }

    @After
    public void forgetFactories() throws Exception {
        // Both the Axis property and the system property are reset, so the next lookup finds
        // neither.
        AxisProperties.setProperty(SECURE_FACTORY_SETTING, "");
        System.clearProperty(SECURE_FACTORY_SETTING);
        // Axis keeps the factory it made for each protocol; each use here wants a new one
        Field factories = SocketFactoryFactory.class.getDeclaredField("factories");
        // Needed because the cache is a static field that cannot be reached by normal means.
        factories.setAccessible(true);
        ((Hashtable<?, ?>) factories.get(null)).clear();
    }

    static SocketFactory axisHttpsFactory() {
        // An empty attribute table means no extra options reach the factory's constructor.
        return SocketFactoryFactory.getFactory("https", new Hashtable<Object, Object>());
    }

    static String talk(SocketFactory factory, String line) throws Exception {
        return talk(factory, s_server, line);
    }

    static String talk(SocketFactory factory, EchoServer server, String line) throws Exception {
        // Fresh, empty holders on every call, so nothing from one connection carries into the
        // next.
        Socket socket = factory.create("localhost", server.getPort(), new StringBuffer(), new BooleanHolder(false));
        return exchange(socket, line);
    }

    /**
     * Passes only when the connect or exchange throws IOException; any reply fails the test.
     */
    static void assertRefused(SocketFactory factory, EchoServer server) throws Exception {
        try {
            talk(factory, server, "x");
            fail("handshake accepted");
        } catch (IOException e) {
            // refused
        }
    }

    /** The key chooser's delegates serve the client key store. */
    static void chooseClientKeys() throws Exception {
        // Order matters: the key store is set, then the provider is registered, and only then is
        // the key chooser initialised with that provider's algorithm. Security.addProvider returns
        // -1 and changes nothing if the provider is already installed, so repeated calls are
        // harmless.
        DynamicKeyStoreX509KeyManagerFactory.setKeyStore(s_clientKeys);
        Security.addProvider(new DynamicKeyStoreProvider());
        KeyChooserX509KeyManager.init(DynamicKeyStoreProvider.KEY_MANAGER_ALGORITHM, null,
                DynamicKeyStoreProvider.KEY_MANAGER_ALGORITHM, null);
    }

    @Test
    public void axisCreatesEachFactoryAndItConnects() throws Exception {
        chooseClientKeys();
        // Parallel to expected below; index 0 has no expected reply because it is checked against
        // both servers separately.
        Class<?>[] factories = {NullKeyRelaxedTrustSSLSocketFactory.class,
                DynamicDefaultKeyDynamicDefaultTrustSSLSocketFactory.class,
                DynamicDefaultKeyRelaxedTrustSSLSocketFactory.class,
                KeyChooserKeyDynamicDefaultTrustSSLSocketFactory.class};
        String[] expected = {null, "echo:a:CN=client", "echo:a:CN=client", "echo:a:CN=client"};
        for (int i = 0; i < factories.length; i++) {
            // Without this, Axis would hand back the factory cached in the previous iteration and
            // the assertSame would fail.
            forgetFactories();
            AxisProperties.setProperty(SECURE_FACTORY_SETTING, factories[i].getName());
            SocketFactory factory = axisHttpsFactory();
            // The exact class proves Axis instantiated the named factory instead of falling back
            // to its own.
            assertSame(factories[i], factory.getClass());
            if (i == 0) {
                // the server wants a client certificate, and the null key has none to give
                assertRefused(factory, s_server);
                // The relaxed trust accepts the untrusted server's certificate, and with no key
                // the echo reports none.
                assertEquals("echo:a:none", talk(factory, s_untrusted, "a"));
            } else {
                assertEquals(expected[i], talk(factory, "a"));
            }
        }
    }

    @Test
    public void overrideAlgorithmHoldsOnlyForItsThread() throws Exception {
        chooseClientKeys();
        AxisProperties.setProperty(SECURE_FACTORY_SETTING, OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory.class.getName());
        SocketFactory factory = axisHttpsFactory();
        assertEquals("echo:b:CN=client", talk(factory, "b"));
        assertRefused(factory, s_untrusted);
        OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory.setOverrideAlgorithm("NullKeyRelaxedTrust");
        try {
            assertEquals("echo:c:none", talk(factory, s_untrusted, "c"));
        } finally {
            OverrideKeyChooserKeyDynamicDefaultTrustSSLSocketFactory.unsetOverrideAlgorithm();
        }
        assertRefused(factory, s_untrusted);
        assertEquals("echo:d:CN=client", talk(factory, "d"));
    }

    @Test
    public void contextClassLoaderChoosesTheFactoryPerThread() throws Exception {
        ThreadLocal<String> active = new ThreadLocal<String>();
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new SecureSocketFactoryOverrideClassLoader(original,
                SecureSocketFactoryService.NULL_RELAXED_CONTEXT_SERVICE, active, "override"));
        try {
            active.set("override");
            assertSame(NullKeyRelaxedTrustSSLSocketFactory.class, axisHttpsFactory().getClass());
            // The cache must be cleared between the two lookups or the second would return the
            // first factory.
            forgetFactories();
            active.remove();
            SocketFactory standard = axisHttpsFactory();
            assertSame(JSSESocketFactory.class, standard.getClass());
            assertEquals(true, standard instanceof SecureSocketFactory);
        } finally {
            // Restores the thread's loader even on failure, so other tests see the normal lookup.
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
