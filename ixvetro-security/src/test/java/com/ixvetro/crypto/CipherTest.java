/*
 * Checks the toolkit's symmetric ciphers, obtained from CipherEngine by algorithm identifier and
 * raw key, against fixed vectors and against ciphertext that openssl enc produces during the test.
 * check encrypts with one engine and decrypts with a separate one, so each direction is tested on
 * its own, and cbc attaches an IV to an identifier. The last test covers the failure paths: wrong
 * key sizes, partial blocks, damaged padding, and identifiers asked for as the wrong kind of
 * algorithm.
 */
package com.ixvetro.crypto;

import static com.ixvetro.utils.ByteUtil.hexToBytes;
import static com.ixvetro.utils.ByteUtil.toHex;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DES, DES-EDE, AES, RC2 and Arcfour against published vectors and openssl enc. */
class CipherTest {
    // Registry names by OID value: DES ECB 1.3.14.3.2.6, DES CBC 1.3.14.3.2.7, DES-EDE ECB
    // 1.3.14.3.2.17, DES-EDE3 CBC 1.2.840.113549.3.7, RC4 1.2.840.113549.3.4.
    static final AlgorithmIdentifier DES_ECB = StandardAlgorithmIds.sha1Identifier;
    /**
     * Always used through cbc; the vector below only matches if this identifier selects DES in CBC
     * mode.
     */
    static final AlgorithmIdentifier DES_CBC = StandardAlgorithmIds.sha1WithRsaIdentifier;

    @BeforeAll
    static void fixRandom() {
        Support.fixDefaultRandom();
    }

    /** Encrypts with one engine, checks the ciphertext, and decrypts it with a fresh one. */
    static void check(AlgorithmIdentifier alg, String key, String plain, String cipher) throws Exception {
        // The key goes in as raw bytes wrapped in EncodedKey; alg.toString() labels any failing
        // assertion.
        CipherEngine e = CipherEngine.getInstance(alg, new EncodedKey(hexToBytes(key)));
        assertEquals(cipher, toHex(e.encrypt(hexToBytes(plain))), alg.toString());
        // A second engine, so that decryption cannot lean on any state the encrypting engine kept.
        CipherEngine d = CipherEngine.getInstance(alg, new EncodedKey(hexToBytes(key)));
        assertEquals(plain, toHex(d.decrypt(hexToBytes(cipher))), alg.toString());
    }

    static AlgorithmIdentifier cbc(AlgorithmIdentifier alg, String iv) {
        // Pairs the algorithm with the IV bytes.
        return new ParameterizedAlgID(alg, hexToBytes(iv));
    }

    @Test
    void desAndDesEdeMatchPublishedVectorsAndOpenssl(@TempDir Path dir) throws Exception {
        // One DES block under a known key; ECB needs no IV.
        check(DES_ECB, "133457799bbcdff1", "0123456789abcdef", "85e813540f0ab405");
        // FIPS 81 CBC example, "Now is the time for all "
        check(cbc(DES_CBC, "1234567890abcdef"), "0123456789abcdef",
            toHex("Now is the time for all ".getBytes(StandardCharsets.US_ASCII)),
            "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6");

        // Three-key DES-EDE: 24 key bytes as 48 hex digits, passed to openssl unchanged with -K.
        String key = "0123456789abcdef23456789abcdef01456789abcdef0123";
        String iv = "f0e1d2c3b4a59687";
        byte[] plain = "The quick brown fox jumps over ".getBytes(StandardCharsets.US_ASCII);
        // The text is 31 bytes; copyOf appends one zero byte to make 32, four 8-byte blocks, since
        // -nopad means neither side pads.
        plain = java.util.Arrays.copyOf(plain, 32);
        // openssl supplies the expected ciphertext, and check then demands the same bytes from the
        // toolkit and the reverse decryption.
        String ecb = toHex(Support.openssl(dir, plain, "enc", "-des-ede3", "-K", key, "-nopad"));
        String cbc = toHex(Support.openssl(dir, plain, "enc", "-des-ede3-cbc", "-K", key, "-iv", iv, "-nopad"));
        check(StandardAlgorithmIds.desEdeIdentifier, key, toHex(plain), ecb);
        check(cbc(StandardAlgorithmIds.desEdeCbcIdentifier, iv), key, toHex(plain), cbc);
    }

    @Test
    void aesMatchesFips197AndSp80038a() throws Exception {
        String p = "00112233445566778899aabbccddeeff";
        check(StandardAlgorithmIds.aes128EcbIdentifier, "000102030405060708090a0b0c0d0e0f", p,
            "69c4e0d86a7b0430d8cdb78070b4c55a");
        check(StandardAlgorithmIds.aes256EcbIdentifier,
            "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", p,
            "8ea2b7ca516745bfeafc49904b496089");
        // Two-block CBC vectors, so the second block tests chaining on the first block's
        // ciphertext.
        String iv = "000102030405060708090a0b0c0d0e0f";
        String p2 = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51";
        check(cbc(StandardAlgorithmIds.aes128CbcIdentifier, iv), "2b7e151628aed2a6abf7158809cf4f3c", p2,
            "7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2");
        check(cbc(StandardAlgorithmIds.aes256CbcIdentifier, iv),
            "603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4", p2,
            "f58c4c04d6e5f1ba779eabfb5f7bfbd69cfc4e967edb808d679f777bc6702c7d");
        // A new IV on a keyed engine keeps its key.
        CipherEngine e = CipherEngine.getInstance(cbc(StandardAlgorithmIds.aes128CbcIdentifier, "ff" + iv.substring(2)),
            new EncodedKey(hexToBytes("2b7e151628aed2a6abf7158809cf4f3c")));
        // The engine was created with an IV whose first byte is ff; output equal to the vector
        // shows that init replaced that IV and kept the key given at getInstance.
        e.init(cbc(StandardAlgorithmIds.aes128CbcIdentifier, iv));
        assertEquals("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2", toHex(e.encrypt(hexToBytes(p2))));
    }

    @Test
    void rc2AndArcfourMatchPublishedVectors() throws Exception {
        // RFC 2268 (one block with a zero IV is the ECB value)
        byte[] iv = new byte[8];
        check(new RC2AlgorithmIdentifier(iv, 63), "0000000000000000", "0000000000000000", "ebb773f993278eff");
        check(new RC2AlgorithmIdentifier(iv, 64), "ffffffffffffffff", "ffffffffffffffff", "278b27e42e2f0d49");
        check(new RC2AlgorithmIdentifier(iv, 128), "88bca90e90875a7f0f79c384627bafb2", "0000000000000000",
            "2269552ab0f85ca6");
        // Arcfour has no IV or blocks; the ASCII key and text are turned into hex for check.
        check(StandardAlgorithmIds.arcfourIdentifier, toHex("Key".getBytes()), toHex("Plaintext".getBytes()),
            "bbf316e8d940af0ad3");
    }

    /**
     * Makes a new AES ECB engine with PKCS5 padding set through the public field, so each encrypt
     * or decrypt below starts from fresh state.
     */
    static BlockCipher padded() throws Exception {
        BlockCipher aes = (BlockCipher) CipherEngine.getInstance(StandardAlgorithmIds.aes128EcbIdentifier,
            new EncodedKey(new byte[16]));
        aes.padding = CipherState.PKCS5_PADDING;
        return aes;
    }

    @Test
    void errorsForKeyLengthBlockLengthPaddingAndUnknownIds() throws Exception {
        assertThrows(CryptoArgumentException.class, () -> CipherEngine.getInstance(
            StandardAlgorithmIds.aes128EcbIdentifier, new EncodedKey(new byte[15])));
        // A 16-byte key for the three-key DES-EDE identifier is rejected with
        // IllegalArgumentException, whereas the short AES key above gives CryptoArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CipherEngine.getInstance(
            StandardAlgorithmIds.desEdeIdentifier, new EncodedKey(new byte[16])));
        CipherEngine des = CipherEngine.getInstance(DES_ECB, new EncodedKey(hexToBytes("133457799bbcdff1")));
        // No padding is set and 12 bytes are not a multiple of the 8-byte DES block, so encrypt
        // throws.
        assertThrows(CipherException.class, () -> des.encrypt(new byte[12]));

        // PKCS#5 padding: 13 bytes give 16; a damaged last block is refused.
        byte[] c = padded().encrypt(new byte[13], true);
        // 13 data bytes plus 3 padding bytes fill exactly one 16-byte AES block.
        assertEquals(16, c.length);
        assertArrayEquals(new byte[13], padded().decrypt(c, true));
        // In ECB one flipped ciphertext bit scrambles the whole decrypted block, so its padding
        // bytes no longer check out and the message must say so.
        c[15] ^= 1;
        CipherException bad = assertThrows(CipherException.class, () -> padded().decrypt(c, true));
        assertTrue(bad.getMessage().contains("padding"), bad.getMessage());

        // The identifier that DigestTest uses as a digest is asked for here as a cipher, signature
        // and key-pair algorithm, and the RSA identifier as a digest; each lookup fails,
        // KeyPairGenerator with IllegalArgumentException and the rest with AlgorithmException.
        AlgorithmIdentifier md5 = StandardAlgorithmIds.hmacSha1Identifier;
        assertThrows(AlgorithmException.class, () -> CipherEngine.getInstance(md5));
        assertThrows(AlgorithmException.class, () -> DigestBase.getInstance(StandardAlgorithmIds.rsaIdentifier));
        assertThrows(AlgorithmException.class, () -> Signature.getInstance(md5));
        assertThrows(IllegalArgumentException.class, () -> KeyPairGenerator.getInstance(md5));
    }
}
