package com.cydavik.ccnoc.common.java.net.ssl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: JKS key and trust stores (store password "changeit") made with the JDK's keytool,
 * and a TLS echo server on the loopback address.
 */
public final class TlsTestSupport {

    public static final char[] PASSWORD = "changeit".toCharArray();

    private TlsTestSupport() {
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds a self-signed RSA key for CN=cn, valid for localhost, to the key store file.
     */
    public static File addKey(File keyStore, String alias, String cn) throws Exception {
        return addKey(keyStore, alias, cn, "dns:localhost,ip:127.0.0.1");
    }

    /**
     * Adds a self-signed RSA key for CN=cn, valid for the subject alternative names san.
     */
    public static File addKey(File keyStore, String alias, String cn, String san) throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias, "-dname", "CN=" + cn,
                "-ext", "SAN=" + san, "-validity", "2", "-keystore", keyStore.getPath(),
                "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit");
        return keyStore;
    }

    /**
     * Writes a trust store holding the certificates of the given key stores.
     */
    public static File trustStore(File trustStore, File... keyStores) throws Exception {
        trustStore.delete();
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        for (File keyStore : keyStores) {
            KeyStore keys = load(keyStore);
            for (String alias : java.util.Collections.list(keys.aliases())) {
                trust.setCertificateEntry(keyStore.getName() + "-" + alias, keys.getCertificate(alias));
            }
        }
        try (OutputStream out = new java.io.FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
        return trustStore;
    }

    public static KeyStore load(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    public static X509Certificate certificate(File keyStore, String alias) throws Exception {
        return (X509Certificate) load(keyStore).getCertificate(alias);
    }

    /**
     * A plain JSSE context serving the key store, and trusting the trust store when one is given.
     */
    public static SSLContext context(File keyStore, File trustStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASSWORD);
        TrustManagerFactory tmf = null;
        if (trustStore != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * Sends a line over the socket and returns the line the echo server answers.
     */
    public static String exchange(Socket socket, String line) throws IOException {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            socket.close();
        }
    }

    /**
     * A TLS server on 127.0.0.1 that answers each line with "echo:" + line + ":" + the client
     * certificate's subject, or "none".
     */
    public static final class EchoServer implements Closeable, Runnable {
        private final SSLServerSocket m_socket;

        public EchoServer(SSLContext context, boolean needClientAuth) throws IOException {
            m_socket = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 10, InetAddress.getLoopbackAddress());
            m_socket.setNeedClientAuth(needClientAuth);
            Thread thread = new Thread(this, "echo-server");
            thread.setDaemon(true);
            thread.start();
        }

        public int getPort() {
            return m_socket.getLocalPort();
        }

        public void run() {
            while (!m_socket.isClosed()) {
                try (SSLSocket client = (SSLSocket) m_socket.accept()) {
                    client.setSoTimeout(5000);
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    String peer = "none";
                    try {
                        peer = client.getSession().getPeerPrincipal().getName();
                    } catch (IOException e) {
                        // no client certificate
                    }
                    client.getOutputStream().write(("echo:" + line + ":" + peer + "\n").getBytes(StandardCharsets.UTF_8));
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    // a refused handshake or the server closing
                }
            }
        }

        public void close() throws IOException {
            m_socket.close();
        }
    }
}
