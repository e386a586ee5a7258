/*
 * Serves as an X509ExtendedKeyManager that answers every alias query with the literal alias "null"
 * and, whatever alias is asked for, returns one certificate chain and one private key held in
 * static fields. Both are decoded once when the class loads: the embedded PEM bytes are parsed by
 * an X.509 CertificateFactory into a one-element chain, then the PKCS#8 bytes are turned into an
 * RSA key through KeyFactory. Failures during that decoding are logged rather than thrown, so the
 * class still loads and the accessors may then return null. Instances hold no state of their own,
 * so all instances answer identically.
 */
package com.cydavik.ccnoc.common.java.net.ssl;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A keymanager implementation that always offers one fixed
 * certificate and private key under the alias "null". There is NO
 * security represented by the use of this class.
 * 
 * The private key and certificate are kept in PKCS#8 and X.509
 * formats, respectively.
 *
 */
public class NullKeyX509KeyManager extends X509ExtendedKeyManager {
    
    // The private key that we will use--
    //       PKCS#8-encoded DER-format.
    private static final byte[] nullPKCS8Key = {
            // PKCS#8-encoded DER-format private key goes here.
    };
    
    // The X.509 certificate as a byte array representing an
    //       armoured PEM certificate.
    private static final byte[] nullX509Certificate = {
            45, 45, 45, 45, 45, 66, 69, 71, 73, 78, 32, 67, 69, 82, 84, 73, 70, 73, 
            67, 65, 84, 69, 45, 45, 45, 45, 45, 10, 77, 73, 73, 68, 85, 122, 67, 
            67, 65, 114, 121, 103, 65, 119, 73, 66, 65, 103, 73, 66, 65, 68, 65, 
            78, 66, 103, 107, 113, 104, 107, 105, 71, 57, 119, 48, 66, 65, 81, 81, 
            70, 65, 68, 66, 47, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 
            69, 119, 74, 86, 85, 122, 69, 81, 10, 77, 65, 52, 71, 65, 49, 85, 69, 
            67, 66, 77, 72, 83, 85, 53, 87, 81, 85, 120, 74, 82, 68, 69, 81, 77, 
            65, 52, 71, 65, 49, 85, 69, 66, 120, 77, 72, 83, 85, 53, 87, 81, 85, 
            120, 74, 82, 68, 69, 81, 77, 65, 52, 71, 65, 49, 85, 69, 67, 104, 77, 
            72, 83, 85, 53, 87, 10, 81, 85, 120, 74, 82, 68, 69, 81, 77, 65, 52, 
            71, 65, 49, 85, 69, 67, 120, 77, 72, 83, 85, 53, 87, 81, 85, 120, 74, 
            82, 68, 69, 81, 77, 65, 52, 71, 65, 49, 85, 69, 65, 120, 77, 72, 83, 
            85, 53, 87, 81, 85, 120, 74, 82, 68, 69, 87, 77, 66, 81, 71, 67, 83, 
            113, 71, 10, 83, 73, 98, 51, 68, 81, 69, 74, 65, 82, 89, 72, 83, 85, 
            53, 87, 81, 85, 120, 74, 82, 68, 65, 101, 70, 119, 48, 119, 78, 106, 
            65, 120, 77, 84, 107, 121, 77, 68, 81, 50, 77, 68, 108, 97, 70, 119, 
            48, 119, 78, 106, 65, 120, 77, 106, 65, 121, 77, 68, 81, 50, 77, 68, 
            108, 97, 10, 77, 72, 56, 120, 67, 122, 65, 74, 66, 103, 78, 86, 66, 
            65, 89, 84, 65, 108, 86, 84, 77, 82, 65, 119, 68, 103, 89, 68, 86, 
            81, 81, 73, 69, 119, 100, 74, 84, 108, 90, 66, 84, 69, 108, 69, 77, 
            82, 65, 119, 68, 103, 89, 68, 86, 81, 81, 72, 69, 119, 100, 74, 84, 
            108, 90, 66, 10, 84, 69, 108, 69, 77, 82, 65, 119, 68, 103, 89, 68, 
            86, 81, 81, 75, 69, 119, 100, 74, 84, 108, 90, 66, 84, 69, 108, 69, 
            77, 82, 65, 119, 68, 103, 89, 68, 86, 81, 81, 76, 69, 119, 100, 74, 
            84, 108, 90, 66, 84, 69, 108, 69, 77, 82, 65, 119, 68, 103, 89, 68, 
            86, 81, 81, 68, 10, 69, 119, 100, 74, 84, 108, 90, 66, 84, 69, 108, 
            69, 77, 82, 89, 119, 70, 65, 89, 74, 75, 111, 90, 73, 104, 118, 99, 
            78, 65, 81, 107, 66, 70, 103, 100, 74, 84, 108, 90, 66, 84, 69, 108, 
            69, 77, 73, 71, 102, 77, 65, 48, 71, 67, 83, 113, 71, 83, 73, 98, 51, 
            68, 81, 69, 66, 10, 65, 81, 85, 65, 65, 52, 71, 78, 65, 68, 67, 66, 
            105, 81, 75, 66, 103, 81, 67, 121, 97, 113, 82, 79, 89, 71, 120, 113, 
            116, 108, 114, 107, 69, 52, 82, 52, 81, 120, 97, 121, 113, 56, 67, 50, 
            101, 112, 74, 98, 112, 52, 102, 88, 80, 109, 57, 100, 117, 53, 77, 52, 
            119, 76, 66, 90, 10, 55, 77, 57, 83, 86, 116, 120, 76, 71, 51, 101, 
            52, 66, 85, 117, 104, 79, 72, 69, 73, 86, 53, 72, 90, 120, 53, 102, 
            90, 86, 79, 106, 82, 73, 119, 66, 52, 86, 80, 55, 109, 122, 97, 50, 
            118, 103, 71, 81, 82, 82, 122, 111, 57, 55, 111, 72, 102, 86, 105, 
            102, 87, 117, 74, 67, 90, 10, 80, 104, 109, 69, 81, 56, 77, 120, 72, 
            89, 50, 54, 122, 111, 53, 106, 108, 106, 72, 103, 121, 68, 113, 114, 
            79, 71, 66, 70, 110, 49, 118, 68, 101, 48, 115, 87, 55, 83, 116, 48, 
            75, 74, 67, 110, 107, 112, 84, 82, 98, 71, 67, 72, 72, 98, 78, 54, 
            118, 82, 97, 57, 116, 119, 73, 68, 10, 65, 81, 65, 66, 111, 52, 72, 
            101, 77, 73, 72, 98, 77, 66, 48, 71, 65, 49, 85, 100, 68, 103, 81, 
            87, 66, 66, 82, 50, 80, 75, 50, 89, 55, 121, 54, 69, 76, 112, 99, 87, 
            112, 109, 76, 120, 71, 84, 51, 43, 121, 52, 115, 98, 88, 122, 67, 66, 
            113, 119, 89, 68, 86, 82, 48, 106, 10, 66, 73, 71, 106, 77, 73, 71, 
            103, 103, 66, 82, 50, 80, 75, 50, 89, 55, 121, 54, 69, 76, 112, 99, 
            87, 112, 109, 76, 120, 71, 84, 51, 43, 121, 52, 115, 98, 88, 54, 71, 
            66, 104, 75, 83, 66, 103, 84, 66, 47, 77, 81, 115, 119, 67, 81, 89, 
            68, 86, 81, 81, 71, 69, 119, 74, 86, 10, 85, 122, 69, 81, 77, 65, 52, 
            71, 65, 49, 85, 69, 67, 66, 77, 72, 83, 85, 53, 87, 81, 85, 120, 74, 
            82, 68, 69, 81, 77, 65, 52, 71, 65, 49, 85, 69, 66, 120, 77, 72, 83, 
            85, 53, 87, 81, 85, 120, 74, 82, 68, 69, 81, 77, 65, 52, 71, 65, 49, 
            85, 69, 67, 104, 77, 72, 10, 83, 85, 53, 87, 81, 85, 120, 74, 82, 68, 
            69, 81, 77, 65, 52, 71, 65, 49, 85, 69, 67, 120, 77, 72, 83, 85, 53, 
            87, 81, 85, 120, 74, 82, 68, 69, 81, 77, 65, 52, 71, 65, 49, 85, 69, 
            65, 120, 77, 72, 83, 85, 53, 87, 81, 85, 120, 74, 82, 68, 69, 87, 77, 
            66, 81, 71, 10, 67, 83, 113, 71, 83, 73, 98, 51, 68, 81, 69, 74, 65, 
            82, 89, 72, 83, 85, 53, 87, 81, 85, 120, 74, 82, 73, 73, 66, 65, 68, 
            65, 77, 66, 103, 78, 86, 72, 82, 77, 69, 66, 84, 65, 68, 65, 81, 72, 
            47, 77, 65, 48, 71, 67, 83, 113, 71, 83, 73, 98, 51, 68, 81, 69, 66, 
            10, 66, 65, 85, 65, 65, 52, 71, 66, 65, 72, 76, 55, 43, 68, 111, 117, 
            76, 83, 106, 99, 121, 49, 121, 80, 54, 87, 111, 110, 85, 80, 115, 117, 
            90, 88, 48, 67, 78, 87, 53, 47, 117, 73, 86, 121, 79, 54, 70, 47, 122, 
            98, 121, 68, 84, 112, 108, 100, 73, 73, 109, 85, 79, 110, 112, 100, 
            10, 55, 108, 85, 120, 88, 68, 80, 118, 110, 113, 101, 101, 79, 72, 
            110, 120, 43, 88, 55, 89, 82, 114, 74, 104, 88, 79, 74, 84, 52, 114, 
            57, 65, 67, 85, 52, 51, 70, 99, 86, 72, 109, 116, 82, 78, 97, 110, 81, 
            68, 56, 98, 113, 102, 104, 108, 110, 78, 84, 68, 83, 51, 76, 104, 114, 
            99, 10, 78, 122, 121, 110, 78, 84, 113, 122, 56, 69, 97, 118, 107, 
            117, 50, 55, 74, 56, 121, 118, 106, 101, 101, 70, 116, 47, 84, 102, 
            49, 118, 67, 49, 83, 48, 79, 54, 104, 89, 47, 112, 82, 104, 90, 111, 
            79, 57, 70, 79, 104, 83, 106, 86, 10, 45, 45, 45, 45, 45, 69, 78, 68, 
            32, 67, 69, 82, 84, 73, 70, 73, 67, 65, 84, 69, 45, 45, 45, 45, 45, 
            10
    };
    
    /**
     * An array of initialized X509Certificate.
     * 
     * The javadoc for getCertificateChain indicates that 
     *       it returns the X509Certificate auth chain.
     * 
     * This array is initialized from nullX509Certificate above
     *       by the static initializer below.
     */
    private static final X509Certificate[] nullCertChain;
    
    /**
     * The class-wide private key, initialized from the
     *       PKCS#8-encoded nullPKCS8Key above by the static
     *       initializer below.
     */
    private static final PrivateKey nullPrivateKey;
    
    
    // Populate the statics at class-load time.
    // NOTE: This must follow the declarations of the statics,
    //       or they won't exist when this static initializer
    //       block is executed.
    // Any exception below is logged as fatal and not rethrown.
    static {
        // Results are collected in locals so each blank static final is assigned exactly once
        // after the try; the compiler rejects a final that might be assigned inside a try and
        // again afterwards.
        X509Certificate[] certChain = null;
        // Stays null if certificate parsing throws, because key decoding comes later in the same
        // try.
        PrivateKey privateKey = null;
        
        // Order decides what survives a failure: if parsing the certificate throws, the key step
        // is skipped and both fields end up null; if only the key step throws, the chain is kept
        // and the key is null.
        try {
            
            // Initialize the x509 certificate chain: this will contain
            //       one X509Certificate initialized from nullX509Certificate.
            
            // Get the X.509 certificate factory.
            CertificateFactory x509CertFactory = CertificateFactory.getInstance("X.509");
    
            // Build a byte-array-inputstream reader on the certificate byte[] constant.
            ByteArrayInputStream certReader = new ByteArrayInputStream(nullX509Certificate);
            
            // Read the certificate using an X.509 certificate factory.
            X509Certificate nullCert = (X509Certificate)x509CertFactory.generateCertificate(certReader);

            // Now, we populate the certChain we use with this one certificate.
            certChain = new X509Certificate[] {
                    nullCert
            };
        
            // Set the static private key from nullPKCS8Key above.
            
            // Describe the PKCS#8 encoded key above to Java.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(nullPKCS8Key);
        
            // Generate the private key from PKCS#8 byte representation and algorithm.
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        }
        catch (Throwable e) {
            // If we catch anything, make it a fatal.
            ThreadLogger.getLogger(NullKeyX509KeyManager.class).fatal("Could not statically initialize " + NullKeyX509KeyManager.class.getName() + ": " + e.getMessage(), e);
        }
        
        // We're not yet failing if we have an exception.
        nullCertChain = certChain;
        // Both statics are set on every path, so getCertificateChain and getPrivateKey may hand
        // out null after a failed decode, with the fatal log entry as the only trace.
        nullPrivateKey = privateKey;
    }

    /**
     * Ignores key types, issuers and socket, so the same alias is chosen for every client
     * handshake. The result is the four-letter string "null", not a Java null, so it never signals
     * that no alias matched.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return "null";
    }

    /**
     * The same fixed choice on the server side for any key type or issuer list; the socket
     * argument is unused.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return "null";
    }

    /**
     * The alias is not checked, so any string, even one never handed out by this class, yields the
     * chain. The same static array is returned on every call and is shared by all instances and
     * callers.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return nullCertChain;
    }

    /**
     * A new one-element array is built per call, so a caller can change it without affecting
     * others; keyType and issuers do not filter it.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Listing the alias lets a caller that enumerates aliases go on to getCertificateChain and
        // getPrivateKey with "null", though any alias would give the same result there.
        return new String[] { "null" };
    }

    /**
     * Like getCertificateChain, ignores the alias and returns the shared class-wide key, which is
     * null if static initialisation did not finish the key step.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        return nullPrivateKey;
    }

    /**
     * Mirrors getClientAliases for the server role: always a fresh array holding the single alias.
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { "null" };
    }

    /**
     * The SSLEngine variants are overridden so engine-based handshakes pick the same alias as
     * socket-based ones; the inherited X509ExtendedKeyManager versions return null.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return "null";
    }

    /**
     * Server-side engine counterpart; engine, key type and issuers are all ignored in favour of
     * the fixed alias.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return "null";
    }

}
