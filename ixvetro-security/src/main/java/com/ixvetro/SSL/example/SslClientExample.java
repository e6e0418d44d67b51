package com.ixvetro.SSL.example;

import com.ixvetro.SSL.SSLConnection2;
import com.ixvetro.SSL.SSLParameters;
import com.ixvetro.SSL.SessionParams;
import com.ixvetro.cert.Certificate;
import com.ixvetro.crypto.DefaultPbeSpec;
import com.ixvetro.crypto.RandomSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

/**
 * Connects to host:port with TLS 1.0, sends one line, and prints the subject of the
 * server's certificate and the first line of the reply. The server's chain must end at the
 * trusted root certificate given (DER); without one, every server is refused.
 * <p>
 * Usage: <code>SslClientExample host port [line] [root.der]</code>
 */
public class SslClientExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 4433;
        String line = args.length > 2 ? args[2] : "hello";
        String root = args.length > 3 ? args[3] : null;

        // The default generator gathers its seed from thread timing, which takes seconds.
        DefaultPbeSpec random = new DefaultPbeSpec(false);
        random.seed(new SecureRandom().generateSeed(20));
        RandomSource.setInstance(random);

        SSLParameters params = new SSLParameters();
        params.sendCertificate = true;  // enables TLS 1.0 (SSL 3.0 is on by default)
        params.listenerSet = true;      // keeps the session in the client session cache
        params.supportedCipherSuites = new short[] { 0x2F, 0x35, 0x0A };
        // The default validator requires the chain's root to be one of these fingerprints.
        if (root != null)
            params.rawCertificates = new byte[][] { new Certificate(Files.readAllBytes(Paths.get(root))).getFingerprint() };

        SSLConnection2 conn = new SSLConnection2(host, port, params, true);
        try {
            SessionParams session = params.factory.get(host, port);
            System.out.println("Server certificate subject: "
                + session.getPeerCertificate().getFirstCertificate().getHolderName());

            OutputStream out = conn.getOutputStream();
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            System.out.println("Reply: " + in.readLine());
        } finally {
            conn.close();
        }
    }
}
