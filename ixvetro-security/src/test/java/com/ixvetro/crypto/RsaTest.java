/*
 * Tests RSA on a freshly generated key and on a key openssl made. cipher, sign and verify wrap the
 * engine and Signature setup every case repeats; cipher always obtains the engine through the
 * rsaEncryption identifier and then selects the padding with init. The generated-key test checks
 * sizes, round trips and tampering, and the openssl test compares signature bytes and runs
 * encryption in both directions between the two implementations.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.KeyEncodingUtil;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RSA key generation, PKCS#1 v1.5 and OAEP encryption, and RSA signatures, also against openssl. */
class RsaTest {
    static final AlgorithmIdentifier RSA = StandardAlgorithmIds.rsaIdentifier;
    static final AlgorithmIdentifier OAEP = StandardAlgorithmIds.eciesParamsIdentifier;  // SHA-1, MGF1-SHA-1
    static final AlgorithmIdentifier SHA1_RSA = StandardAlgorithmIds.aesGcmIdentifier;   // 1.2.840.113549.1.1.5
    static final byte[] MSG = "attack at dawn".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void fixRandom() {
        Support.fixDefaultRandom();
    }

    static byte[] cipher(AlgorithmIdentifier alg, KeyObject key, byte[] in, boolean encrypt) throws Exception {
        // The registry knows RSApkcs1 by the rsaEncryption OID; OAEP is selected on the engine.
        CipherEngine e = CipherEngine.getInstance(RSA, key);
        e.init(alg);
        e.setAlgorithmParams(Support.random(5));
        return encrypt ? e.encrypt(in) : e.decrypt(in);
    }

    static byte[] sign(ParameterizedCipher key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(SHA1_RSA);
        s.init(key);
        s.dataBytes = data;
        return s.sign();
    }

    static boolean verify(CipherConfig key, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(SHA1_RSA);
        s.init(key);
        s.dataBytes = data;
        s.signatureBytes = sig;
        return s.verify();
    }

    @Test
    void generatedKeysEncryptDecryptSignAndVerify() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(RSA);
        // A 768-bit modulus, so every ciphertext below is 768 / 8 = 96 bytes.
        g.initialize(768, Support.random(3));
        KeyParameterPair pair = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.algorithmSpec;
        RSAPrivateKey priv = (RSAPrivateKey) pair.keySpec;
        assertEquals(768, pub.modulus.bitLength());
        assertEquals(pub.modulus, priv.prime1.multiply(priv.prime2));

        for (AlgorithmIdentifier alg : new AlgorithmIdentifier[] {RSA, OAEP}) {
            byte[] c = cipher(alg, pub, MSG, true);
            // Ciphertext length equals the modulus length for both paddings.
            assertEquals(96, c.length);
            assertArrayEquals(MSG, cipher(alg, priv, c, false));
            // One flipped bit mid-ciphertext must make decryption fail with PKCS#1 v1.5 and OAEP
            // alike.
            c[40] ^= 1;
            assertThrows(CipherException.class, () -> cipher(alg, priv, c, false));
        }
        byte[] sig = sign(priv, MSG);
        assertTrue(verify(pub, MSG, sig));
        byte[] changed = MSG.clone();
        changed[0] ^= 1;
        assertFalse(verify(pub, changed, sig));
    }

    @Test
    void interoperatesWithOpensslForAFixedKey(@TempDir Path dir) throws Exception {
        RSAPrivateKey priv = Support.opensslRsaKey(dir, 1024);
        byte[] spki = Support.openssl(dir, new byte[0], "pkey", "-inform", "DER", "-in", "key.der", "-pubout",
            "-outform", "DER");
        // The public key comes from openssl's SubjectPublicKeyInfo DER, so verify below tests the
        // toolkit's key decoding too.
        CipherConfig pub = KeyEncodingUtil.readPublicKey(new ByteArrayInputStream(spki));

        // PKCS#1 v1.5 signatures are deterministic: the bytes must equal openssl's.
        byte[] ours = sign(priv, MSG);
        byte[] theirs = Support.openssl(dir, MSG, "dgst", "-sha1", "-sign", "key.der", "-keyform", "DER");
        // Compared as hex, so a mismatch shows both values.
        assertEquals(ByteUtil.toHex(theirs), ByteUtil.toHex(ours));
        assertTrue(verify(pub, MSG, theirs));

        // openssl encrypts, we decrypt; we encrypt, openssl decrypts.
        String[] enc = {"pkeyutl", "-encrypt", "-inkey", "key.der", "-keyform", "DER"};
        byte[] c1 = Support.openssl(dir, MSG, enc);
        assertArrayEquals(MSG, cipher(RSA, priv, c1, false));
        // openssl's OAEP mode defaults to SHA-1 with MGF1-SHA-1, matching the OAEP identifier.
        byte[] c2 = Support.openssl(dir, MSG, concat(enc, "-pkeyopt", "rsa_padding_mode:oaep"));
        assertArrayEquals(MSG, cipher(OAEP, priv, c2, false));
        // The toolkit's ciphertext goes into file c3, which openssl reads with -in.
        Files.write(dir.resolve("c3"), cipher(RSA, pub, MSG, true));
        assertArrayEquals(MSG, Support.openssl(dir, new byte[0], "pkeyutl", "-decrypt", "-inkey", "key.der",
            "-keyform", "DER", "-in", "c3"));
    }

    /**
     * Copies a and appends b in one new array; PbeTest also uses it to add scheme arguments.
     */
    static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
