/*
 * Runs the toolkit against the openssl command-line tool in both directions over TLS 1.0. The
 * toolkit client talks to s_server, the example client tries a matching and a non-matching trusted
 * root, and the toolkit server answers s_client. Keys and certificates are made once into a shared
 * temporary directory. Each case starts its own openssl process on a free local port and retries
 * the connect until it is up. Each case then reads the process output after the exchange to check
 * what openssl saw.
 */
package com.ixvetro.SSL;

import com.ixvetro.SSL.example.SslClientExample;
import com.ixvetro.cert.Openssl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The toolkit against Debian's openssl over TLS 1.0 (openssl has no SSL 3.0). */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class OpensslInteropTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void certificates() throws Exception {
        Peers.makeCertificates(dir);
    }

    @Test
    void clientTalksToOpensslServer() throws Exception {
        // this openssl has no 3DES suite (DES-CBC3-SHA); AES256-SHA stands in as the second RSA suite
        String[] names = { "AES128-SHA", "AES256-SHA", "DHE-RSA-AES128-SHA" };
        // Toolkit suite IDs in the same order as the openssl names, so index i pairs the two.
        int[] ids = { 0x2F, 0x35, 0x33 };
        // the second and third connection authenticate the client, with an RSA and a DSA certificate
        String[] clientCerts = { null, "client", "dsaclient" };
        // s_server checks client certificates against this file, which joins the CA certificate
        // with the DSA client certificate.
        Files.writeString(dir.resolve("clientcas.pem"),
            Files.readString(dir.resolve("ca.pem")) + Files.readString(dir.resolve("dsaclient.pem")));
        for (int i = 0; i < names.length; i++) {
            int port = Peers.freePort();
            // -naccept 1 makes s_server exit after one connection, which lets its output be read
            // to the end, and -rev echoes each line reversed, so "ping" comes back as "gnip".
            List<String> args = new ArrayList<>(List.of("s_server", "-accept", "127.0.0.1:" + port, "-naccept", "1",
                "-tls1", "-cipher", names[i] + ":@SECLEVEL=0", "-cert", "rsa.pem", "-key", "rsa.key",
                "-cert_chain", "ca.pem", "-rev", "-quiet"));
            if (clientCerts[i] != null)
                args.addAll(List.of("-Verify", "1", "-CAfile", "clientcas.pem", "-verify_return_error"));
            Process server = Peers.start(dir, args.toArray(new String[0]));
            try {
                SSLParameters p = Peers.params(dir, true, "ca");
                if (clientCerts[i] != null)
                    p.setCertificateChain(Peers.chain(dir, clientCerts[i]));
                // The client offers only the suite under test, so the handshake can settle on
                // nothing else.
                p.supportedCipherSuites = new short[] { (short) ids[i] };
                // A fresh cache for each case means the session read back below comes from this
                // handshake alone.
                p.factory = new SessionCache();
                p.listenerSet = true;
                assertEquals("gnip", connect(() -> Peers.exchange(port, p, "ping")), names[i]);

                SessionParams s = p.factory.get("127.0.0.1", port);
                assertEquals(ids[i], s.cipherSuite);
                // Two certificates: the server's own and the CA certificate that -cert_chain adds.
                assertEquals(2, s.getPeerCertificate().certificates.size());
                assertTrue(s.getPeerCertificate().getFirstCertificate().getHolderName().toString().contains("localhost"));
                // "CONNECTION CLOSED" is openssl's line for a close_notify, a bare TCP close fails
                String out = Peers.finish(server);
                assertTrue(out.contains("Ciphersuite: " + names[i]) && out.contains("CONNECTION CLOSED"), out);
                // openssl prints the peer line only when a client sent a certificate, and the CN
                // it shows must be the one named for this case.
                assertEquals(clientCerts[i] != null, out.contains("Peer certificate: CN = " + clientCerts[i]), out);
            } finally {
                // Forced in finally so a failed case leaves no openssl process holding the port.
                server.destroyForcibly();
            }
        }
    }

    @Test
    void exampleClientAcceptsOnlyAChainFromTheRootGiven() throws Exception {
        // The server's chain is issued by ca, so the example must accept root ca and refuse root
        // other with an AlertException.
        for (String root : new String[] { "ca", "other" }) {
            Openssl.run(dir, "x509", "-in", root + ".pem", "-outform", "DER", "-out", root + ".der");
            int port = Peers.freePort();
            Process server = Peers.start(dir, "s_server", "-accept", "127.0.0.1:" + port, "-naccept", "1", "-tls1",
                "-cipher", "AES128-SHA:@SECLEVEL=0", "-cert", "rsa.pem", "-key", "rsa.key", "-cert_chain", "ca.pem", "-rev", "-quiet");
            try {
                String[] args = { "127.0.0.1", "" + port, "ping", dir.resolve(root + ".der").toString() };
                Exception refused = null;
                try {
                    connect(() -> { SslClientExample.main(args); return null; });
                } catch (AlertException e) {
                    refused = e;
                }
                // Any exception other than AlertException is not caught and fails the test for
                // either root.
                assertEquals(root.equals("other"), refused != null, root);
            } finally {
                server.destroyForcibly();
            }
        }
    }

    /** openssl may still be starting: retries the connect for a few seconds. */
    private static <T> T connect(Callable<T> exchange) throws Exception {
        // Retries only ConnectException, up to 50 times 100 ms apart, about five seconds; any
        // other failure propagates at once.
        for (int tries = 0; ; tries++) {
            try {
                return exchange.call();
            } catch (java.net.ConnectException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void serverAnswersOpensslClient() throws Exception {
        SSLParameters p = Peers.params(dir, true);
        // The toolkit server presents the rsa certificate chain, which s_client checks against
        // ca.pem.
        p.localCerts = Peers.chain(dir, "rsa");
        for (String suite : new String[] { "AES128-SHA", "DHE-RSA-AES128-SHA" }) {
            try (ServerSocket ss = Peers.listen()) {
                // Serves one connection in the background; the future yields the line the server
                // read.
                Future<String> served = Peers.serveOnce(ss, p);
                // the toolkit has no renegotiation_info extension, which openssl 3 wants unless told
                Process client = Peers.start(dir, "s_client", "-connect", "127.0.0.1:" + ss.getLocalPort(),
                    "-tls1", "-cipher", suite + ":@SECLEVEL=0", "-legacy_server_connect",
                    "-CAfile", "ca.pem", "-verify_return_error", "-ign_eof", "-brief");
                // Closing stdin after the line is safe because -ign_eof keeps s_client waiting for
                // the reply instead of quitting on end of input.
                try (OutputStream in = client.getOutputStream()) {
                    in.write("hello\n".getBytes(StandardCharsets.UTF_8));
                }
                String out = Peers.finish(client);
                assertEquals("hello", served.get(30, TimeUnit.SECONDS));
                // "you said hello" is the server's reply, and "Verification: OK" shows s_client
                // accepted the toolkit's chain.
                assertTrue(out.contains("you said hello") && out.contains("Verification: OK")
                    && out.contains("Ciphersuite: " + suite), out);
            }
        }
    }
}
