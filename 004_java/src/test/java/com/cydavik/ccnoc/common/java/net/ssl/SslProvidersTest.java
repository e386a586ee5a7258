package com.cydavik.ccnoc.common.java.net.ssl;

import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.addKey;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.certificate;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.context;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.exchange;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.trustStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.EchoServer;
import com.cydavik.ccnoc.common.java.security.ChainedTrustManagerProvider;
import com.cydavik.ccnoc.common.java.security.DynamicDefaultKeyStoreProvider;
import com.cydavik.ccnoc.common.java.security.DynamicKeyStoreProvider;
import com.cydavik.ccnoc.common.java.security.KeyChooserProvider;
import com.cydavik.ccnoc.common.java.security.RelaxedSSLProvider;
import com.cydavik.ccnoc.common.java.security.RelaxedTrustManagerProvider;
import com.cydavik.ccnoc.common.java.security.SSLContextProvider;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslProvidersTest {

    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    static File s_serverKeys;
    static File s_clientKeys;
    static File s_otherKeys;
    /** trusts the server, the client and the other key */
    static File s_trustAll;
    /** trusts only the other key */
    static File s_trustOther;
    static EchoServer s_server;
    static EchoServer s_clientAuthServer;

    @BeforeClass
    public static void makeStoresAndServers() throws Exception {
        s_serverKeys = addKey(new File(s_temp.getRoot(), "server.jks"), "server", "localhost");
        s_clientKeys = addKey(new File(s_temp.getRoot(), "client.jks"), "client", "client");
        addKey(s_clientKeys, "second", "second");
        s_otherKeys = addKey(new File(s_temp.getRoot(), "other.jks"), "other", "other");
        s_trustAll = trustStore(new File(s_temp.getRoot(), "trust-all.jks"), s_serverKeys, s_clientKeys, s_otherKeys);
        s_trustOther = trustStore(new File(s_temp.getRoot(), "trust-other.jks"), s_otherKeys);
        s_server = new EchoServer(context(s_serverKeys, null), false);
        s_clientAuthServer = new EchoServer(context(s_serverKeys, s_trustAll), true);
        for (java.security.Provider provider : new java.security.Provider[] {new SSLContextProvider(),
                new DynamicKeyStoreProvider(), new DynamicDefaultKeyStoreProvider(), new KeyChooserProvider(),
                new ChainedTrustManagerProvider(), new RelaxedSSLProvider()}) {
            Security.addProvider(provider);
        }
    }

    @AfterClass
    public static void stopServers() throws IOException {
        s_server.close();
        s_clientAuthServer.close();
    }

    static Socket connect(SSLSocketFactory factory, EchoServer server) throws IOException {
        return factory.createSocket("localhost", server.getPort());
    }

    static void assertRefused(SSLSocketFactory factory, EchoServer server) {
        try {
            exchange(connect(factory, server), "x");
            fail("handshake accepted");
        } catch (IOException e) {
            // refused
        }
    }

    @Test
    public void nullKeyRelaxedTrustReachesASelfSignedServer() throws Exception {
        SSLContext jdkDefault = SSLContext.getInstance("TLS");
        jdkDefault.init(null, null, null);
        assertRefused(jdkDefault.getSocketFactory(), s_server);

        assertEquals("echo:a:none", exchange(connect(SSLContext.getInstance("NullKeyRelaxedTrust").getSocketFactory(), s_server), "a"));
        assertEquals("echo:b:none", exchange(connect(SSLContext.getInstance("NullKeyRelaxedTrustTLS").getSocketFactory(), s_server), "b"));
        assertEquals("echo:c:none", exchange(connect((SSLSocketFactory) NullKeyRelaxedTrustSSLSocketFactory.getDefault(), s_server), "c"));
        Socket unconnected = NullKeyRelaxedTrustTLSSSLSocketFactory.getDefault().createSocket();
        unconnected.connect(new java.net.InetSocketAddress("localhost", s_server.getPort()));
        assertEquals("echo:d:none", exchange(unconnected, "d"));

        X509Certificate[] chain = {certificate(s_serverKeys, "server")};
        for (java.security.Provider provider : new java.security.Provider[] {new RelaxedSSLProvider(), new RelaxedTrustManagerProvider()}) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(RelaxedSSLProvider.TRUST_MANAGER_ALGORITHM, provider);
            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
        }
        assertTrue(new RelaxedHostnameVerifier().verify("elsewhere.example", null));
    }

    @Test
    public void dynamicKeyStoreTrustFollowsItsFileAndServesTheClientKey() throws Exception {
        File trustFile = new File(s_temp.getRoot(), "dynamic-trust.jks");
        Files.copy(s_trustOther.toPath(), trustFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DynamicKeyStoreX509TrustManagerFactory.setKeyStore(trustFile);
        DynamicKeyStoreX509KeyManagerFactory.setKeyStore(s_clientKeys);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(DynamicKeyStoreProvider.TRUST_MANAGER_ALGORITHM);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(DynamicKeyStoreProvider.KEY_MANAGER_ALGORITHM);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        assertRefused(context.getSocketFactory(), s_clientAuthServer);

        Files.copy(s_trustAll.toPath(), trustFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        trustFile.setLastModified(System.currentTimeMillis() + 2000);
        String answer = exchange(connect(context.getSocketFactory(), s_clientAuthServer), "e");
        assertTrue(answer, answer.equals("echo:e:CN=client") || answer.equals("echo:e:CN=second"));
    }

    static void withDefaultStores(File keyStore, File trustStore, Runnable body) {
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        try {
            body.run();
        } finally {
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    interface Check {
        void run() throws Exception;
    }

    static Runnable unchecked(final Check check) {
        return new Runnable() {
            public void run() {
                try {
                    check.run();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void dynamicDefaultStoresComeFromTheSystemProperties() {
        withDefaultStores(s_otherKeys, s_trustAll, unchecked(new Check() {
            public void run() throws Exception {
                SSLContext plain = SSLContext.getInstance("TLS");
                plain.init(KeyManagerFactory.getInstance(DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM).getKeyManagers(),
                        TrustManagerFactory.getInstance(DynamicDefaultKeyStoreProvider.TRUST_MANAGER_ALGORITHM).getTrustManagers(), null);
                assertEquals("echo:f:CN=other", exchange(connect(plain.getSocketFactory(), s_clientAuthServer), "f"));
                assertEquals("echo:g:CN=other", exchange(connect(SSLContext.getInstance(
                        SSLContextProvider.SSL_CONTEXT_ALGORITHM_DYNDEF_DYNDEF).getSocketFactory(), s_clientAuthServer), "g"));
            }
        }));
        withDefaultStores(s_otherKeys, s_trustOther, unchecked(new Check() {
            public void run() throws Exception {
                assertRefused(SSLContext.getInstance(SSLContextProvider.SSL_CONTEXT_ALGORITHM_DYNDEF_DYNDEF).getSocketFactory(), s_server);
                assertEquals("echo:h:CN=other", exchange(connect(SSLContext.getInstance(
                        SSLContextProvider.SSL_CONTEXT_ALGORITHM_DYNDEF_RELAXED).getSocketFactory(), s_clientAuthServer), "h"));
            }
        }));
    }

    @Test
    public void everyDynamicDefaultContextFollowsAReplacedKeyFile() throws Exception {
        final File keyFile = new File(s_temp.getRoot(), "default-keys.jks");
        Files.copy(s_otherKeys.toPath(), keyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        withDefaultStores(keyFile, s_trustAll, unchecked(new Check() {
            public void run() throws Exception {
                SSLSocketFactory first = SSLContext.getInstance(SSLContextProvider.SSL_CONTEXT_ALGORITHM_DYNDEF_DYNDEF).getSocketFactory();
                SSLSocketFactory second = SSLContext.getInstance(SSLContextProvider.SSL_CONTEXT_ALGORITHM_DYNDEF_RELAXED).getSocketFactory();
                assertEquals("echo:i:CN=other", exchange(connect(first, s_clientAuthServer), "i"));
                assertEquals("echo:j:CN=other", exchange(connect(second, s_clientAuthServer), "j"));
                Files.copy(s_serverKeys.toPath(), keyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                keyFile.setLastModified(System.currentTimeMillis() + 2000);
                // a new server, so that no session is resumed
                try (EchoServer server = new EchoServer(context(s_serverKeys, s_trustAll), true)) {
                    assertEquals("echo:k:CN=localhost", exchange(connect(first, server), "k"));
                    assertEquals("echo:l:CN=localhost", exchange(connect(second, server), "l"));
                }
            }
        }));
    }

    @Test
    public void keyChooserPicksTheClientKey() throws Exception {
        KeyChooserX509KeyManager manager = (KeyChooserX509KeyManager) KeyManagerFactory
                .getInstance(KeyChooserProvider.KEY_MANAGER_ALGORITHM).getKeyManagers()[0];
        // before init, the NullKey delegates answer
        assertEquals("null", manager.chooseClientAlias(new String[] {"RSA"}, null, null));

        DynamicKeyStoreX509KeyManagerFactory.setKeyStore(s_clientKeys);
        KeyChooser second = new KeyChooser() {
            public String chooseKeyAlias(X509KeyManager keyManager, String[] keyType, Principal[] issuers, Socket socket) {
                for (String type : keyType) {
                    String[] aliases = keyManager.getClientAliases(type, issuers);
                    if (aliases != null && java.util.Arrays.asList(aliases).contains("second")) {
                        return "second";
                    }
                }
                return null;
            }
        };
        KeyChooserX509KeyManager.init(DynamicKeyStoreProvider.KEY_MANAGER_ALGORITHM, second,
                DynamicKeyStoreProvider.KEY_MANAGER_ALGORITHM, second);
        withDefaultStores(s_otherKeys, s_trustAll, unchecked(new Check() {
            public void run() throws Exception {
                assertEquals("echo:i:CN=second", exchange(connect(SSLContext.getInstance(
                        SSLContextProvider.SSL_CONTEXT_ALGORITHM_KEYCHOOSER_DYNDEF).getSocketFactory(), s_clientAuthServer), "i"));
            }
        }));
    }

    @Test
    public void chainedTrustAcceptsWhenOneAlgorithmDoes() throws Exception {
        DynamicKeyStoreX509TrustManagerFactory.setKeyStore(s_trustOther);
        X509Certificate[] chain = {certificate(s_serverKeys, "server")};
        // the JDK's PKIX refuses both self-signed chains, and the next algorithm decides
        ChainedTrustManagerFactory.setAlgorithms(new String[] {"NoSuchAlgorithm", "PKIX", DynamicKeyStoreProvider.TRUST_MANAGER_ALGORITHM});
        X509TrustManager chained = (X509TrustManager) TrustManagerFactory
                .getInstance(ChainedTrustManagerProvider.TRUST_MANAGER_ALGORITHM).getTrustManagers()[0];
        try {
            chained.checkServerTrusted(chain, "RSA");
            fail("chain trusted by no algorithm accepted");
        } catch (CertificateException e) {
            // refused
        }
        chained.checkServerTrusted(new X509Certificate[] {certificate(s_otherKeys, "other")}, "RSA");
        chained.checkClientTrusted(new X509Certificate[] {certificate(s_otherKeys, "other")}, "RSA");
        assertTrue(chained.getAcceptedIssuers().length > 1);

        ChainedTrustManagerFactory.setAlgorithms(new String[] {DynamicKeyStoreProvider.TRUST_MANAGER_ALGORITHM,
                RelaxedSSLProvider.TRUST_MANAGER_ALGORITHM});
        X509TrustManager relaxedToo = (X509TrustManager) TrustManagerFactory
                .getInstance(ChainedTrustManagerProvider.TRUST_MANAGER_ALGORITHM).getTrustManagers()[0];
        relaxedToo.checkServerTrusted(chain, "RSA");
        relaxedToo.checkClientTrusted(chain, "RSA");
        assertEquals(1, relaxedToo.getAcceptedIssuers().length);
    }
}
