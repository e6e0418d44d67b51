/*
 * Builds and checks the CertificateVerify message, which carries one length-prefixed signature
 * over two hashes of the handshake data keyed with the master key. The first constructor takes a
 * public key and a stream, computes the hashes, then reads and verifies the received signature.
 * The second takes a private key and a random source, computes the hashes, then signs. Both paths
 * pick the signed input from the signature algorithm's identifier, and crypto failures leave as a
 * ProtocolAlertException holding one fatal alert for TLS1 and one for SSL3.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The CertificateVerify message.
 * 
 */
class KeyMaterialBase extends HandshakeMessage {
    
    /**
     * Keyed hash from the first SSLMac instance; set to null once a DSA identifier is chosen.
     */
    protected byte[] md5Hash;

    /**
     * Keyed hash from the second SSLMac instance; signed alone for DSA identifiers and placed
     * after md5Hash for RSA.
     */
    protected byte[] shaHash;

    /**
     * Produced by signWithPrivateKey when sending or read from the stream when receiving; encodeTo
     * and getEncodedLength both need it set.
     */
    private byte[] signature;

    private CipherConfig publicKey;

    private ParameterizedCipher certificate;

    private RandomSource random;

    protected ConnectionState cryptoProvider;

    /**
     * Holds md5Hash followed by shaHash; allocated on first use with their summed length and
     * refilled on later calls.
     */
    private byte[] combinedHash;

    private SSLConnection logger;

    public KeyMaterialBase(byte[] allData, EncodedKey masterKey,
            CipherConfig client, ConnectionState provider, InputStream in,
            SSLConnection log) throws IOException {
        // These fields are set before computeHashes and read because both use cryptoProvider, and
        // read also logs through logger and verifies against publicKey.
        publicKey = client;
        cryptoProvider = provider;
        logger = log;
        // The hashes must exist before read, since verification feeds them to the signature check.
        computeHashes(allData, masterKey);
        read(in);
    }

    public KeyMaterialBase(byte[] allData, EncodedKey masterKey, ParameterizedCipher key,
            RandomSource random, ConnectionState provider, SSLConnection log)
            throws AlertException {
        certificate = key;
        cryptoProvider = provider;
        this.random = random;
        logger = log;
        computeHashes(allData, masterKey);
        signWithPrivateKey();
    }

    public int getType() {
        return 15;
    }

    public void encodeTo(OutputStream out) throws IOException {
        // A 2-byte length and then the signature, matching the signature.length + 2 from
        // getEncodedLength.
        ByteUtil.writeShort((short) signature.length, out);
        out.write(signature);
    }

    public void read(InputStream in) throws IOException {
        // Masking reads the length as unsigned, so 0xFFFF gives 65535 rather than -1.
        int signLen = ByteUtil.readShort(in) & 0xFFFF;
        signature = new byte[signLen];
        ByteUtil.readFully(signature, in);
        if (logger.logEnabled)
            logger.logLine((new StringBuffer("CertificateVerify received: "))
            
                    .append(toString()).toString());
        try {
            Signature alg = cryptoProvider.createKeyCipher(publicKey);
            // The received signature is attached first; setSignature below supplies the hash input
            // that verify checks it against.
            alg.signatureBytes = signature;

            // The identifier reported by the Signature object decides the input: RSA gets both
            // hashes, the three DSA identifiers get shaHash only, and any other identifier fails.
            if (((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.rsaIdentifier.oid)) {
                if (combinedHash == null) {
                    combinedHash = new byte[md5Hash.length + shaHash.length];

                }
                // With md5Hash of length m, it fills offsets 0 to m-1 and shaHash starts at offset
                // m.
                System.arraycopy(md5Hash, 0, combinedHash, 0, md5Hash.length);
                System.arraycopy(shaHash, 0, combinedHash, md5Hash.length,
                        shaHash.length);
                alg.setSignature(combinedHash);
            } else if (((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithSha1Identifier.oid) ||
                ((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithShaIdentifier.oid) ||
                ((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithSha1LegacyIdentifier.oid)) {
                alg.setSignature(shaHash);
                md5Hash = null;
            } else
                throw new CryptoStateException("Unknown signature algorithm "
                        + publicKey.getAlgorithmName());

            // A false result is raised as CipherException so the catch below maps it to the same
            // decryptError alert as other crypto failures.
            if (!alg.verify()) {
                throw new CipherException("Invalid signature");
            }

            if (logger.logEnabled)
                logger.logLine("Valid client signature");

        } catch (CipherException e) {
            // The exception carries a fatal decryptError alert under the TLS1 label and a fatal
            // handshakeFailure alert under SSL3.
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.decryptError));
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        } catch (CryptoStateException e) {
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.decryptError));
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    public int getEncodedLength() {
        return signature.length + 2;
    }

    public void computeHashes(byte[] allData, EncodedKey masterKey)
            throws AlertException {
        try {
            // Both hashes come from SSLv3-mode SSLMac objects made with the provider and cast to
            // PrfFunction, each keyed with the master key over the same handshake bytes.
            md5Hash = ((PrfFunction) SSLMac.create(1,
                    ProtocolVersion.SSLv3, cryptoProvider)).computeCertificateMac(
                    masterKey, allData);
            shaHash = ((PrfFunction) SSLMac.create(2,
                    ProtocolVersion.SSLv3, cryptoProvider)).computeCertificateMac(
                    masterKey, allData);
        } catch (Exception e) {
            // Any failure here, a failed cast included, becomes internalError for TLS1 and
            // handshakeFailure for SSL3.
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.internalError));
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    protected void signWithPrivateKey() throws AlertException {
        try {
            Signature alg = cryptoProvider.createKeyCipher(certificate);
            alg.setParams(random);

            if (((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.rsaIdentifier.oid)) {
                if (combinedHash == null) {
                    combinedHash = new byte[md5Hash.length + shaHash.length];

                }
                System.arraycopy(md5Hash, 0, combinedHash, 0, md5Hash.length);
                System.arraycopy(shaHash, 0, combinedHash, md5Hash.length,
                        shaHash.length);
                alg.setSignature(combinedHash);
            } else if (((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithSha1Identifier.oid) ||
                ((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithShaIdentifier.oid) ||
                ((AlgorithmIdentifier) alg.getParams()).oid
                    .equals(StandardAlgorithmIds.dsaWithSha1LegacyIdentifier.oid)) {
                alg.setSignature(shaHash);
                md5Hash = null;
            } else
                throw new CryptoStateException("Unknown signature algorithm "
                        + certificate.getAlgorithmName());
            // encodeTo later writes this result; any exception in this method, an unknown
            // algorithm included, becomes an internalError alert.
            signature = alg.sign();
        } catch (Exception e) {
            ProtocolAlertException excep = new ProtocolAlertException(e
                    .toString(), "TLS1", new Alert(AlertLevel.fatal,
                    AlertDescription.internalError));
            excep.setAlert("SSL3", new Alert(AlertLevel.fatal,
                    AlertDescription.handshakeFailure));
            throw excep;
        }
    }

    public String toString() {
        return (new StringBuffer("MD5 = "))
                .append(ByteUtil.toHex(md5Hash))
                .append(", SHA = ")
                .append(ByteUtil.toHex(shaHash)).toString();
    }

    /**
     * Only the key and logger references are dropped; the hashes and the signature stay in place.
     */
    public void clear() {
        publicKey = null;
        certificate = null;
        logger = null;
    }
}
