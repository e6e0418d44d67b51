/*
 * Builds, signs, parses and checks a ServerKeyExchange message. It holds either Diffie-Hellman
 * values (p, g and the server's public value) or an RSA modulus and exponent, as
 * state.keyExchangeType selects. The parsing constructor reads the values and, unless
 * serverCertType is 0, a signature it then verifies. The other two constructors create a
 * Diffie-Hellman key agreement or take an RSA key, then sign. Every path runs computeParams first,
 * because encodedParams is both the wire bytes and the data hashed with the client and server
 * randoms, so signParams and verifySignature must build identical input.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.RsaKey;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.ByteArrayOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class ServerKeyExchange extends HandshakeMessage {
    private ConnectionState cryptoProvider;

    /**
     * Set only on the Diffie-Hellman path; getPrime, getGenerator and getPublicValue read them.
     */
    private DHPublicValue p, g, dhy; // ServerDHParams

    /**
     * Set only on the RSA path; getRsaPublicKey builds a key from them.
     */
    private DHPublicValue rsaModulus, rsaExponent; // ServerRSAParams

    private byte[] encodedParams; // encoded params, covered by the signature

    private byte[] signature = null;

    public DiffieHellman keyAgreement; // not part of message

    /**
     * Stored by reference, so clear empties the caller's own objects.
     */
    private Random2 clientRandom, serverRandom;

    /**
     * Supplies the private key for signing, and the public key and first certificate for
     * verifying.
     */
    private CertificateChain session;

    private RandomSource random;

    /**
     * keyExchangeType picks the parameter set and serverCertType the signature scheme.
     */
    private CipherSuite state;

    /**
     * Fills in its parameters from a stream. Assumes that the stream contains a
     * well-formed ServerKeyExchange handshake message.
     */
    public ServerKeyExchange(CipherSuite state, Random2 client,
            Random2 server, CertificateChain session,
            ConnectionState provider, InputStream src) throws IOException {
        // All fields are set before read, because parsing and verifying use state, the randoms,
        // session and cryptoProvider.
        this.state = state;
        this.clientRandom = client;
        this.serverRandom = server;
        this.session = session;
        cryptoProvider = provider;
        read(src);
    }

    /**
     * Creates Diffie-Hellman parameters and signs them.
     */
    public ServerKeyExchange(RandomSource random, BigInteger prime,
            BigInteger generator, CipherSuite st,
            CertificateChain stateKeeper, Random2 serverRandom,
            Random2 clientRandom, ConnectionState provider)
            throws IOException {
        // generate D-H parameters
        this.random = random;
        this.cryptoProvider = provider;
        // The prime and generator are wrapped first because the key agreement is created from
        // their values.
        p = new DHPublicValue(prime);
        g = new DHPublicValue(generator);
        try {
            // A failure here becomes an internalError alert for TLS1 and handshakeFailure for
            // SSL_TLS.
            keyAgreement = provider.createDiffieHellman(p.value, g.value,
                    random);
        } catch (AlgorithmException e) {
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.internalError));
            excep.setAlert("SSL_TLS", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
        // The key agreement's public value is sent as the third Diffie-Hellman value.
        dhy = new DHPublicValue(keyAgreement.publicValue);
        state = st;
        session = stateKeeper;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        // Encoding has to come before signing, which hashes encodedParams.
        computeParams();
        // sign params
        signParams();
    }

    /**
     * Sends an ephemeral RSA public key and signs it.
     */
    public ServerKeyExchange(RSAPublicKey keyPair, CipherSuite st,
            CertificateChain stateKeeper, Random2 serverRandom,
            Random2 clientRandom, ConnectionState provider)
            throws IOException {
        this.cryptoProvider = provider;
        // Modulus and exponent are taken through RsaKey and wrapped like the Diffie-Hellman
        // numbers.
        rsaModulus = new DHPublicValue(((RsaKey) keyPair).modulus);
        rsaExponent = new DHPublicValue(((RsaKey) keyPair).exponent);
        state = st;
        session = stateKeeper;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        computeParams();
        // sign params
        signParams();
    }

    public int getType() {
        return 12;
    }

    /**
     * Parameters first, then a 2-byte length and the signature if one exists; without a signature
     * only encodedParams is written.
     */
    public void encodeTo(OutputStream out) throws IOException {
        // params
        out.write(encodedParams);
        // signature
        if (signature != null) {
            ByteUtil.writeShort((short) signature.length, out);
            out.write(signature);
        }
    }

    public void read(InputStream in) throws IOException {
        // 2: Diffie-Hellman params, otherwise RSA params
        if (state.keyExchangeType == 2) {
            // The values are read in the order computeParams encodes them, so the signature is
            // checked over their re-encoding.
            p = new DHPublicValue(in);
            g = new DHPublicValue(in);
            dhy = new DHPublicValue(in);
        } else {
            rsaModulus = new DHPublicValue(in);
            rsaExponent = new DHPublicValue(in);
        }
        computeParams();
        // signature
        if (state.serverCertType != 0) {
            // The length is masked to an unsigned 16-bit value.
            int sigLen = ByteUtil.readShort(in) & 0xFFFF;
            signature = new byte[sigLen];
            ByteUtil.readFully(signature, in);
            verifySignature();
        } else {
            signature = null;
        }
    }

    public int getEncodedLength() {
        int ret = 0;
        // A present, non-empty signature adds its 2-byte length and bytes: 200 parameter bytes and
        // a 128-byte signature give 330.
        if (signature != null && signature.length != 0) {
            ret = 2 + signature.length;
        }
        return ret + encodedParams.length;
    }

    public String toString() {
        if (state.keyExchangeType == 2) {
            return (new StringBuffer("p = ")).append(p).append(", g = ")
                    .append(g).append(", gx = ").append(dhy).append(
                            ", dh = ").append(keyAgreement).toString();
        } else {
            return (new StringBuffer("modulus = "))
                    .append(rsaModulus).append(", exponent = ").append(
                            rsaExponent).toString();
        }
    }

    private void computeParams() throws IOException {
        try {
            // The chosen values are written in wire order: p, g, then the public value, or the
            // modulus then the exponent.
            ByteArrayOutput encoded = new ByteArrayOutput();
            if (state.keyExchangeType == 2) {
                p.encodeTo(encoded);
                g.encodeTo(encoded);
                dhy.encodeTo(encoded);
            } else {
                rsaModulus.encodeTo(encoded);
                rsaExponent.encodeTo(encoded);
            }
            encodedParams = encoded.toByteArray();
        } catch (IOException e) {
            // Write failures become an internalError alert for TLS1 and handshakeFailure for SSL3.
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.internalError),
                    2);
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    private void signParams() throws AlertException {
        try {
            // For serverCertType 1, two digests made from the hmacSha1 and hmacSha256 identifiers
            // each cover the client random, the server random and encodedParams, and their
            // concatenation is signed. Values other than 1 and 3 leave signature null, so no
            // signature is sent.
            if (state.serverCertType == 1) {
                Signature alg =
                        cryptoProvider.createKeyCipher(session.privateKey);
                DigestBase hash = cryptoProvider
                        .createHash(StandardAlgorithmIds.hmacSha1Identifier);
                hash.reset();
                hash.update(ByteUtil.toBytes(clientRandom));
                hash.update(ByteUtil.toBytes(serverRandom));
                hash.update(encodedParams);
                hash.finish();
                
                DigestBase hash2 = cryptoProvider
                .createHash(StandardAlgorithmIds.hmacSha256Identifier);
                hash2.reset();
                hash2.update(ByteUtil.toBytes(clientRandom));
                hash2.update(ByteUtil.toBytes(serverRandom));
                hash2.update(encodedParams);
                hash2.finish();

                // The first digest comes first in the signed input; verifySignature builds the
                // same order.
                ByteArrayOutput encodedSignData = new ByteArrayOutput();
                encodedSignData.write(hash.digest);
                encodedSignData.write(hash2.digest);

                alg.setSignature(encodedSignData.toByteArray());
                signature = alg.sign();
            } else if (state.serverCertType == 3) {
                ByteArrayOutput encoded = new ByteArrayOutput();
                clientRandom.encodeTo(encoded);
                serverRandom.encodeTo(encoded);

                encoded.write(encodedParams);

                Signature alg =
                        cryptoProvider.createKeyCipher(session.privateKey);
                alg.init(StandardAlgorithmIds.dsaWithSha1Identifier);
                alg.setParams(random);
                alg.dataBytes = encoded.toByteArray();
                signature = alg.sign();
            }
        } catch (Exception e) {
            // Any exception while signing becomes internalError for TLS1 and handshakeFailure for
            // SSL3.
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.internalError));
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    private void verifySignature() throws IOException {

        try {
            Signature alg;
            CipherConfig key = session.getPublicKey();
            // Type 3 passes the layout that signParams uses to the first certificate's
            // verifySignature, under that certificate's own signature algorithm identifier.
            if (state.serverCertType == 3) {
                ByteArrayOutput encoded = new ByteArrayOutput();
                clientRandom.encodeTo(encoded);
                serverRandom.encodeTo(encoded);

                encoded.write(encodedParams);

                if (!session
                        .getFirstCertificate()
                        .verifySignature(
                                encoded.toByteArray(),
                                signature,
                                new AlgorithmIdentifier(
                                        session.getFirstCertificate().getSigAlgId()))) {
                    // A mismatch raises decryptError for TLS1 and handshakeFailure for SSL_TLS.
                    ProtocolAlertException excep =
                            new ProtocolAlertException("Invalid signature",
                                    "TLS1", new Alert(
                                            AlertLevel.fatal,
                                            AlertDescription.decryptError));
                    excep.setAlert("SSL_TLS", new Alert(
                            AlertLevel.fatal,
                            AlertDescription.handshakeFailure));
                    throw excep;
                }
            } else if (state.serverCertType == 1) {
                // Type 1 rebuilds the two concatenated digests exactly as signParams does, then
                // checks the received signature against them with the session's public key.
                alg = cryptoProvider.createKeyCipher(key);
                try {
                    DigestBase hash = cryptoProvider
                            .createHash(StandardAlgorithmIds.hmacSha1Identifier);
                    hash.reset();
                    hash.update(ByteUtil.toBytes(clientRandom));
                    hash.update(ByteUtil.toBytes(serverRandom));
                    hash.update(encodedParams);
                    hash.finish();
                    
                    DigestBase hash2 = cryptoProvider
                    .createHash(StandardAlgorithmIds.hmacSha256Identifier);
                    hash2.reset();
                    hash2.update(ByteUtil.toBytes(clientRandom));
                    hash2.update(ByteUtil.toBytes(serverRandom));
                    hash2.update(encodedParams);
                    hash2.finish();        

                    ByteArrayOutput encodedSignData =
                            new ByteArrayOutput();
                    encodedSignData.write(hash.digest);
                    encodedSignData.write(hash2.digest);
                    alg.setSignature(encodedSignData.toByteArray());
                } catch (AlgorithmException e) {
                    // A failure to create a digest escapes as an unchecked exception rather than
                    // as an alert.
                    throw new RuntimeException(e.toString());
                }

                alg.signatureBytes = signature;
                if (!alg.verify()) {
                    ProtocolAlertException excep =
                            new ProtocolAlertException("Invalid signature",
                                    "TLS1", new Alert(
                                            AlertLevel.fatal,
                                            AlertDescription.decryptError));
                    excep.setAlert("SSL_TLS", new Alert(
                            AlertLevel.fatal,
                            AlertDescription.handshakeFailure));
                    throw excep;
                }
            }
        } catch (CryptoStateException e) {
            // Crypto state errors also become decryptError for TLS1 and handshakeFailure for
            // SSL_TLS.
            ProtocolAlertException excep =
                    new ProtocolAlertException(e.toString(), "TLS1",
                            new Alert(AlertLevel.fatal,
                                    AlertDescription.decryptError));
            excep.setAlert("SSL_TLS", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    /**
     * Only valid after the Diffie-Hellman path; on the RSA path p is null.
     */
    public BigInteger getPrime() {
        return p.value;
    }

    public BigInteger getGenerator() {
        return g.value;
    }

    public BigInteger getPublicValue() {
        return dhy.value;
    }

    public RSAPublicKey getRsaPublicKey() {
        // Each call builds a new key from the RSA values.
        return new RSAPublicKey(rsaModulus.value, rsaExponent.value);
    }

    /**
     * Zeroises this object's fields.
     */
    public void clear() {
        // Drops the values and the key agreement, zero-fills encodedParams and clears both random
        // objects, which are the instances passed to the constructor.
        dhy = null;
        g = null;
        p = null;
        keyAgreement = null;
        if (rsaExponent != null) {
            rsaExponent = null;
        }
        if (rsaModulus != null) {
            rsaModulus = null;
        }
        ByteUtil.fill(encodedParams, (byte) 0);
        if (clientRandom != null) {
            clientRandom.clear();
        }
        if (serverRandom != null) {
            serverRandom.clear();
        }
    }

}
