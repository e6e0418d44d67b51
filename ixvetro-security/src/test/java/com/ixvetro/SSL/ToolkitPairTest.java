package com.ixvetro.SSL;

import com.ixvetro.cert.Openssl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The toolkit as client and as server on one loopback connection. */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class ToolkitPairTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void certificates() throws Exception {
        Peers.makeCertificates(dir);
    }

    /** A server with the RSA and the DSA chain, trusting the client certificates. */
    private static SSLParameters server(boolean tls1) throws Exception {
        // The server accepts the client certificate issued by ca and the self-signed dsaclient
        // certificate by fingerprint.
        SSLParameters p = Peers.params(dir, tls1, "ca", "dsaclient");
        p.localCerts = Peers.chain(dir, "rsa");
        // For suite 0x0A the client sees the RSA certificate (CN=localhost), and for 0x32 the DSA
        // one (CN=dsa), as the first test checks.
        p.peerCerts = Peers.chain(dir, "dsa");
        return p;
    }

    private static SSLParameters client(boolean tls1, int... suites) throws Exception {
        // The client trusts ca, which issued the RSA server certificate, and the self-signed dsa
        // certificate directly.
        SSLParameters p = Peers.params(dir, tls1, "ca", "dsa");
        p.supportedCipherSuites = new short[suites.length];
        for (int i = 0; i < suites.length; i++)
            p.supportedCipherSuites[i] = (short) suites[i];
        // A fresh cache per client; talk reads the session back from it.
        p.factory = new SessionCache();
        p.listenerSet = true;
        return p;
    }

    /** Runs one exchange; returns the session the client cached. */
    private static SessionParams talk(SSLParameters server, SSLParameters client) throws Exception {
        try (ServerSocket ss = Peers.listen()) {
            return talk(ss, server, client);
        }
    }

    /**
     * Taking the listening socket lets a test connect twice to the same port, so the client cache
     * finds the earlier session under the same host and port.
     */
    private static SessionParams talk(ServerSocket ss, SSLParameters server, SSLParameters client) throws Exception {
        Future<String> served = Peers.serveOnce(ss, server);
        assertEquals("you said ping", Peers.exchange(ss.getLocalPort(), client, "ping"));
        // The future returns the line the server read, or rethrows its failure wrapped in
        // ExecutionException; 30 seconds bounds the wait.
        assertEquals("ping", served.get(30, TimeUnit.SECONDS));
        return client.factory.get("127.0.0.1", ss.getLocalPort());
    }

    @Test
    void rsaAndDheDssOverSsl3AndTls1() throws Exception {
        // 0x0A RSA 3DES, 0x32 DHE-DSS AES128
        for (boolean tls1 : new boolean[] { false, true }) {
            // Four runs: both protocol versions times both key exchanges.
            for (int suite : new int[] { 0x0A, 0x32 }) {
                SessionParams s = talk(server(tls1), client(tls1, suite));
                assertEquals(tls1 ? ProtocolVersion.TLSv1 : ProtocolVersion.SSLv3, s.getProtocolVersion());
                assertEquals(suite, s.cipherSuite);
                // With the RSA suite the server shows its CA-issued certificate, with DHE-DSS its
                // self-signed DSA one.
                String cn = suite == 0x0A ? "localhost" : "dsa";
                assertTrue(s.getPeerCertificate().getFirstCertificate().getHolderName().toString().contains(cn));
            }
        }
        // the chain checked by a certificate store anchored at the CA instead of the fingerprints
        SSLParameters client = client(true, 0x2F);
        java.util.Vector anchors = new java.util.Vector();
        anchors.addElement(Openssl.cert(dir, "ca.pem"));
        client.certificateStore = new com.ixvetro.cert.CertificateStore(anchors);
        // With the fingerprint list cleared, the chain is judged against the store anchored at ca.
        client.rawCertificates = null;
        talk(server(true), client);
    }

    @Test
    void clientAuthenticationWithRsaAndDsaCertificates() throws Exception {
        for (boolean tls1 : new boolean[] { false, true }) {
            // client is issued by ca and dsaclient is trusted by fingerprint, so each satisfies
            // the server built by server().
            for (String name : new String[] { "client", "dsaclient" }) {
                SSLParameters server = server(tls1);
                server.clientMode = true;       // request a client certificate
                server.resumeSession = true;    // and require one
                SSLParameters client = client(tls1, 0x2F);
                client.setCertificateChain(Peers.chain(dir, name));
                talk(server, client);
            }
        }
        // required but not sent: the server refuses
        SSLParameters server = server(true);
        server.clientMode = true;
        server.resumeSession = true;
        try (ServerSocket ss = Peers.listen()) {
            Future<String> served = Peers.serveOnce(ss, server);
            // No chain is set on this client, so the server's demand cannot be met; the client
            // sees the alert and the server keeps its own exception.
            assertThrows(AlertException.class, () -> Peers.exchange(ss.getLocalPort(), client(true, 0x2F), "ping"));
            ExecutionException e = assertThrows(ExecutionException.class, () -> served.get(30, TimeUnit.SECONDS));
            assertTrue(e.getCause().getMessage().contains("No client certificate"), e.getCause().toString());
        }
    }

    @Test
    void secondConnectionResumesTheSession() throws Exception {
        SSLParameters server = server(true);
        // A server-side cache holds the first session so the second handshake can offer it back.
        server.setEventListener(new SessionCache());
        SSLParameters client = client(true, 0x2F);
        try (ServerSocket ss = Peers.listen()) {
            SessionParams first = talk(ss, server, client);

            ByteArrayOutputStream serverLog = new ByteArrayOutputStream(), clientLog = new ByteArrayOutputStream();
            // Set only for the second connection, so resumption is checked with this option on as
            // well.
            server.sslv2Allowed = client.sslv2Allowed = true;
            server.debugStream = serverLog;
            client.debugStream = clientLog;
            SessionParams second = talk(ss, server, client);
            // The same session id on both connections, and no ClientKeyExchange in either log,
            // show the second handshake was abbreviated with no new key exchange.
            assertEquals(first.getSessionId(), second.getSessionId());
            for (ByteArrayOutputStream log : new ByteArrayOutputStream[] { serverLog, clientLog }) {
                assertTrue(log.toString().contains("Resuming session"), log.toString());
                assertFalse(log.toString().contains("ClientKeyExchange"));
            }
        }
    }

    @Test
    void refusesUntrustedChainsAndUnsharedSuites() throws Exception {
        // the client trusts only an unrelated root
        SSLParameters client = client(true, 0x2F);
        // Only the fingerprint of the unrelated other certificate remains, so neither ca nor dsa
        // is trusted and the RSA chain the server sends matches nothing.
        client.rawCertificates = Peers.params(dir, true, "other").rawCertificates;
        refused(server(true), client, "Certificate is invalid");

        // a certificate store whose anchor did not issue the server's chain
        client = client(true, 0x2F);
        java.util.Vector anchors = new java.util.Vector();
        anchors.addElement(Openssl.cert(dir, "other.pem"));
        client.certificateStore = new com.ixvetro.cert.CertificateStore(anchors);
        refused(server(true), client, "Certificate is missing");

        // the server allows only RSA AES128, the client offers only RSA 3DES (in a v3 hello: the
        // answer to a v2-format hello is read as an SSLv2 "no cipher" reply, a plain IOException)
        SSLParameters server = server(true);
        server.extendedCipherSuites = new short[] { 0x2F };
        client = client(true, 0x0A);
        client.verifyPeer = false;
        refused(server, client, "Unsupported ciphersuites");
    }

    @Test
    void hostNameCheckComparesTheServerCommonName() throws Exception {
        SSLParameters client = client(true, 0x2F);
        client.verifyChain = true;
        try (ServerSocket ss = Peers.listen()) {
            // the server certificate is CN=localhost
            Future<String> served = Peers.serveOnce(ss, server(true));
            // Connects by the name localhost, which equals the CN of the server certificate.
            assertEquals("you said ping", Peers.exchange("localhost", ss.getLocalPort(), client, "ping"));
            assertEquals("ping", served.get(30, TimeUnit.SECONDS));
        }
        // connected by another name than the CN: the client refuses
        refused(server(true), client, "invalid host name");
    }

    /** The client fails with an alert exception; the side that refuses names why. */
    private static void refused(SSLParameters server, SSLParameters client, String why) throws Exception {
        try (ServerSocket ss = Peers.listen()) {
            Future<String> served = Peers.serveOnce(ss, server);
            // Both sides must fail; the server's failure arrives as the cause of the
            // ExecutionException from its future.
            AlertException c = assertThrows(AlertException.class, () -> Peers.exchange(ss.getLocalPort(), client, "ping"));
            ExecutionException s = assertThrows(ExecutionException.class, () -> served.get(30, TimeUnit.SECONDS));
            assertTrue(s.getCause() instanceof AlertException, s.getCause().toString());
            // Either side may be the one that detects the problem, so the reason is looked for in
            // both messages.
            assertTrue(c.getMessage().contains(why) || s.getCause().getMessage().contains(why),
                c + " / " + s.getCause());
        }
    }
}
