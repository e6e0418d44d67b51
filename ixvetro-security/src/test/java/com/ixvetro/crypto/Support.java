package com.ixvetro.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** openssl and a fixed-seed random source for the crypto tests. */
final class Support {
    private Support() {
    }

    /** The default source seeds itself from thread timing (16 s); the tests use a fixed seed. */
    static void fixDefaultRandom() {
        RandomSource.setInstance(random(1));
    }

    static RandomSource random(int seed) {
        DefaultPbeSpec r = new DefaultPbeSpec(false);
        // Only the low byte of the seed is used, so seed 257 gives the same stream as seed 1.
        r.seed(new byte[] {(byte) seed});
        return r;
    }

    /** Runs openssl in dir with the given stdin and returns stdout; a non-zero exit fails. */
    static byte[] openssl(Path dir, byte[] in, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(List.of(args));
        // stderr is discarded so a full error pipe cannot stall openssl.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin marks the end of input, even when there is none.
        try (var o = p.getOutputStream()) {
            o.write(in);
        }
        // stdout is read to the end before waitFor, so a full output pipe cannot block the
        // process.
        byte[] out = p.getInputStream().readAllBytes();
        // On a timeout the || skips exitValue, which would throw for a process that is still
        // running.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IOException(String.join(" ", cmd) + " failed");
        return out;
    }

    /** An RSA key made by openssl, left in dir as key.der. */
    static RSAPrivateKey opensslRsaKey(Path dir, int bits) throws Exception {
        // This overwrites key.der in dir. The callers later pass that file name to openssl.
        openssl(dir, new byte[0], "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:" + bits,
            "-outform", "DER", "-out", "key.der");
        RSAPrivateKey key = new RSAPrivateKey();
        key.decodeFrom(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("key.der"))));
        return key;
    }
}
