/*
 * Tests password-based encryption in three forms: PBEParameters over raw bytes in several modes,
 * SealedObjectWrapper over a serialized object, and PrivateKeyPKCS8 over an RSA key. Round trips
 * run inside the toolkit and, for PKCS#8, against keys that openssl encrypts and decrypts. Each
 * part also checks what a wrong password does.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Password-based encryption, sealed objects and encrypted PKCS#8 keys. */
class PbeTest {
    /**
     * Mode numbers as PBEParameters takes them; getModeName turns each into a label for failure
     * messages.
     */
    static final int MD5_DES = 0, SHA_128RC4 = 1, SHA_3DES = 3, SHA_128RC2 = 5;

    @BeforeAll
    static void fixRandom() {
        Support.fixDefaultRandom();
    }

    @Test
    void pbeRoundTripsDataOfAnyLengthAndRefusesAWrongPassword() throws Exception {
        // 37 bytes, not a multiple of 8, so a block mode has to pad the last block.
        byte[] data = "thirty-seven bytes of secret material".getBytes();
        for (int mode : new int[] {MD5_DES, SHA_128RC4, SHA_3DES, SHA_128RC2}) {
            // mode + 20 gives each mode its own random argument.
            PBEParameters p = new PBEParameters("pass", mode, Support.random(mode + 20));
            byte[] c = p.encrypt(data);
            // The leading 37 ciphertext bytes must differ from the data.
            assertFalse(java.util.Arrays.equals(data, java.util.Arrays.copyOf(c, data.length)));
            assertArrayEquals(data, p.decrypt(c), PBEParameters.getModeName(mode));
            p.password = "Pass";
            // With SHA_128RC4 a wrong password only yields different bytes, with no exception; the
            // other modes must throw CipherException.
            if (mode == SHA_128RC4)
                assertFalse(java.util.Arrays.equals(data, p.decrypt(c)));
            else
                assertThrows(CipherException.class, () -> p.decrypt(c), PBEParameters.getModeName(mode));
        }
    }

    @Test
    void sealedObjectUnsealsWithItsPasswordOnly() throws Exception {
        SealedObjectWrapper w = new SealedObjectWrapper(new java.util.Date(1234567890L), SHA_3DES, Support.random(30));
        // The string given to setAlgorithmName decides whether unseal succeeds.
        w.setAlgorithmName("pass");
        w.seal();
        assertEquals(new java.util.Date(1234567890L), w.unseal());
        w.setAlgorithmName("wrong");
        assertThrows(CipherException.class, w::unseal);
    }

    @Test
    void pkcs8KeysAreWrittenAndReadAlsoByOpenssl(@TempDir Path dir) throws Exception {
        RSAPrivateKey plain = Support.opensslRsaKey(dir, 768);

        // Keys encrypted by openssl with PKCS#12 SHA1-3DES and PKCS#5 MD5-DES
        String[][] schemes = {{"PBE-SHA1-3DES"}, {"PBE-MD5-DES", "-provider", "legacy", "-provider", "default"}};
        for (String[] scheme : schemes) {
            // -v1 names a PKCS#5 v1.5 or PKCS#12 PBE algorithm; the key is read from key.der, so
            // the stdin bytes are empty.
            String[] args = {"pkcs8", "-topk8", "-inform", "DER", "-in", "key.der", "-outform", "DER",
                "-passout", "pass:secret", "-v1"};
            byte[] enc = Support.openssl(dir, new byte[0], RsaTest.concat(args, scheme));
            PrivateKeyPKCS8 read = new PrivateKeyPKCS8(new ByteArrayInputStream(enc));
            read.setPassword("secret");
            assertEquals(plain.modulus, ((RSAPrivateKey) read.decryptKey()).modulus, scheme[0]);
            PrivateKeyPKCS8 wrong = new PrivateKeyPKCS8(new ByteArrayInputStream(enc));
            wrong.setPassword("secreT");
            // A wrong password surfaces as IllegalStateException from decryptKey.
            assertThrows(IllegalStateException.class, wrong::decryptKey);
        }

        // Written here, read back here and by openssl
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PrivateKeyPKCS8("secret", plain, Support.random(31)).encodeTo(out);
        PrivateKeyPKCS8 back = new PrivateKeyPKCS8(new ByteArrayInputStream(out.toByteArray()));
        back.setPassword("secret");
        assertEquals(plain.privateExponent, ((RSAPrivateKey) back.decryptKey()).privateExponent);
        Files.write(dir.resolve("ours.der"), out.toByteArray());
        byte[] dec = Support.openssl(dir, new byte[0], "pkcs8", "-inform", "DER", "-in", "ours.der",
            "-passin", "pass:secret", "-outform", "DER");
        // openssl's output is an unencrypted key, which RSAPrivateKey decodes directly.
        RSAPrivateKey fromOpenssl = new RSAPrivateKey();
        fromOpenssl.decodeFrom(new ByteArrayInputStream(dec));
        assertEquals(plain.privateExponent, fromOpenssl.privateExponent);
    }
}
