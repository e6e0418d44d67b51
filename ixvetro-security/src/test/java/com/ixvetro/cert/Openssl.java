/*
 * Builds a small certificate authority on disk by driving the openssl command-line tool, and reads
 * the PEM files it leaves back into toolkit objects for tests. makeCa writes the config and the CA
 * state files, then calls run in a fixed order; each step relies on the keys, requests and index
 * entries that earlier steps left in the same directory. der strips the PEM armor from one block,
 * and cert and key wrap those bytes as a Certificate or a private key.
 */
package com.ixvetro.cert;

import com.ixvetro.crypto.DefaultPbeSpec;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.KeyEncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs openssl in a directory and makes a small CA there: ca.pem (RSA, SHA-1), leaf.pem (serial
 * 1000, all the tested extensions), old.pem (1001, valid 2000-2001), bad.pem (1002, revoked in
 * crl.pem), dsa.pem (self-signed DSA) and leaf.p12 (-legacy, password "secret"). The toolkit's
 * random source is seeded from the platform.
 */
public final class Openssl {
    /**
     * Serves both req and ca. The CA_default paths are relative, so they resolve against the
     * working directory that run sets. unique_subject = no lets leaf.pem, old.pem and bad.pem all
     * be issued from the one leaf.csr subject. makeCa picks the v3_ca and v3_leaf sections by
     * -extensions.
     */
    private static final String CNF = String.join("\n",
        "[ca]", "default_ca = CA_default",
        "[CA_default]", "dir = .", "database = index.txt", "new_certs_dir = .", "serial = serial",
        "crlnumber = crlnumber", "default_md = sha1", "policy = pol", "default_crl_days = 30",
        "unique_subject = no",
        "[pol]", "commonName = supplied", "organizationName = optional", "countryName = optional",
        "[req]", "distinguished_name = dn", "prompt = no", "[dn]", "CN = x",
        "[v3_ca]", "basicConstraints = critical,CA:true", "keyUsage = critical,keyCertSign,cRLSign",
        "subjectKeyIdentifier = hash",
        "[v3_leaf]", "basicConstraints = CA:false", "keyUsage = digitalSignature,keyEncipherment",
        "subjectKeyIdentifier = hash", "authorityKeyIdentifier = keyid,issuer:always",
        "crlDistributionPoints = URI:http://localhost/ca.crl",
        "authorityInfoAccess = OCSP;URI:http://localhost/ocsp,caIssuers;URI:http://localhost/ca.crt",
        "certificatePolicies = 1.2.3.4",
        "[v3_weak_ca]", "basicConstraints = CA:true", "keyUsage = digitalSignature", "");

    static {
        // The default generator seeds itself from thread timing for ~16 s; seed one from the platform.
        DefaultPbeSpec random = new DefaultPbeSpec(false);
        random.seed(new SecureRandom().generateSeed(20));
        // A DefaultPbeSpec throws IllegalStateException when drawn from before it is seeded, as
        // RandomTest shows, so the seed goes in before setInstance installs it.
        RandomSource.setInstance(random);
    }

    private Openssl() {
    }

    /** Runs openssl in dir and returns its output; a non-zero exit fails. */
    public static String run(Path dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout, so the exception text carries openssl's own diagnostics;
        // relative file names in args and in CNF resolve under dir.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so the child never stalls on a full pipe; the
        // bytes are decoded with the platform charset.
        String out = new String(p.getInputStream().readAllBytes());
        // Because of the short-circuit, exitValue is only read after waitFor has seen the process
        // end; called earlier it would throw IllegalThreadStateException.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IOException(String.join(" ", cmd) + " failed:\n" + out);
        return out;
    }

    /**
     * Overwrites index.txt, serial and crlnumber, so each call starts from an empty index and
     * serial 1000; the directory must be writable and is also openssl's working directory.
     */
    public static void makeCa(Path d) throws IOException, InterruptedException {
        Files.writeString(d.resolve("ca.cnf"), CNF);
        Files.writeString(d.resolve("index.txt"), "");
        // openssl ca reads the next serial from this file and advances it after each issue, so the
        // three ca calls below give leaf, old and bad their serials in that order.
        Files.writeString(d.resolve("serial"), "1000\n");
        // -gencrl reads and advances this CRL number.
        Files.writeString(d.resolve("crlnumber"), "01\n");
        // -nodes leaves ca.key unencrypted, so the later ca calls need no passphrase.
        run(d, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
            "-subj", "/C=DE/O=Test/CN=Test CA", "-sha1", "-days", "3650", "-config", "ca.cnf",
            "-extensions", "v3_ca");
        // One request is made here and signed three times below.
        run(d, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
            "-subj", "/C=DE/O=Test/CN=leaf.localhost", "-config", "ca.cnf");
        // Shared ca arguments: -batch skips the confirmation prompts and -notext writes only the
        // PEM block.
        String[] ca = {"ca", "-batch", "-config", "ca.cnf", "-cert", "ca.pem", "-keyfile", "ca.key",
            "-in", "leaf.csr", "-extensions", "v3_leaf", "-notext"};
        run(d, concat(ca, "-out", "leaf.pem", "-days", "365"));
        // Explicit start and end dates take the place of -days, giving a certificate that is
        // already expired.
        run(d, concat(ca, "-out", "old.pem", "-startdate", "20000101000000Z", "-enddate", "20010101000000Z"));
        run(d, concat(ca, "-out", "bad.pem", "-days", "365"));
        // Revocation is recorded in index.txt and must come before -gencrl, which lists only the
        // entries already marked revoked there.
        run(d, "ca", "-config", "ca.cnf", "-cert", "ca.pem", "-keyfile", "ca.key", "-revoke", "bad.pem",
            "-crl_reason", "keyCompromise");
        run(d, "ca", "-config", "ca.cnf", "-cert", "ca.pem", "-keyfile", "ca.key", "-gencrl", "-out", "crl.pem");
        // The DSA parameters come first because req -newkey dsa: reads them from this file.
        run(d, "dsaparam", "-out", "dsap.pem", "1024");
        run(d, "req", "-x509", "-newkey", "dsa:dsap.pem", "-nodes", "-keyout", "dsa.key", "-out", "dsa.pem",
            "-subj", "/CN=DSA", "-sha1", "-days", "30", "-config", "ca.cnf", "-extensions", "v3_ca");
        // -certfile adds the CA, so the file holds a two-certificate chain; -legacy selects the
        // older PKCS#12 encryption algorithms.
        run(d, "pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "ca.pem",
            "-passout", "pass:secret", "-out", "leaf.p12");
    }

    /**
     * Returns a new array, a followed by b; the shared ca array stays unchanged, so it can be
     * reused for each issue.
     */
    private static String[] concat(String[] a, String... b) {
        List<String> l = new ArrayList<>(List.of(a));
        l.addAll(List.of(b));
        return l.toArray(new String[0]);
    }

    /** The DER bytes of the first PEM block in a file. */
    public static byte[] der(Path pem) throws IOException {
        String s = Files.readString(pem);
        // b is the newline that ends the first BEGIN line and e the first END marker, so only the
        // base64 body lies between them.
        int b = s.indexOf('\n', s.indexOf("-----BEGIN")), e = s.indexOf("-----END");
        // The MIME decoder skips the line breaks inside the body.
        return Base64.getMimeDecoder().decode(s.substring(b + 1, e));
    }

    public static Certificate cert(Path dir, String name) throws IOException {
        return new Certificate(der(dir.resolve(name)));
    }

    /** A PKCS#8 key file read through the toolkit. */
    public static ParameterizedCipher key(Path dir, String name) throws IOException {
        // The DER body is handed to KeyEncodingUtil as a stream, so the file must hold a bare PEM
        // key, as req -nodes writes it.
        return KeyEncodingUtil.readPrivateKey(new ByteArrayInputStream(der(dir.resolve(name))));
    }
}
