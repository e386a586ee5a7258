/*
 * Starts an embedded Tomcat with four HTTPS connectors on free loopback ports, each built on a
 * different project protocol or connector class with its own key and trust manager algorithms, and
 * checks that every one serves a small servlet over TLS. The server key lives in
 * catalina.base/keystore and a trust store holds both the server and client certificates, both
 * opened with changeit. Three connectors come from protocol class names; the fourth is a connector
 * subclass configured directly. Tests open a TLS socket with a client SSLContext, send a bare GET
 * and compare the status line and the body.
 */
package com.cydavik.ccnoc.common.coyote.http11;

import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.addKey;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.context;
import static com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport.trustStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydavik.ccnoc.common.catalina.DynamicDefaultKeyStoreProviderConnector;
import com.cydavik.ccnoc.common.java.net.ssl.KeyChooserX509KeyManager;
import com.cydavik.ccnoc.common.java.security.DynamicDefaultKeyStoreProvider;
import com.cydavik.ccnoc.common.java.security.DynamicKeyStoreProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpsConnectorTest {

    /** Answers every request with "hello". */
    public static class HelloServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getWriter().print("hello");
        }
    }

    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    static Embedded s_tomcat;
    static File s_clientKeys;
    static File s_serverKeys;
    static File s_trustAll;
    /**
     * One port per connector: indexes 0 to 2 follow the protocols array, index 3 is the connector
     * subclass.
     */
    static int[] s_ports = new int[4];

    /**
     * Binding port 0 lets the system pick a free port; it is released at once for Tomcat to take.
     */
    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /**
     * A null trust algorithm leaves client authentication off and no trust store configured;
     * otherwise the connector demands a client certificate checked against the shared trust store.
     */
    static void https(Connector connector, String keyAlgorithm, String trustAlgorithm) {
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        connector.setAttribute("keystoreFile", new File(s_temp.getRoot(), "keystore").getPath());
        connector.setAttribute("keystorePass", "changeit");
        connector.setAttribute("algorithm", keyAlgorithm);
        if (trustAlgorithm != null) {
            connector.setAttribute("clientAuth", "true");
            connector.setAttribute("truststoreFile", new File(s_temp.getRoot(), "truststore").getPath());
            connector.setAttribute("truststorePass", "changeit");
            connector.setAttribute("truststoreAlgorithm", trustAlgorithm);
        }
    }

    @BeforeClass
    public static void startTomcat() throws Exception {
        File base = s_temp.getRoot();
        // The file is named keystore because the default key store is read from
        // catalina.base/keystore.
        s_serverKeys = addKey(new File(base, "keystore"), "server", "localhost");
        s_clientKeys = addKey(new File(base, "client.jks"), "client", "client");
        s_trustAll = trustStore(new File(base, "truststore"), s_serverKeys, s_clientKeys);
        // The ROOT directory must exist to serve as the context's document base.
        new File(base, "webapps/ROOT").mkdirs();
        // Set as a system property as well as on Embedded, for code that reads the property; it is
        // cleared when Tomcat stops.
        System.setProperty("catalina.base", base.getPath());

        s_tomcat = new Embedded();
        s_tomcat.setCatalinaBase(base.getPath());
        s_tomcat.setCatalinaHome(base.getPath());
        Engine engine = s_tomcat.createEngine();
        engine.setDefaultHost("localhost");
        Host host = s_tomcat.createHost("localhost", new File(base, "webapps").getPath());
        engine.addChild(host);
        Context context = s_tomcat.createContext("", new File(base, "webapps/ROOT").getPath());
        Wrapper hello = context.createWrapper();
        hello.setName("hello");
        hello.setServletClass(HelloServlet.class.getName());
        context.addChild(hello);
        context.addServletMapping("/hello", "hello");
        host.addChild(context);
        s_tomcat.addEngine(engine);

        String[] protocols = {DynamicDefaultKeyStoreProviderHttp11Protocol.class.getName(),
                KeyChooserDynamicDefaultKeyStoreProviderHttp11Protocol.class.getName(),
                DynamicKeyStoreProviderHttp11Protocol.class.getName()};
        // Pairs of key manager algorithm and trust algorithm, parallel to protocols; only index 2
        // asks for client certificates, through the dynamic key store's trust algorithm.
        String[][] algorithms = {{DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM, null},
                {"KeyChooser", null}, {"SunX509", DynamicKeyStoreProvider.TRUST_MANAGER_ALGORITHM}};
        for (int i = 0; i < protocols.length; i++) {
            s_ports[i] = freePort();
            Connector connector = s_tomcat.createConnector("127.0.0.1", s_ports[i], protocols[i]);
            https(connector, algorithms[i][0], algorithms[i][1]);
            s_tomcat.addConnector(connector);
        }
        s_ports[3] = freePort();
        // Built directly instead of through createConnector, so the address is set as a property
        // and the port with setPort.
        Connector connector = new DynamicDefaultKeyStoreProviderConnector();
        connector.setProperty("address", "127.0.0.1");
        connector.setPort(s_ports[3]);
        https(connector, DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM,
                DynamicDefaultKeyStoreProvider.TRUST_MANAGER_ALGORITHM);
        s_tomcat.addConnector(connector);
        // the protocols have installed their providers; the server side of the key chooser uses
        // the default key store, catalina.base/keystore
        KeyChooserX509KeyManager.init(DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM, null,
                DynamicDefaultKeyStoreProvider.KEY_MANAGER_ALGORITHM, null);
        s_tomcat.start();
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        s_tomcat.stop();
        System.clearProperty("catalina.base");
    }

    /**
     * HTTP/1.0 makes the server close after the response, so the read loop ends at end of stream.
     * The body has no line break, so the last line is the body itself: "HTTP/1.1 200 OK" + " " +
     * "hello".
     */
    static String get(SSLContext client, int port) throws IOException {
        try (Socket socket = client.getSocketFactory().createSocket("localhost", port)) {
            // A stalled server fails the test after ten seconds instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /hello HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = in.readLine();
            String line;
            String last = null;
            while ((line = in.readLine()) != null) {
                last = line;
            }
            return status + " " + last;
        }
    }

    @Test
    public void eachProtocolAnswersHttps() throws Exception {
        // One client presents the client key and trusts both certificates, so it satisfies
        // connectors with and without client authentication.
        SSLContext client = context(s_clientKeys, s_trustAll);
        for (int port : s_ports) {
            assertEquals("HTTP/1.1 200 OK hello", get(client, port));
        }
    }

    @Test
    public void dynamicKeyStoreTrustTakesTheConnectorsTrustStore() throws Exception {
        // a client whose certificate the connector's trust store lacks is refused
        File stranger = addKey(new File(s_temp.getRoot(), "stranger.jks"), "stranger", "stranger");
        try {
            get(context(stranger, s_trustAll), s_ports[2]);
            fail("client certificate outside the trust store accepted");
        } catch (IOException e) {
            assertTrue(true);
        }
        // The known client still succeeds on the same port, so the refusal above came from the
        // certificate alone.
        assertEquals("HTTP/1.1 200 OK hello", get(context(s_clientKeys, s_trustAll), s_ports[2]));
    }
}
