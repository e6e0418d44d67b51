/*
 * Checks PKCS#12 exchange with openssl in both directions. A single CA, built once for the class
 * in a static temporary directory, feeds both tests. One test reads the openssl-made leaf.p12
 * through CertChain and signs with the key it recovers. The other builds a CertChain from the leaf
 * key and certificates, writes it, and has openssl and the toolkit parse it again.
 */
package com.ixvetro.cert;

import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.Signature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** PKCS#12 files read from and written for openssl. */
class Pkcs12Test {
    @TempDir
    static Path dir;
    static Certificate ca, leaf;

    @BeforeAll
    static void makeCa() throws Exception {
        Openssl.makeCa(dir);
        ca = Openssl.cert(dir, "ca.pem");
        leaf = Openssl.cert(dir, "leaf.pem");
    }

    /**
     * Parses the file with the given password and closes the stream even when the constructor
     * throws.
     */
    private static CertChain read(String password, String file) throws IOException {
        try (InputStream in = Files.newInputStream(dir.resolve(file))) {
            return new CertChain(password, in);
        }
    }

    @Test
    void readsOpensslFileWithItsPassword() throws Exception {
        CertChain chain = read("secret", "leaf.p12");
        // The leaf comes first and the CA second, the CA having been added by -certfile.
        assertEquals(2, chain.certificates.size());
        assertEquals(leaf, chain.getLeafCertificate());
        assertEquals(ca, chain.certificates.elementAt(1));

        Signature signer = Signature.getInstance(chain.getPrivateKey());
        signer.dataBytes = "signed by the PKCS#12 key".getBytes();
        byte[] sig = signer.sign();
        // A signature made with the recovered private key verifies under the leaf's public key,
        // which shows the key and the certificate belong together; different data must fail.
        assertTrue(leaf.verifySignature(signer.dataBytes, sig, signer.getAlgID()));
        assertFalse(leaf.verifySignature("other data".getBytes(), sig, signer.getAlgID()));

        // A wrong password surfaces as IOException from the CertChain constructor.
        assertThrows(IOException.class, () -> read("wrong", "leaf.p12"));
    }

    @Test
    void writesFileOpensslReads() throws Exception {
        ParameterizedCipher key = Openssl.key(dir, "leaf.key");
        Vector certs = new Vector();
        certs.addElement(leaf);
        certs.addElement(ca);
        // The key is wrapped with the same password as the file; the last argument comes back from
        // openssl as friendlyName below.
        CertChain chain = new CertChain("pw", new PrivateKeyPKCS8("pw", key), certs, 6, "my leaf");
        assertEquals(leaf, chain.getLeafCertificate());
        try (OutputStream out = new FileOutputStream(dir.resolve("out.p12").toFile())) {
            chain.encodeTo(out);
        }
        // -nodes makes openssl print the private key unencrypted, as a BEGIN PRIVATE KEY block.
        String pem = Openssl.run(dir, "pkcs12", "-legacy", "-in", "out.p12", "-passin", "pass:pw", "-nodes");
        assertTrue(pem.contains("friendlyName: my leaf"), pem);
        // Splitting gives one more piece than there are markers, so 2 means both certificates were
        // written.
        assertEquals(2, pem.split("BEGIN CERTIFICATE").length - 1);
        assertTrue(pem.contains("BEGIN PRIVATE KEY"));
        String modulus = Openssl.run(dir, "x509", "-in", "leaf.pem", "-noout", "-modulus");
        Files.writeString(dir.resolve("out.pem"), pem);
        // Equal moduli show that the written key is the leaf's key.
        assertEquals(modulus, Openssl.run(dir, "rsa", "-in", "out.pem", "-noout", "-modulus"));

        // The toolkit's own reader must also accept the file it wrote.
        assertEquals(leaf, read("pw", "out.p12").getLeafCertificate());
    }
}
