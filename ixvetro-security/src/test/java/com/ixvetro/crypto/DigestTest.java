/*
 * Checks digests, HMACs and the password-based MAC, each got from DigestBase.getInstance by
 * identifier, against fixed vectors and against the platform's MessageDigest and Mac. The digest
 * test feeds data in uneven pieces, clones the state midway and then reuses the object, so
 * partial-block buffering, cloning and restart after finish are all covered. The HMAC test checks
 * that reset and setKey return to a keyed start state, and the last test derives the
 * password-based key independently and compares tags.
 */
package com.ixvetro.crypto;

import static com.ixvetro.utils.ByteUtil.hexToBytes;
import static com.ixvetro.utils.ByteUtil.toHex;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MD2, MD5, SHA-1, HMAC and the password-based MAC, looked up through the registry. */
class DigestTest {
    // The StandardAlgorithmIds field names do not match their OID values; the OIDs decide.
    static final AlgorithmIdentifier MD2 = StandardAlgorithmIds.md2Identifier;          // 1.2.840.113549.2.2
    static final AlgorithmIdentifier MD5 = StandardAlgorithmIds.hmacSha1Identifier;     // 1.2.840.113549.2.5
    static final AlgorithmIdentifier SHA1 = StandardAlgorithmIds.hmacSha256Identifier;  // 1.3.14.3.2.26
    static final AlgorithmIdentifier HMAC_MD5 = StandardAlgorithmIds.ecPublicIdentifier;
    static final AlgorithmIdentifier HMAC_SHA1 = StandardAlgorithmIds.ecPrivateIdentifier;

    @BeforeAll
    static void fixRandom() {
        Support.fixDefaultRandom();
    }

    static byte[] b(String s) {
        // ISO-8859-1 maps each char to one byte, so the strings become exactly the bytes the
        // vectors were computed over.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void digestsGivePublishedValuesOneShotAndInPieces() throws Exception {
        // Each row holds identifier, input and expected hex; the 56-byte input needs a second
        // SHA-1 block, since 56 bytes plus the padding byte and 8-byte length exceed 64.
        Object[][] vectors = {
            {MD2, "abc", "da853b0d3f88d99b30283a69e6ded6bb"},
            {MD5, "abc", "900150983cd24fb0d6963f7d28e17f72"},
            {SHA1, "abc", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {SHA1, "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq",
                "84983e441c3bd26ebaae4aa1f95129e5e54670f1"},
        };
        for (Object[] v : vectors) {
            DigestBase d = DigestBase.getInstance((AlgorithmIdentifier) v[0]);
            // The algorithm name labels a failing row.
            assertEquals(v[2], toHex(d.digest(b((String) v[1]))), d.getAlgorithmName());
        }
        // Several blocks, fed as single bytes, odd ranges and whole arrays; JDK digests as reference.
        byte[] data = new byte[1000];
        // 1000 bytes span many 16- and 64-byte blocks and end partway through one.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + 3);
        String[] names = {"MD2", "MD5", "SHA-1"};
        AlgorithmIdentifier[] ids = {MD2, MD5, SHA1};
        for (int k = 0; k < ids.length; k++) {
            byte[] expected = MessageDigest.getInstance(names[k]).digest(data);
            DigestBase d = DigestBase.getInstance(ids[k]);
            // One byte, then 62, then 137: the pieces end at 1, 63 and 200, none on a 16- or
            // 64-byte boundary, so buffered partial blocks carry over between calls.
            d.update(data[0]);
            d.updateRange(data, 1, 62);
            d.updateRange(data, 63, 137);
            // The clone is taken at byte 200 and must keep its own state, because d goes on taking
            // the rest.
            DigestBase copy = (DigestBase) d.clone();
            d.update(java.util.Arrays.copyOfRange(data, 200, 1000));
            // finish leaves the result in the digest field, while computeDigest on the clone
            // returns it.
            d.finish();
            assertArrayEquals(expected, d.digest, names[k]);
            copy.updateRange(data, 200, 800);
            assertArrayEquals(expected, copy.computeDigest(), names[k] + " clone");
            // digest(data) on a finished object must start over, so it gives the one-shot value
            // again.
            assertArrayEquals(expected, d.digest(data), names[k] + " after reuse");
        }
    }

    @Test
    void hmacGivesRfc2202Values() throws Exception {
        // 80 bytes exceed the 64-byte block of MD5 and SHA-1, so HMAC hashes the key first.
        byte[] longKey = new byte[80];
        java.util.Arrays.fill(longKey, (byte) 0xaa);
        Object[][] vectors = {
            {HMAC_MD5, hexToBytes("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Hi There", "9294727a3638bb1c13f48ef8158bfc9d"},
            {HMAC_MD5, longKey, "Test Using Larger Than Block-Size Key - Hash Key First",
                "6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd"},
            {HMAC_SHA1, hexToBytes("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Hi There",
                "b617318655057264e28bc0b6fb378c8ef146be00"},
            {HMAC_SHA1, longKey, "Test Using Larger Than Block-Size Key - Hash Key First",
                "aa4ae5e15272d00e95705637ce8a3b55ed402112"},
        };
        for (Object[] v : vectors) {
            HMAC mac = (HMAC) DigestBase.getInstance((AlgorithmIdentifier) v[0]);
            mac.setKey((byte[]) v[1]);
            byte[] data = b((String) v[2]);
            // The split at byte 3 checks that the keyed state carries across updates.
            mac.updateRange(data, 0, 3);
            mac.updateRange(data, 3, data.length - 3);
            mac.finish();
            assertEquals(v[3], toHex(mac.digest), mac.getAlgorithmName());
            // reset goes back to the keyed state, so the MAC repeats
            mac.reset();
            assertEquals(v[3], toHex(mac.digest(data)));
        }
        // A new key on a used HMAC starts from that key alone.
        HMAC mac = (HMAC) DigestBase.getInstance(HMAC_SHA1);
        mac.setKey(longKey);
        mac.digest(b("Hi There"));
        // Any leftover of the long key or of the earlier data would keep this from matching the
        // short-key vector.
        mac.setKey(hexToBytes("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"));
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", toHex(mac.digest(b("Hi There"))));
    }

    @Test
    void passwordBasedMacChecksWithTheSamePasswordOnly() throws Exception {
        PasswordBasedMAC mac = (PasswordBasedMAC) DigestBase.getInstance(StandardAlgorithmIds.passwordBasedMacIdentifier);
        // The password is a public field and reset follows it before any data, the same order the
        // verifier loop uses.
        mac.password = b("secret");
        mac.reset();
        byte[] data = b("data to protect");
        mac.update(data);
        mac.finish();
        // Copied, so that later use of mac cannot change the saved tag.
        byte[] tag = mac.digest.clone();

        // Reference: key = SHA-1 iterated 1024 times over password||salt, then HMAC-SHA1.
        ElGamalPublicKeyInfo params = (ElGamalPublicKeyInfo) mac.getAlgorithmId();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(b("secret"));
        // The first round hashes the password and then the salt; the loop adds 1023 rounds, 1024
        // in total.
        byte[] key = sha.digest(params.keyBytes);
        for (int i = 1; i < 1024; i++)
            key = sha.digest(key);
        Mac ref = Mac.getInstance("HmacSHA1");
        ref.init(new SecretKeySpec(key, "HmacSHA1"));
        assertArrayEquals(ref.doFinal(data), tag);

        // A verifier built from the identifier (salt and count) agrees only with the same password.
        for (String pw : new String[] {"secret", "Secret"}) {
            PasswordBasedMAC check = (PasswordBasedMAC) DigestBase.getInstance(mac.getAlgorithmId());
            check.password = b(pw);
            check.reset();
            check.update(data);
            check.finish();
            // Only the exact password, case included, reproduces the tag.
            assertEquals(pw.equals("secret"), java.util.Arrays.equals(tag, check.digest), pw);
        }
    }
}
