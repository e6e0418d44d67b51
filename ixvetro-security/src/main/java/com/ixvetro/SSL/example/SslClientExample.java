package com.ixvetro.SSL.example;

import com.ixvetro.SSL.CertChainValidator;
import com.ixvetro.SSL.SSLConnection2;
import com.ixvetro.SSL.SSLParameters;
import com.ixvetro.SSL.SessionParams;
import com.ixvetro.crypto.DefaultPbeSpec;
import com.ixvetro.crypto.RandomSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Connects to host:port with TLS 1.0, sends one line, and prints the subject of the
 * server's certificate and the first line of the reply.
 * <p>
 * Usage: <code>SslClientExample host port [line]</code>
 */
public class SslClientExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // Integer.parseInt throws NumberFormatException for a port that isn't a number.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 4433;
        String line = args.length > 2 ? args[2] : "hello";

        // The default generator gathers its seed from thread timing, which takes seconds.
        DefaultPbeSpec random = new DefaultPbeSpec(false);
        // Seeds 20 bytes from SecureRandom, and the source is installed before the connection is
        // created.
        random.seed(new SecureRandom().generateSeed(20));
        RandomSource.setInstance(random);

        SSLParameters params = new SSLParameters();
        params.sendCertificate = true;  // enables TLS 1.0 (SSL 3.0 is on by default)
        params.listenerSet = true;      // keeps the session in the client session cache
        params.supportedCipherSuites = new short[] { 0x2F, 0x35, 0x0A };
        // Accepts a correctly signed chain from any root; list trusted root fingerprints in
        // params.rawCertificates and keep the default validator to require one of them.
        params.certValidator = new CertChainValidator(false);

        SSLConnection2 conn = new SSLConnection2(host, port, params, true);
        try {
            // Relies on the session being cached, as set through listenerSet above.
            SessionParams session = params.factory.get(host, port);
            System.out.println("Server certificate subject: "
                + session.getPeerCertificate().getFirstCertificate().getHolderName());

            OutputStream out = conn.getOutputStream();
            // The trailing newline ends the line, so a line-reading server can answer.
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // readLine returns null if the server closes without sending a full line, and that
            // prints as "Reply: null".
            System.out.println("Reply: " + in.readLine());
        } finally {
            // Runs even when writing or reading throws.
            conn.close();
        }
    }
}
