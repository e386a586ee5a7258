package com.cydavik.ccnoc.common.java.security.spec;

import static org.junit.Assert.assertEquals;

import com.cydavik.ccnoc.common.java.net.ssl.TlsTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS8EncodedKeySpecUtilTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void pemPrivateKeyBecomesAKeyMatchingItsCertificate() throws Exception {
        File keys = TlsTestSupport.addKey(new File(m_temp.getRoot(), "keys.jks"), "key", "localhost");
        KeyStore store = TlsTestSupport.load(keys);
        PrivateKey original = (PrivateKey) store.getKey("key", TlsTestSupport.PASSWORD);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(original.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";

        PKCS8EncodedKeySpec spec = PKCS8EncodedKeySpecUtil.getKeySpec(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)), "US-ASCII");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
        RSAPublicKey certificateKey = (RSAPublicKey) store.getCertificate("key").getPublicKey();
        assertEquals(certificateKey.getModulus(), key.getModulus());
        assertEquals(certificateKey.getPublicExponent(), key.getPublicExponent());

        assertEquals("{ (byte)1, (byte)-2 }", PKCS8EncodedKeySpecUtil.convertByteArrayIntoJavaLiteral(new byte[] {1, -2}));
        assertEquals("{ }", PKCS8EncodedKeySpecUtil.convertByteArrayIntoJavaLiteral(new byte[0]));

        InputStream closed = new FileInputStream(keys);
        closed.close();
        assertEquals(0, PKCS8EncodedKeySpecUtil.getKeySpec(closed, "US-ASCII").getEncoded().length);
    }
}
