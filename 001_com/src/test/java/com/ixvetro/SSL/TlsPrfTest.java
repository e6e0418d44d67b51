package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The TLS 1.0 PRF (RFC 2246 section 5) against one built from the JDK's HmacMD5 and HmacSHA1. */
class TlsPrfTest {

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        byte[] out = new byte[len];
        byte[] a = seed;
        for (int off = 0; off < len; ) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] h = mac.doFinal(seed);
            int n = Math.min(h.length, len - off);
            System.arraycopy(h, 0, out, off, n);
            off += n;
        }
        return out;
    }

    @Test
    void prfMatchesRfc2246() throws Exception {
        // 47 bytes: the two halves share the middle byte
        byte[] secret = new byte[47], label = "key expansion".getBytes(), seed = new byte[64];
        for (int i = 0; i < secret.length; i++)
            secret[i] = (byte) (i * 7 + 1);
        for (int i = 0; i < seed.length; i++)
            seed[i] = (byte) (i * 3);
        byte[] labelSeed = Arrays.copyOf(label, label.length + seed.length);
        System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 24), labelSeed, 104);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 23, 47), labelSeed, 104);
        for (int i = 0; i < expected.length; i++)
            expected[i] ^= sha[i];

        assertArrayEquals(expected, TlsPrf.prf(new EncodedKey(secret), label, seed, 104, ConnectionState.getInstance()));
    }
}
