/*
 * Checks DSA with generated parameters: keys, signing and verifying, and reading a bare private
 * key. Also checks that two Diffie-Hellman parties over the same group compute the same secret.
 * The default random source is fixed once before all tests. Each step takes its own generator from
 * Support.random under a distinct number.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.KeyEncodingUtil;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DSA parameters, keys and signatures; Diffie-Hellman agreement. */
class DsaDhTest {
    @BeforeAll
    static void fixRandom() {
        Support.fixDefaultRandom();
    }

    @Test
    void dsaGeneratesParametersAndKeysAndSigns() throws Exception {
        // Asks for a 576-bit p; the checks below show that q comes out at 160 bits.
        DSAParameters params = DSAKeyPairGenerator.generateParams(576, Support.random(7));
        assertEquals(576, params.p.bitLength());
        assertEquals(160, params.q.bitLength());
        assertTrue(params.p.isProbablePrime(50) && params.q.isProbablePrime(50));
        // q must divide p - 1 and g must have order q modulo p, so both checks hold for valid DSA
        // parameters.
        assertEquals(BigInteger.ZERO, params.p.subtract(BigInteger.ONE).mod(params.q));
        assertEquals(BigInteger.ONE, params.g.modPow(params.q, params.p));

        DSAKeyPairGenerator g = (DSAKeyPairGenerator) KeyPairGenerator.getInstance(StandardAlgorithmIds.dsaIdentifier);
        g.initializeWithParams(params, Support.random(8));
        KeyParameterPair pair = g.generateKeyPair();

        byte[] msg = "signed text".getBytes(StandardCharsets.US_ASCII);
        Signature s = Signature.getInstance(StandardAlgorithmIds.dsaWithSha1Identifier);
        s.init(pair.keySpec);
        s.setParams(Support.random(9));
        s.dataBytes = msg;
        byte[] sig = s.sign();

        // The first pass verifies the signed text and must succeed; the second changes the case of
        // the last letter and must fail.
        for (int i = 0; i < 2; i++) {
            Signature v = Signature.getInstance(StandardAlgorithmIds.dsaWithSha1Identifier);
            v.init(pair.algorithmSpec);
            v.dataBytes = i == 0 ? msg : "signed texT".getBytes(StandardCharsets.US_ASCII);
            v.signatureBytes = sig;
            assertEquals(i == 0, v.verify());
        }

        // An unwrapped private key: the sequence version 0, p, q, g, x.
        DSAPrivateKey priv = (DSAPrivateKey) pair.keySpec;
        ASN1Sequence raw = new ASN1Sequence();
        for (BigInteger n : new BigInteger[] {BigInteger.ZERO, params.p, params.q, params.g, priv.value})
            raw.addElement(new ASN1Integer(n));
        // The sequence is encoded to bytes and read back through the general private-key reader,
        // which must recognise the DSA layout and restore p and x.
        DSAPrivateKey read = (DSAPrivateKey) KeyEncodingUtil.readPrivateKey(new ByteArrayInputStream(ByteUtil.toBytes(raw)));
        assertEquals(params.p, read.params.p);
        assertEquals(priv.value, read.value);
    }

    @Test
    void diffieHellmanPartiesAgree() throws Exception {
        // RFC 2409 second Oakley group, generator 2
        BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE6"
            + "49286651ECE65381FFFFFFFFFFFFFFFF", 16);
        BigInteger g = BigInteger.TWO;
        DiffieHellman a = DiffieHellman.createWithParams(p, g, Support.random(10));
        DiffieHellman b = DiffieHellman.createWithParams(p, g, Support.random(11));
        // Different seeds must give different public values, and each side raising the other's
        // public value to its own secret must land on the same result.
        assertNotEquals(a.publicValue, b.publicValue);
        assertEquals(a.computeSecret(b.publicValue), b.computeSecret(a.publicValue));
    }
}
