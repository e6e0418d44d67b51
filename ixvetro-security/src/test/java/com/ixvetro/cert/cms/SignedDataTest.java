/*
 * Signs content as CMS SignedData with the leaf key of a fresh openssl CA. The toolkit checks the
 * signature against the right content and against changed content, and then openssl cms verifies
 * the DER against ca.pem and extracts the content.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.Openssl;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.utils.ByteUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** CMS SignedData signed by the toolkit and checked by the toolkit and openssl. */
class SignedDataTest {
    @TempDir
    Path dir;

    @Test
    void signsContentThatVerifies() throws Exception {
        Openssl.makeCa(dir);
        Certificate leaf = Openssl.cert(dir, "leaf.pem");
        byte[] text = "content signed with CMS".getBytes();
        SignedData sd = new SignedData(new DataContent(text));
        // The OIDs select SHA-1 as the digest and rsaEncryption for the signature value.
        sd.addSigner(null, Openssl.key(dir, "leaf.key"), leaf,
            new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26")),
            new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1")), null);
        // Embedding the leaf lets openssl find the signer certificate inside the message.
        sd.addCertificate(leaf);

        sd.verifySignature(leaf, new DataContent(text));
        // Changed content is reported as CryptoStateException, not as a return value.
        assertThrows(CryptoStateException.class,
            () -> sd.verifySignature(leaf, new DataContent("changed content".getBytes())));

        Files.write(dir.resolve("sd.der"), ByteUtil.toBytes(sd));
        // -purpose any lets the leaf's key usage pass, while the chain must still lead to ca.pem.
        Openssl.run(dir, "cms", "-verify", "-inform", "DER", "-in", "sd.der", "-CAfile", "ca.pem",
            "-purpose", "any", "-out", "content.txt");
        assertArrayEquals(text, Files.readAllBytes(dir.resolve("content.txt")));
    }
}
