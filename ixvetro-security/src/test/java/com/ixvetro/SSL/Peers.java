package com.ixvetro.SSL;

import com.ixvetro.cert.CertChain;
import com.ixvetro.cert.Openssl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Test peers on 127.0.0.1: certificates made by openssl, a one-connection toolkit server, a toolkit
 * client, and openssl s_server / s_client processes.
 */
final class Peers {
    static final String PASSWORD = "secret";
    /**
     * Daemon threads, so a task still blocked on a socket or pipe cannot keep the JVM alive.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /**
     * Makes, in dir: ca (RSA), rsa (RSA, CN=localhost, issued by ca), dsa (self-signed DSA),
     * client (RSA, issued by ca), dsaclient (self-signed DSA) and other (an unrelated self-signed
     * RSA cert). Each has NAME.pem and NAME.key, and all but other a NAME.p12.
     */
    static void makeCertificates(Path dir) throws Exception {
        // -nodes leaves the keys unencrypted so openssl s_server can load them without a
        // passphrase.
        Openssl.run(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha1", "-days", "2",
            "-subj", "/CN=Test CA", "-keyout", "ca.key", "-out", "ca.pem");
        // One DSA parameter file is shared by both DSA certificates.
        Openssl.run(dir, "genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024",
            "-out", "dsaparam.pem");
        for (String name : new String[] { "rsa", "client" }) {
            // Only rsa gets CN=localhost; the host name test relies on that.
            Openssl.run(dir, "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=" + (name.equals("rsa") ? "localhost" : name),
                "-keyout", name + ".key", "-out", name + ".csr");
            Openssl.run(dir, "x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key",
                "-CAcreateserial", "-sha1", "-days", "2", "-out", name + ".pem");
            // ca is added to the PKCS#12 file so the loaded chain carries the issuer.
            p12(dir, name, "-certfile", "ca.pem");
        }
        for (String name : new String[] { "dsa", "dsaclient" }) {
            Openssl.run(dir, "req", "-x509", "-newkey", "dsa:dsaparam.pem", "-nodes", "-sha1", "-days", "2",
                "-subj", "/CN=" + name, "-keyout", name + ".key", "-out", name + ".pem");
            p12(dir, name);
        }
        // other gets no .p12; it serves only as an unrelated trust anchor or fingerprint.
        Openssl.run(dir, "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-days", "2", "-subj", "/CN=other",
            "-keyout", "other.key", "-out", "other.pem");
    }

    private static void p12(Path dir, String name, String... extra) throws Exception {
        // The PKCS#12 algorithms are set explicitly rather than left to openssl's defaults.
        List<String> cmd = new ArrayList<>(List.of("pkcs12", "-export", "-in", name + ".pem", "-inkey", name + ".key",
            "-out", name + ".p12", "-passout", "pass:" + PASSWORD, "-keypbe", "PBE-SHA1-3DES",
            "-certpbe", "PBE-SHA1-3DES", "-macalg", "sha1"));
        cmd.addAll(List.of(extra));
        Openssl.run(dir, cmd.toArray(new String[0]));
    }

    /** The certificate and key of NAME.p12, as the toolkit loads a PKCS#12 file. */
    static CertificateChain chain(Path dir, String name) throws IOException {
        try (InputStream in = new FileInputStream(dir.resolve(name + ".p12").toFile())) {
            return new CertificateChain(new CertChain(PASSWORD, in));
        }
    }

    /** Parameters trusting the certificates named (their fingerprints). */
    static SSLParameters params(Path dir, boolean tls1, String... trusted) throws IOException {
        SSLParameters p = new SSLParameters();
        p.sendCertificate = tls1;
        p.rawCertificates = new byte[trusted.length][];
        for (int i = 0; i < trusted.length; i++)
            p.rawCertificates[i] = Openssl.cert(dir, trusted[i] + ".pem").getFingerprint();
        return p;
    }

    static ServerSocket listen() throws IOException {
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accept gives up after 20 s, so a client that never connects fails serveOnce instead of
        // hanging.
        ss.setSoTimeout(20000);
        return ss;
    }

    /**
     * Accepts one connection in the server role, reads a line and answers "you said " + line.
     * The future gives the line, or throws what the server saw.
     */
    static Future<String> serveOnce(ServerSocket ss, SSLParameters p) {
        return POOL.submit(() -> {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(20000);
                SslSocket ssl = new SslSocket(s, p, true);
                ssl.setBuffered(false);
                ssl.performAcceptHandshake2();
                String line = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.UTF_8)).readLine();
                OutputStream out = ssl.getOutputStream();
                out.write(("you said " + line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                ssl.closeSocket(true);
                return line;
            }
        });
    }

    /** Connects as client (to 127.0.0.1 unless a host is given), sends line and returns the first line of the reply. */
    static String exchange(int port, SSLParameters p, String line) throws IOException {
        return exchange("127.0.0.1", port, p, line);
    }

    static String exchange(String host, int port, SSLParameters p, String line) throws IOException {
        SSLConnection2 c = new SSLConnection2(host, port, p, true);
        try {
            c.setSoTimeout(20000);
            OutputStream out = c.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            c.close();
        }
    }

    static Process start(Path dir, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(List.of(args));
        // stderr is merged into stdout so finish captures openssl's error lines too.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** Waits (bounded) for the process and returns its output; fails if it does not end or fails. */
    static String finish(Process p) throws Exception {
        // Output is drained on another thread while waiting, so a full pipe cannot stall openssl
        // until the timeout.
        Future<byte[]> out = POOL.submit(() -> p.getInputStream().readAllBytes());
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            // After destroyForcibly the stream ends, so this get returns the partial output.
            throw new AssertionError("openssl did not end: " + new String(out.get(), StandardCharsets.UTF_8));
        }
        String s = new String(out.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8);
        if (p.exitValue() != 0)
            throw new IOException("openssl failed: " + s);
        return s;
    }

    static int freePort() throws IOException {
        // The port is released on return; the caller binds it afresh.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private Peers() {
    }
}
